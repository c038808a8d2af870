// Stand-in for the GDT ad SDK's interstitial (com.qq.e.ads.interstitial), an outside ad service
// that is not rebuilt here: loadAD reports an ad received on the main thread, or no ad (code 501)
// while the static switch noAd (set only by tests) is on; show logs it.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAD {
    public static boolean noAd = false;
    private final String posId;
    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.posId = posId;
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (noAd) {
                    listener.onNoAD(501);
                } else {
                    listener.onADReceive();
                }
            }
        });
    }

    public void show() {
        Log.i("GDTInterstitial", "show " + posId);
    }
}
