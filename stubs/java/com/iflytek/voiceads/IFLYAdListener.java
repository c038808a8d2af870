// Stand-in for the iFLYTEK ad SDK's banner listener (see IFLYBannerAd).
package com.iflytek.voiceads;

public interface IFLYAdListener {
    void onAdReceive();

    void onAdFailed(AdError error);

    void onAdClick();

    void onAdExposure();

    void onAdClose();
}
