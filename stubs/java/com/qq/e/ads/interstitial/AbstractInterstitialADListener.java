// Stand-in for the GDT ad SDK's interstitial listener (see InterstitialAD).
package com.qq.e.ads.interstitial;

public abstract class AbstractInterstitialADListener {
    public abstract void onADReceive();

    public abstract void onNoAD(int errorCode);

    public void onADClicked() {
    }
}
