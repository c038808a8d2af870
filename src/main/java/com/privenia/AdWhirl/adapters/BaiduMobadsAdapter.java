/*
 * Shows a Baidu AdView inside a RelativeLayout wrapper that handle() adds to the AdWhirlLayout,
 * and reports each ad lifecycle step through StatService. The listener links SDK callbacks to the
 * layout. A ready ad resets rollover, posts the wrapper for display and schedules the next
 * rotation. A failure calls rollover() instead. Every callback re-fetches the layout from
 * adWhirlLayoutReference and returns early when that yields null. adContainer is shared by
 * handle(), the listener and willDestroy(), so willDestroy() depends on handle() having created
 * it.
 */
package com.privenia.AdWhirl.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobstat.StatService;
import com.privenia.AdWhirl.AdWhirlLayout;
import com.privenia.AdWhirl.obj.Ration;

import org.json.JSONObject;

public class BaiduMobadsAdapter extends AdWhirlAdapter {

    private AdView adView;
    /**
     * Wrapper that holds adView; it is handed to ViewAdRunnable for display and emptied by
     * willDestroy().
     */
    private RelativeLayout adContainer;

    public BaiduMobadsAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (null != adWhirlLayout) {
            final Activity activity = adWhirlLayout.activityReference.get();
            if (null == activity) {
                Log.e("Baidu", "activity is null");
                return;
            }

            // Created with the activity as its context, because the view is placed into this
            // activity's layout.
            adView = new AdView(activity, "YOUR_BAIDU_APP_SID");

            adView.setListener(new AdViewListener() {
                @Override
                public void onAdShow(JSONObject jsonObject) {
                    Log.e("Baidu", "onAdShow->" + jsonObject.toString());
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout == null) {
                        return;
                    }
                    StatService.onEvent(adWhirlLayout.activityReference.get().getApplicationContext(), "100007", "BaiduAdShow", 1);
                }

                @Override
                public void onAdReady(AdView readyView) {
                    Log.e("Baidu", "onAdReady");
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout == null) {
                        return;
                    }

                    // readyView is declared as AdView, so this test fails only when readyView is
                    // null.
                    if (!(readyView instanceof AdView)) {
                        log("invalid AdView");
                        return;
                    }

                    // Resets rollover, posts the wrapper through the layout's handler for display,
                    // and then schedules the next rotation, in that order.
                    adWhirlLayout.adWhirlManager.resetRollover();
                    adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, adContainer));
                    adWhirlLayout.rotateThreadedDelayed();
                    StatService.onEvent(adWhirlLayout.activityReference.get().getApplicationContext(), "100006", "BaiduAdReady", 1);
                }

                @Override
                public void onAdFailed(String msg) {
                    log("load Ad failed delay msg=" + msg);
                    Log.e("Baidu", "onAdFailed->" + msg);
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout == null) {
                        return;
                    }
                    // As in the other adapters, a failed load passes control back to the layout
                    // through rollover().
                    adWhirlLayout.rollover();
                    StatService.onEvent(adWhirlLayout.activityReference.get().getApplicationContext(), "100008", "BaiduAdFailed", 1);
                }

                @Override
                public void onAdClick(JSONObject jsonObject) {
                    log("Ad Clicked");
                    Log.e("Baidu", "onAdClick->" + jsonObject.toString());
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout == null) {
                        return;
                    }
                    StatService.onEvent(adWhirlLayout.activityReference.get().getApplicationContext(), "100009", "BaiduAdClick", 1);
                }

                @Override
                public void onAdSwitch() {
                }
            });
            adContainer = new RelativeLayout(activity);
            adWhirlLayout.setFocusable(false);
            adWhirlLayout.addView(adContainer);
            // Records the wrapper as the layout's current container, the same view later posted in
            // onAdReady.
            adWhirlLayout.container = adContainer;

            // Full width and content height, so the banner spans the layout without fixing its
            // height.
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            adContainer.addView(adView, param);
            // Each stage has its own event id and label: request here, then ready, show, failed
            // and click in the listener.
            StatService.onEvent(activity.getApplicationContext(), "100005", "BaiduAdRequest", 1);
            Log.e("Baidu", "onAdRequest");
        } else {
            Log.e("Baidu", "adWhirlLayout is null");
        }
    }

    @Override
    public void willDestroy() {
        super.willDestroy();

        // Requires that handle() created adContainer, which happens only after both the layout and
        // the activity were found.
        adContainer.removeAllViews();
    }

    protected void log(String msg) {
        // Debug messages use the "AdWhirl SDK" tag, while the SDK callbacks log errors under
        // "Baidu".
        Log.d("AdWhirl SDK", "BaiduMobadsAdapter " + msg);
    }

}
