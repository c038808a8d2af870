package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenia.host.Device;
import com.privenia.message.MessageDb;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Device device = new Device();
    private WeChartActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = ChatTest.start(device);
    }

    /** Starts the app as its user does, once its first-run welcome is shown. */
    static WeChartActivity start(Device device) throws IOException {
        Device.setUp();
        WeChartActivity activity = device.launch();
        Device.waitFor(() -> device.screen().contains("很高兴认识你！"));
        return activity;
    }

    /** Types and taps send, as a user does; returns the bubble views shown after it. */
    static List<View> say(WeChartActivity activity, String text) {
        int before = bubbles(activity).size();
        ((EditText) activity.findViewById(R.id.et_msgInfo)).setText(text);
        Device.touch(activity.findViewById(R.id.bt_send_msginfo));
        Device.waitFor(() -> bubbles(activity).size() >= before + 2);
        List<View> all = bubbles(activity);
        return all.subList(Math.min(before, all.size()), all.size());
    }

    /** The message list's items after its header. */
    static List<View> bubbles(WeChartActivity activity) {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.lv_contain_msg)).getChildAt(0);
        List<View> items = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            items.add(list.getChildAt(i));
        }
        return items;
    }

    static int images(TextView view) {
        return ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class).length;
    }

    private int rows() {
        Cursor c = new MessageDb(activity).queryMessages(Integer.MAX_VALUE, 1000);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aTextIsShownStoredSentAndAnsweredWithEmoticonsDrawn() {
        int rows = rows();
        List<View> shown = say(activity, "早上好/::)");
        TextView own = shown.get(0).findViewById(R.id.tv_show_tomsg);
        TextView reply = shown.get(1).findViewById(R.id.tv_show_comemsg);
        assertEquals("早上好/::)", own.getText().toString());
        assertEquals(1, images(own));
        assertTrue(reply.getText().toString().startsWith("你说早上好/::)对吧？这是你对我说的第1句话"));
        assertEquals(1, images(reply));
        assertEquals(rows + 2, rows());
    }

    @Test
    public void eachReplyKindIsDrawnByItsLayout() {
        View image = say(activity, "发张图片").get(1);
        ImageView picture = image.findViewById(R.id.id_img);
        assertTrue(Device.waitFor(() -> picture.getDrawable().getIntrinsicWidth() == 320));
        picture.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        ImageViewerActivity shown = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        assertEquals(320, ((ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0))
                .getDrawable().getIntrinsicWidth());

        View voice = say(activity, "说段语音").get(1);
        assertTrue(((TextView) voice.findViewById(R.id.audio_content)).getText().toString().contains("说段语音"));
        assertEquals("5'' ", ((TextView) voice.findViewById(R.id.audio_duration)).getText().toString());
        assertTrue(Device.waitFor(() -> voice.findViewById(R.id.audio_loading).getVisibility() == View.INVISIBLE));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        voice.findViewById(R.id.button_audio).performClick();
        Device.settle(100);
        File[] cached = new File(Environment.getExternalStorageDirectory(), "AudioCach").listFiles();
        assertEquals(DataSource.toDataSource(cached[0].getPath()), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        voice.findViewById(R.id.button_audio).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());

        View weather = say(activity, "上海天气").get(1);
        assertEquals("上海", ((TextView) weather.findViewById(R.id.weather_location)).getText().toString());
        assertTrue(((TextView) weather.findViewById(R.id.weather_degree)).getText().toString().endsWith("℃"));
        assertTrue(((TextView) weather.findViewById(R.id.weather_wind)).getText().toString().contains("星期"));
        assertNotNull(((ImageView) weather.findViewById(R.id.weather_img)).getDrawable());
    }

    @Test
    public void damagedRepliesDoNotBreakTheChat() throws Exception {
        // weather info that is not JSON: an empty card, also when the history shows it again
        talkingView().appendJsonMessage("{\"openid\":\"robot\",\"type\":1,\"ret_message\":\"北京天气\","
                + "\"data\":{\"function\":\"weather\"},\"weatherinfo\":\"晴\"}");
        assertNotNull(activity.findViewById(R.id.weather_img));
        activity.finish();
        activity = device.launch();
        assertNotNull(activity.findViewById(R.id.weather_img));

        // a voice reply whose download is cut off
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10000\r\n\r\n#!AMR\n".getBytes());
                    s.getOutputStream().flush();
                    Thread.sleep(300);
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    // the connection is cut off
                }
            }).start();
            talkingView().appendJsonMessage("{\"openid\":\"robot\",\"type\":2,\"ret_message\":\"听\",\"duration\":3,"
                    + "\"ref\":\"http://localhost:" + cut.getLocalPort() + "/voice/cut.amr\"}");
            List<View> all = bubbles(activity);
            TextView loading = all.get(all.size() - 1).findViewById(R.id.audio_loading);
            assertTrue(Device.waitFor(() -> "下载失败".equals(loading.getText().toString())));
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AudioCach/voice_cut.amr.audiocach").exists());
    }

    /** The chat screen, which ActivationClient hands the server's messages. */
    private TalkingView talkingView() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TalkingView) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void anEmptyTextIsRefused() {
        int rows = rows();
        Device.touch(activity.findViewById(R.id.bt_send_msginfo));
        assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, rows());
    }

    @Test
    public void aFailedTextShowsItsErrorAndIsSentAgainOnYes() throws Exception {
        Device.backend().stop();
        int before = bubbles(activity).size();
        ((EditText) activity.findViewById(R.id.et_msgInfo)).setText("再发一次");
        Device.touch(activity.findViewById(R.id.bt_send_msginfo));
        View failed = bubbles(activity).get(before);
        View error = failed.findViewById(R.id.error);
        assertTrue(Device.waitFor(() -> error.getVisibility() == View.VISIBLE));
        Device.backend().start(80);
        Cursor c = new MessageDb(activity).queryMessage((Integer) failed.getTag());
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("isfail")));
        c.close();

        error.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重发该信息？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(bubbles(activity).contains(failed));

        error.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> device.screen().contains("你说再发一次对吧")));
        assertTrue(!bubbles(activity).contains(failed));
        c = new MessageDb(activity).queryMessage((Integer) failed.getTag());
        assertEquals(0, c.getCount());
        c.close();
    }
}
