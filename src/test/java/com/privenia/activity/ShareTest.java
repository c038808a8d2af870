/*
 * Tests the share button of WeChartActivity. A click saves a screenshot of the chat body to
 * screenshot.png in external storage and then starts WeChat with an intent for the Moments scene.
 * The second test deletes the file between the click and the settle. It therefore relies on the
 * share reading the file only after the device has settled.
 */
package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.privenia.host.Device;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @Test
    public void theShareButtonSavesAScreenshotOfTheChatAndSharesItToMoments() {
        WeChartActivity activity = device.launch();
        activity.findViewById(R.id.share_btn).performClick();
        Device.settle(100);
        // The screenshot path is fixed, so both tests locate the file directly.
        File screenshot = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
        Bitmap shot = BitmapFactory.decodeFile(screenshot.getPath());
        // The bitmap is as wide as the body view, which ties the screenshot to that view.
        assertEquals(activity.findViewById(R.id.body).getWidth(), shot.getWidth());
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The extras are read under the keys the WeChat SDK writes into its intent.
        // WXSceneTimeline is the Moments scene.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals(screenshot.getPath(), toWeChat.getStringExtra("_wximageobject_imagePath"));
        assertTrue(toWeChat.getStringExtra("_wxobject_description").startsWith("分享图片到朋友圈"));
        // The result of the send is logged under shareImage, and its first entry must be true.
        assertEquals("true", ShadowLog.getLogsForTag("shareImage").get(0).msg);
    }

    @Test
    public void aScreenshotGoneBeforeSharingIsOnlyReported() {
        WeChartActivity activity = device.launch();
        activity.findViewById(R.id.share_btn).performClick();
        // Removing the file after the click but before the settle leaves the share step without an
        // image.
        new File(Environment.getExternalStorageDirectory(), "screenshot.png").delete();
        Device.settle(100);
        // The missing path ends up in a toast, and no send result is logged.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/screenshot.png"));
        assertTrue(ShadowLog.getLogsForTag("shareImage").isEmpty());
    }
}
