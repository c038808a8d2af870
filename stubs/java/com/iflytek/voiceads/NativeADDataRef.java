// Stand-in for the iFLYTEK ad SDK's native ad, which com.iflytek.voiceads.nativead.NativeAdData
// implements.
package com.iflytek.voiceads;

import android.view.View;

public abstract class NativeADDataRef {
    public abstract String getIcon();

    public abstract String getImage();

    public abstract String getSubTitle();

    public abstract String getTitle();

    public abstract void onClicked(View view);

    public abstract void onExposured(View view);
}
