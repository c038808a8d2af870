/*
 * Tests the app's push receivers with broadcasts shaped like the XG push service's, addressed to
 * the app's own package. push builds the intent from alternating key and value arguments, sends it
 * and settles the device, so each assertion after it sees the receiver's effects. Those effects
 * are read from the notification table, the robot_talk preferences, the backend log and the
 * TPushReceiver and BaiduStat log tags.
 */
package com.privenia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.privenia.activity.DeviceInfo;
import com.privenia.host.Device;
import com.tencent.android.tpush.XGPushBaseReceiver;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /** Sends a broadcast as the push service does. */
    private void push(String action, Object... extras) {
        // setPackage restricts the broadcast to this app's receivers.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Arguments come in key and value pairs. Long and Integer values keep their types in the
        // extras; any other value is cast to String, so another type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        app.sendBroadcast(intent);
        Device.settle(100);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("robot_talk", 0);
    }

    @Test
    public void shownNotificationsAreStoredAndTheRegistrationIsPosted() throws Exception {
        // The first notification names an activity and the second does not. Neither carries a url.
        push(XGPushBaseReceiver.ACTION_NOTIFICATION_SHOWED, "msgId", 7L, "title", "新消息", "content", "来聊天吧",
                "activity", "com.privenia.activity.WeChartActivity");
        push(XGPushBaseReceiver.ACTION_NOTIFICATION_SHOWED, "msgId", 8L, "title", "第二条", "content", "还在吗");
        // Both shown notifications become rows of the notification table, read back in insert
        // order by id.
        Cursor c = new NotificationDbHelper(app).getReadableDatabase().rawQuery(
                "select msg_id, title, content, activity, url, update_time from notification order by id", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // msg_id reads back as text: the extra 7L comes out as 7.
        assertEquals("7", c.getString(0));
        assertEquals("新消息", c.getString(1));
        assertEquals("来聊天吧", c.getString(2));
        assertEquals("com.privenia.activity.WeChartActivity", c.getString(3));
        // url is null because no url extra was sent.
        assertNull(c.getString(4));
        // update_time is stored as a date and time string in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(c.getString(5).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        c.close();

        BackendServer backend = Device.backend();
        // errorCode 0 counts as a successful registration. The backend receives a push line with
        // the device id, the token and 1.0.
        push(XGPushBaseReceiver.ACTION_REGISTER_RESULT, "errorCode", 0, "token", "tok123");
        String expected = "push " + DeviceInfo.getDeviceId(app) + " tok123 1.0";
        assertTrue(Device.waitFor(() -> backend.log.contains(expected)));
        int lines = backend.log.size();
        // A nonzero errorCode posts nothing: the backend log gains no line within the 300 ms
        // settle.
        push(XGPushBaseReceiver.ACTION_REGISTER_RESULT, "errorCode", 3, "token", "tok456");
        Device.settle(300);
        assertEquals(lines, backend.log.size());

        // The remaining actions only log under TPushReceiver. The test checks the value of the
        // custom content's key, tag success, tag deletion failure with its code, and
        // unregistration, all in that log.
        push(XGPushBaseReceiver.ACTION_TEXT_MESSAGE, "content", "透传", "customContent", "{\"key\":\"v1\"}");
        push(XGPushBaseReceiver.ACTION_SET_TAG_RESULT, "errorCode", 0, "tagName", "vip");
        push(XGPushBaseReceiver.ACTION_DELETE_TAG_RESULT, "errorCode", 2, "tagName", "vip");
        push(XGPushBaseReceiver.ACTION_UNREGISTER_RESULT, "errorCode", 0);
        String log = ShadowLog.getLogsForTag("TPushReceiver").toString();
        assertTrue(log.contains("get custom value:v1") && log.contains("vip设置成功") && log.contains("删除失败，错误码2")
                && log.contains("反注册成功"));
    }

    @Test
    public void aClickStoresTheMessageAndItsPageAndSendsItsEvent() {
        // With actionType 0 the click stores the content and the page from customContent, and
        // reports eventid and eventlabel under BaiduStat.
        push(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED, "actionType", 0L, "content", "打开看看",
                "customContent", "{\"page\":\"bottle\",\"eventid\":\"300001\",\"eventlabel\":\"pushOpen\"}");
        assertEquals("打开看看", prefs().getString("PUSH_MSG", null));
        assertEquals("bottle", prefs().getString("PUSH_PAGE", null));
        // Storing the bottle page also sets bottlelist_is_changed.
        assertTrue(prefs().getBoolean("bottlelist_is_changed", false));
        assertTrue(ShadowLog.getLogsForTag("BaiduStat").toString().contains("event 300001 pushOpen"));
    }

    @Test
    public void aClearedNotificationStoresNothingAndBadCustomContentIsOnlyLogged() {
        // actionType 2, a cleared notification, stores no message.
        push(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED, "actionType", 2L, "content", "清掉了");
        assertNull(prefs().getString("PUSH_MSG", null));
        // Custom content that is not valid JSON still stores the message, but no page.
        push(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED, "actionType", 0L, "content", "坏的", "customContent", "{page");
        assertEquals("坏的", prefs().getString("PUSH_MSG", null));
        assertFalse(prefs().contains("PUSH_PAGE"));
    }
}
