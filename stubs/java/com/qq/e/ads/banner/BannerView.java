// Stand-in for the GDT ad SDK's banner (com.qq.e.ads.banner), an outside ad service that is not
// rebuilt here: loadAD reports an ad received and exposed on the main thread, or no ad (code 501)
// while the static switch noAd (set only by tests) is on; once destroyed it reports nothing.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class BannerView extends TextView {
    public static boolean noAd = false;
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        setText("GDT banner " + posId);
    }

    public void setShowClose(boolean showClose) {
    }

    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (noAd) {
                    listener.onNoAD(501);
                } else {
                    listener.onADReceiv();
                    listener.onADExposure();
                }
            }
        });
    }
}
