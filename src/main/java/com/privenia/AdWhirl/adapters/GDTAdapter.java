/*
 * Shows a self-refreshing BannerView inside a RelativeLayout wrapper on the AdWhirlLayout,
 * recording events both through StatService and an AdEventLogger. handle() builds the wrapper, the
 * banner and its listener, then starts loadAD. The listener displays the first receipt, and any
 * receipt 30 seconds or more after the last displayed one, and then schedules rotation. A no-ad
 * result triggers rollover instead. lastReceive is the only state carried between receipts, and
 * willDestroy() takes down the banner that handle() created.
 */
package com.privenia.AdWhirl.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.privenia.AdWhirl.AdWhirlLayout;
import com.privenia.AdWhirl.obj.Ration;
import com.privenia.util.AdEventLogger;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

public class GDTAdapter extends AdWhirlAdapter {
    private RelativeLayout adContainer;
    private AdEventLogger adLogger;
    private BannerView bannerView;
    /**
     * Wall-clock milliseconds of the last receipt that was displayed; 0 means nothing has been
     * received yet.
     */
    private long lastReceive = 0;

    public GDTAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (null != adWhirlLayout) {
            Activity activity = adWhirlLayout.activityReference.get();
            if (null == activity) {
                return;
            }
            // Created before the listener, which logs every callback through it.
            adLogger = new AdEventLogger(activity);
            adContainer = new RelativeLayout(activity);

            bannerView = new BannerView(activity, ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID");
            // Shows a close control; closing is logged in onADClosed.
            bannerView.setShowClose(true);
            adWhirlLayout.addView(adContainer);
            adWhirlLayout.container = adContainer;

            adContainer.addView(bannerView);
            // Asks the banner to refresh with a value of 30; onADReceiv applies its own 30-second
            // window to the receipts that follow.
            bannerView.setRefresh(30);
            bannerView.setADListener(new AbstractBannerADListener() {
                @Override
                public void onADExposure() {
                    super.onADExposure();
                    adLogger.logEvent("lamaGDT", "onExposure");
                }

                @Override
                public void onADClosed() {
                    super.onADClosed();
                    adLogger.logEvent("lamaGDT", "BannerClosed");
                }

                @Override
                public void onADClicked() {
                    super.onADClicked();
                    adLogger.logEvent("lamaGDT", "clickAD");
                }

                @Override
                public void onADReceiv() {
                    // The banner refreshes itself, also after the layout is gone
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout == null) {
                        return;
                    }
                    // Receipts within 30 seconds of the last one are only counted, not shown
                    if (0 == lastReceive) {
                        // First receipt: records the time and falls through to display it.
                        lastReceive = System.currentTimeMillis();
                    } else {
                        long now = System.currentTimeMillis();
                        // Example: lastReceive is 10,000 and now is 35,000, giving 25,000 <
                        // 30,000, so the receipt is only counted. At now = 41,000 the gap is
                        // 31,000, so it is displayed.
                        if (now - lastReceive < 30 * 1000) {
                            StatService.onEvent(adWhirlLayout.activityReference.get().getApplicationContext(), "200041", "GDTAdShow", 1);
                            return;
                        }
                        // Only displayed receipts move lastReceive, so the window is measured from
                        // the last display, not from the last counted receipt.
                        lastReceive = now;
                    }

                    // Same display sequence as the other adapters: reset rollover, post the
                    // wrapper, then schedule the next rotation.
                    adWhirlLayout.adWhirlManager.resetRollover();
                    adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, adContainer));
                    adWhirlLayout.rotateThreadedDelayed();
                    StatService.onEvent(adWhirlLayout.activityReference.get().getApplicationContext(), "200041", "GDTAdShow", 1);
                    adLogger.logEvent("lamaGDT", "onReceiv");
                }

                @Override
                public void onNoAD(int errorCode) {
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout == null) {
                        return;
                    }
                    // No ad available hands control back to the layout through rollover().
                    adWhirlLayout.rollover();
                    StatService.onEvent(adWhirlLayout.activityReference.get().getApplicationContext(), "200042", "GDTAdFailed", 1);
                    adLogger.logEvent("lamaGDT", "NoAd");
                }
            });
            // The first load starts only after the listener is in place.
            bannerView.loadAD();
            // Logged once per handle() call; later refreshes are counted only through the
            // listener.
            StatService.onEvent(activity.getApplicationContext(), "200040", "GDTAdRequest", 1);
        }
    }

    @Override
    public void willDestroy() {
        super.willDestroy();

        // adContainer is only set by handle(), so this assumes handle() ran with a live layout and
        // activity. The replaced banner stops refreshing.
        adContainer.removeAllViews();
        bannerView.destroy();
    }

}
