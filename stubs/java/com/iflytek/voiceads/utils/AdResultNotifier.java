// Stand-in for the iFLYTEK ad SDK's result delivery: on the main thread, 0 hands the list of ads
// to the listener's onADLoaded, 1 hands the AdError to onAdFailed.
package com.iflytek.voiceads.utils;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYNativeListener;
import com.iflytek.voiceads.NativeADDataRef;

import java.util.List;

public class AdResultNotifier {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IFLYNativeListener listener;

    public void setListener(IFLYNativeListener listener) {
        this.listener = listener;
    }

    public void sendResult(final int what, final Object result) {
        handler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                if (what == 0) {
                    listener.onADLoaded((List<NativeADDataRef>) result);
                } else {
                    listener.onAdFailed((AdError) result);
                }
            }
        });
    }
}
