// Stand-in for the iFLYTEK ad SDK's banner (com.iflytek.voiceads), an outside ad service that is
// not rebuilt here: loadAd reports an ad received on the main thread, or a failure (code 70204)
// while the static switch noAd (set only by tests) is on; showAd reports the exposure.
package com.iflytek.voiceads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class IFLYBannerAd extends TextView {
    public static boolean noAd = false;
    private IFLYAdListener listener;

    private IFLYBannerAd(Activity activity, String adUnitId) {
        super(activity);
        setText("iFLYTEK banner " + adUnitId);
    }

    public static IFLYBannerAd createBannerAd(Activity activity, String adUnitId) {
        return new IFLYBannerAd(activity, adUnitId);
    }

    public void setAdSize(IFLYAdSize size) {
    }

    public void setParameter(String name, String value) {
    }

    public void loadAd(final IFLYAdListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (noAd) {
                    listener.onAdFailed(new AdError(70204));
                } else {
                    listener.onAdReceive();
                }
            }
        });
    }

    public void showAd() {
        listener.onAdExposure();
    }
}
