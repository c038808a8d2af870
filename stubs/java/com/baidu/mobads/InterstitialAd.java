// Stand-in for the Baidu ad SDK's interstitial (com.baidu.mobads), an outside ad service that is
// not rebuilt here: loadAd reports an ad ready on the main thread (a failure while the static
// switch noAd, set only by tests, is on); showAd reports it presented.
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    public static boolean noAd = false;
    private final String placeId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placeId) {
        this.placeId = placeId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (noAd) {
                    listener.onAdFailed("no ad");
                } else {
                    listener.onAdReady();
                }
            }
        });
    }

    public void showAd(Activity activity) {
        Log.i("BaiduInterstitial", "show " + placeId);
        listener.onAdPresent();
    }
}
