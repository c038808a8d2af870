/*
 * Tests the level-up flow of WeChartActivity under Robolectric. Each test starts a chat through
 * ChatTest.start and sends BackendServer.LEVEL_STEP messages to cross one level. It then reads the
 * resulting dialog, the header views, the saved preferences and the log lines. The level-up dialog
 * is taken as the latest dialog Robolectric recorded, so nothing else may open a dialog between
 * the messages and the read. Ad behaviour is switched by setting the activity's adProvider and
 * adEnabled fields before the messages go out.
 */
package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.privenia.host.Device;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    private final Device device = new Device();
    private WeChartActivity activity;

    @Before
    public void setUp() throws Exception {
        // JUnit makes a new test instance per test method, so each test gets its own Device and a
        // freshly started chat.
        activity = ChatTest.start(device);
    }

    private Dialog levelUp() {
        // Sends exactly LEVEL_STEP messages, each with a distinct numbered text starting at 0, so
        // the backend counts enough sentences to raise the level once.
        for (int i = 0; i < BackendServer.LEVEL_STEP; i++) {
            ChatTest.say(activity, "聊天" + i);
        }
        // Gives the replies and the level dialog time to be processed, so the latest dialog read
        // next is the one this round produced.
        Device.settle(300);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean logged(String tag, String text) {
        // True when any message logged under the tag contains the text. The logs are not cleared
        // between steps of one test, so a line from an earlier step also matches.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void aLevelUpShowsItsDialogSetsTheHeaderAndShowsTheBaiduInterstitial() {
        Dialog dialog = levelUp();
        // The main text names the new level and its title. The sub-message gives the sentences
        // still needed for the level after it.
        assertEquals("恭喜升到2级：点头之交", ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        assertEquals("再聊3句就能升到3级", ((TextView) dialog.findViewById(R.id.alert_sub_message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.alert_icon).getVisibility());
        // The header views f_icon and f_text must follow the new level number and title.
        assertEquals("2", ((TextView) activity.findViewById(R.id.f_icon)).getText().toString());
        assertEquals("点头之交", ((TextView) activity.findViewById(R.id.f_text)).getText().toString());
        SharedPreferences prefs = activity.getSharedPreferences("robot_talk", 0);
        // Both the level and the dialog text are persisted in the robot_talk preferences.
        assertEquals(2, prefs.getInt("level", 0));
        assertEquals("恭喜升到2级：点头之交", prefs.getString("desc", null));
        // The level-up alert comes in addition to the normal reply, not instead of it.
        assertTrue("the reply itself is shown", device.screen().contains("你说聊天2对吧"));
        // Readiness of the interstitial can only be observed through the TEST log tag.
        assertTrue(logged("TEST", "b-i->onAdReady"));
        dialog.findViewById(R.id.alert_button).performClick();
        assertFalse(dialog.isShowing());

        // A second round of LEVEL_STEP messages raises the level to 3.
        Dialog next = levelUp();
        assertEquals("恭喜升到3级：泛泛之交", ((TextView) next.findViewById(R.id.alert_message)).getText().toString());
        // The alert icon is shown at level 2 but hidden at level 3.
        assertEquals("no icon at level 3", View.GONE, next.findViewById(R.id.alert_icon).getVisibility());
    }

    @Test
    public void otherAdProvidersShowTheGdtInterstitialAndReportIt() throws Exception {
        BackendServer backend = Device.backend();
        // With adProvider 2 the other interstitial is used. Its reception is reported to the
        // backend asynchronously, so the backend log is polled.
        activity.adProvider = 2;
        levelUp();
        assertTrue(Device.waitFor(() -> backend.log.contains("ad lamaGDT onInterstitialReceiv")));
        // The interstitial of the first test's provider is not loaded at the same time.
        assertFalse(logged("TEST", "b-i->onAdReady"));
    }

    @Test
    public void withAdsOffNoInterstitialIsLoaded() {
        // adEnabled 0 must suppress both interstitials, so the logs of both tags are checked.
        activity.adEnabled = 0;
        levelUp();
        assertFalse(logged("TEST", "b-i->onAdReady"));
        assertFalse(logged("GDTInterstitial", "show"));
    }

    @Test
    public void theLevelButtonOpensLevelDialogWithTheServersNextLevel() {
        // One message is sent first, so the dialog's counts start from one spoken sentence.
        ChatTest.say(activity, "你好");
        activity.findViewById(R.id.level_dialog_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LevelDialog);
        assertEquals("1  初次相识", ((TextView) dialog.findViewById(R.id.current_level)).getText().toString());
        // next_prior is filled only once the server's answer arrives, so it is polled before the
        // next-level fields are read.
        assertTrue(Device.waitFor(() -> ((TextView) dialog.findViewById(R.id.next_prior)).length() > 0));
        assertEquals("2  点头之交", ((TextView) dialog.findViewById(R.id.next_level)).getText().toString());
        assertEquals("还需2句", ((TextView) dialog.findViewById(R.id.next_prior)).getText().toString());
        assertEquals("约1天", ((TextView) dialog.findViewById(R.id.next_day)).getText().toString());
        assertTrue(logged("TEST", "b-i->onAdReady"));
        dialog.findViewById(R.id.ad_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
