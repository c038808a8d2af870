// Stand-in for the Baidu ad SDK's interstitial listener (see InterstitialAd).
package com.baidu.mobads;

public interface InterstitialAdListener {
    void onAdPresent();

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdReady();

    void onAdClick(InterstitialAd ad);
}
