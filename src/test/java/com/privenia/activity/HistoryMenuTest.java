package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.privenia.host.Device;
import com.privenia.message.ChatMessage;
import com.privenia.message.MessageDb;

import backend.BackendServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryMenuTest {
    private final Device device = new Device();
    private WeChartActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = ChatTest.start(device);
    }

    private void pull() {
        Device.pull(activity.findViewById(R.id.lv_contain_msg));
        Device.settle(300);
    }

    @Test
    public void aRestartShowsTheLastTenAndEachPullTenBeforeThemUntilNoneIsLeft() {
        activity.finish();
        MessageDb db = new MessageDb(activity);
        for (int i = 1; i <= 25; i++) {
            ChatMessage m = new ChatMessage();
            m.setContent("旧消息" + i);
            m.setOpenid(i % 2 == 0 ? "robot" : "");
            m.setIsFail(i == 25 ? 1 : 0);
            db.insertMessage(m);
        }
        activity = device.launch();
        assertEquals(10, ChatTest.bubbles(activity).size());
        assertTrue(device.screen().contains("旧消息16") && !device.screen().contains("旧消息15"));
        View failed = ChatTest.bubbles(activity).get(9);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.error).getVisibility());
        pull();
        assertEquals(20, ChatTest.bubbles(activity).size());
        assertTrue(device.screen().contains("旧消息6") && !device.screen().contains("旧消息5\n"));
        pull();
        assertEquals(27, ChatTest.bubbles(activity).size());
        pull();
        ElasticScrollView list = activity.findViewById(R.id.lv_contain_msg);
        assertTrue(list.noMoreData);
        pull();
        assertEquals(27, ChatTest.bubbles(activity).size());
    }

    private void menu(int entry) {
        Device.touch(activity.findViewById(R.id.menu));
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.shareList);
        assertEquals(3, list.getCount());
        list.performItemClick(list.getChildAt(entry), entry, entry);
    }

    @Test
    public void theMenuOpensSettingsClearsTheHistoryAndOpensFeedback() throws Exception {
        ChatTest.say(activity, "记住我");
        new File(Environment.getExternalStorageDirectory(), "privenia_records").mkdirs();
        menu(0);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu(1);
        assertEquals("聊天记录已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ChatTest.bubbles(activity).size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "privenia_records").exists());
        activity.finish();
        assertEquals(0, ChatTest.bubbles(device.launch()).size());
        activity = (WeChartActivity) device.top();

        menu(2);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
    }

    @Test
    public void feedbackIsPostedWithTheDeviceIdAndAnEmptyOneIsRefused() throws Exception {
        BackendServer backend = Device.backend();
        FeedBackActivity feedback = org.robolectric.Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("很好用");
        feedback.findViewById(R.id.feedback_send).performClick();
        assertTrue(Device.waitFor(() -> "反馈已发送，谢谢！".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(backend.log.contains("feedback " + DeviceInfo.getDeviceId(feedback) + " 很好用"));
    }
}
