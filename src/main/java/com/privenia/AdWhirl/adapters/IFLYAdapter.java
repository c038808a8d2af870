/*
 * Builds an IFLYBannerAd inside a RelativeLayout wrapper on the AdWhirlLayout. It starts the load
 * with a listener and then places the banner view into the wrapper. When an ad arrives, the
 * listener resets rollover, posts the wrapper for display, schedules the next rotation and then
 * calls showAd(). On failure it calls rollover(). Click, exposure and close events are only
 * logged. adContainer is shared with willDestroy(), which empties it.
 */
package com.privenia.AdWhirl.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYAdListener;
import com.iflytek.voiceads.IFLYAdSize;
import com.iflytek.voiceads.IFLYBannerAd;
import com.privenia.AdWhirl.AdWhirlLayout;
import com.privenia.AdWhirl.obj.Ration;

public class IFLYAdapter extends AdWhirlAdapter {
    /**
     * Wrapper holding the banner; it is posted by ViewAdRunnable on receipt and emptied in
     * willDestroy().
     */
    private RelativeLayout adContainer;
    private Context context;

    public IFLYAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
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

            adContainer = new RelativeLayout(activity);
            context = activity.getApplicationContext();
            adWhirlLayout.addView(adContainer);
            // The wrapper becomes the layout's current container before the banner is created, so
            // it is in place when onAdReceive posts it.
            adWhirlLayout.container = adContainer;

            //创建横幅广告，并传入adunitId
            final IFLYBannerAd  bannerAd = IFLYBannerAd.createBannerAd(activity, "YOUR_IFLY_AD_UNIT_ID");

            //设置广告条尺寸大小
            bannerAd.setAdSize(IFLYAdSize.BANNER);

            //设置是否是测试模式
            bannerAd.setParameter("debug_mode","false");
            //设置是否下载时弹窗
            bannerAd.setParameter("download_alert","false");

            IFLYAdListener listener = new IFLYAdListener() {

                @Override
                public void onAdReceive() {
                    //广告加载完成时调用。
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout == null) {
                        return;
                    }
                    // The rotation steps run first, and the ad is shown only after the wrapper has
                    // been posted for display.
                    adWhirlLayout.adWhirlManager.resetRollover();
                    adWhirlLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, adContainer));
                    adWhirlLayout.rotateThreadedDelayed();

                    //显示广告
                    bannerAd.showAd();
                    Log.e("TEST", "ifly->onAdReceive");
                }

                // Like the other adapters, a failure passes control to the next ration.
                @Override
                public void onAdFailed(AdError error) {
                    //广告加载失败时回调。
                    //errorCode错误码，errorDescription错误信息描述
                    Log.e("TEST", "ifly->onAdFailed" + error.getErrorCode() + "," + error.getErrorDescription());
                    AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                    if (adWhirlLayout != null) {
                        adWhirlLayout.rollover();
                    }
                }

                @Override
                public void onAdClick() {
                    //广告被点击时回调。
                    Log.e("TEST", "ifly->onAdClick");
                }

                @Override
                public void onAdExposure() {
                    //广告展示时会回调。
                    Log.e("TEST", "ifly->onAdExposure");
                }

                @Override
                public void onAdClose() {
                    //广告被关闭时回调。
                    Log.e("TEST", "ifly->onAdClose");
                }
            };
            //设置广告监听并加载广告
            bannerAd.loadAd(listener);

            // Clears the wrapper so that it holds only this banner.
            adContainer.removeAllViews();
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // bannerAd is added as a view after loadAd() starts, at full width and content height.
            adContainer.addView(bannerAd, param);
        }
    }

    @Override
    public void willDestroy() {
        super.willDestroy();

        // Requires that handle() created adContainer, which happens only when both the layout and
        // the activity were available.
        adContainer.removeAllViews();
    }
}
