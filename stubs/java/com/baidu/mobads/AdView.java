// Stand-in for the Baidu ad SDK's banner view (com.baidu.mobads), an outside ad service that is
// not rebuilt here: once its listener is set it reports an ad ready and shown on the main thread,
// or a failure while the static switch noAd (set only by tests) is on.
package com.baidu.mobads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {
    public static boolean noAd = false;

    public AdView(Activity activity, String appSid) {
        super(activity);
        setText("Baidu banner " + appSid);
    }

    public void setListener(final AdViewListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (noAd) {
                    listener.onAdFailed("no ad");
                } else {
                    listener.onAdReady(AdView.this);
                    listener.onAdShow(new JSONObject());
                }
            }
        });
    }
}
