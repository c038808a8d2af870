/*
 * Tests voice messages in WeChartActivity, with the Mic shadow installed through @Config. setUp
 * switches the input bar to voice through to_voice. speak holds the voice button for a real time
 * span and returns the chat bubbles added since it started. Recordings land as rec_N.amr under
 * privenia_records, numbered from 0 in the order they are made. Playback is checked through
 * ShadowMediaPlayer instances, captured in creation order by a create listener.
 */
package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.privenia.host.Device;
import com.privenia.host.Mic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mic.class)
public class VoiceTest {
    private final Device device = new Device();
    private WeChartActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = ChatTest.start(device);
        Device.touch(activity.findViewById(R.id.to_voice));
    }

    /** Holds the voice button for the given time and returns the bubbles added. */
    private List<View> speak(long ms) throws InterruptedException {
        // The bubble count is taken before pressing, so the returned sublist holds only this
        // call's bubbles. An empty list means nothing was sent.
        int before = ChatTest.bubbles(activity).size();
        View voice = activity.findViewById(R.id.voice);
        Device.press(voice);
        // A real sleep, because the shown duration follows the time held: 1200 ms shows 1'' and
        // 2100 ms shows 2''.
        Thread.sleep(ms);
        Device.release(voice, 5);
        Device.settle(300);
        List<View> all = ChatTest.bubbles(activity);
        return all.subList(before, all.size());
    }

    private static File recording(int n) {
        return new File(Environment.getExternalStorageDirectory(), "privenia_records/rec_" + n + ".amr");
    }

    @Test
    public void twoRecordingsAreSentAnsweredAndEachPlaysItsOwnFile() throws Exception {
        // After setUp the text bar rl_bottom is hidden and the voice bar rl_bottom_i is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_bottom).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom_i).getVisibility());
        List<View> first = speak(1200);
        assertEquals("1'' ", ((TextView) first.get(0).findViewById(R.id.post_duration)).getText().toString());
        // The reply quotes the uploaded file's size in bytes, so it is compared with the length of
        // the first recording on disk.
        assertTrue(Device.waitFor(() -> device.screen().contains("收到你的语音（" + recording(0).length() + "字节）")));
        View second = speak(2100).get(0);
        assertEquals("2'' ", ((TextView) second.findViewById(R.id.post_duration)).getText().toString());
        // The longer hold produces a larger file.
        assertTrue(recording(1).length() > recording(0).length());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Players created from here on are collected in order: index 0 for the first tap, 1 for
        // the second and 2 for the replay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the second tapped while the first is still preparing
        first.get(0).findViewById(R.id.post_audio).performClick();
        second.findViewById(R.id.post_audio).performClick();
        Device.settle(100);
        assertEquals(DataSource.toDataSource(recording(0).getPath()), players.get(0).getDataSource());
        // Tapping another bubble releases the previous player, so the first ends in END and only
        // the second plays.
        assertEquals("released", ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(DataSource.toDataSource(recording(1).getPath()), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Tapping the first bubble again releases the second player and creates a third one on the
        // first file.
        first.get(0).findViewById(R.id.post_audio).performClick();
        Device.settle(100);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(DataSource.toDataSource(recording(0).getPath()), players.get(2).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());

        // The keyboard button brings the text bar back.
        Device.touch(activity.findViewById(R.id.btn_keyboard));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom).getVisibility());
    }

    @Test
    public void aTooShortRecordingIsRefused() throws Exception {
        // A 100 ms hold adds no bubble and shows a too-short toast.
        assertTrue(speak(100).isEmpty());
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedUploadShowsItsErrorAndIsUploadedAgainOnYes() throws Exception {
        // With the backend stopped the upload fails. The bubble's error view appears
        // asynchronously, so it is polled.
        Device.backend().stop();
        View failed = speak(1100).get(0);
        View error = failed.findViewById(R.id.error);
        assertTrue(Device.waitFor(() -> error.getVisibility() == View.VISIBLE));
        // The backend must be running again before Yes is confirmed, or the retry would fail as
        // well.
        Device.backend().start(80);
        error.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> device.screen().contains("收到你的语音")));
        // The retry replaces the failed bubble: the old view is no longer among the bubbles.
        assertFalse(ChatTest.bubbles(activity).contains(failed));
    }
}
