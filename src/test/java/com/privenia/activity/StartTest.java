/*
 * Tests what WeChartActivity does on launch. A first online start shows the chat, the welcome and
 * level 1, and asks the backend for a welcome once. A later start reuses the saved history without
 * asking again. An offline start shows a built-in welcome instead. Welcome requests are counted as
 * backend log lines containing cmd=chatCallback, taken before launch and compared afterwards, so
 * lines from earlier tests do not matter.
 */
package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.privenia.host.Device;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private static long sent(String what) throws Exception {
        // Counts the backend log lines containing the text. Callers compare the count with a
        // baseline taken earlier rather than with a fixed number.
        return Device.backend().log.stream().filter(l -> l.contains(what)).count();
    }

    @Test
    public void firstStartOnlineShowsChatScreenWelcomeAndLevelThenSecondStartSendsNoWelcome() throws Exception {
        long welcomes = sent("cmd=chatCallback");
        WeChartActivity activity = device.launch();
        assertNotNull(activity.findViewById(R.id.et_msgInfo));
        assertNotNull(activity.findViewById(R.id.lv_contain_msg));
        // The welcome comes from the server asynchronously, so it is polled.
        assertTrue(Device.waitFor(() -> device.screen().contains("很高兴认识你！")));
        assertTrue(device.screen().contains("欢迎来到聊天机器人"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.f_icon)).getText().toString());
        assertEquals("初次相识", ((TextView) activity.findViewById(R.id.f_text)).getText().toString());
        // isFirstIn is cleared after the first start. The default of true means a missing key
        // counts as a first start.
        assertFalse(activity.getSharedPreferences("robot_talk", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
        assertEquals(welcomes + 1, sent("cmd=chatCallback"));
        assertNull("no newer version, no update dialog", ShadowAlertDialog.getLatestAlertDialog());

        activity.finish();
        device.launch();
        // After a restart the count stays at one above the baseline, while the first welcome is
        // still shown from the history.
        Device.settle(500);
        assertEquals(welcomes + 1, sent("cmd=chatCallback"));
        assertTrue("the first welcome is in the history", device.screen().contains("很高兴认识你！"));
    }

    @Test
    public void startsWithAnEmptyAudioCacheAndLittleFreeSpace() {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "AudioCach").mkdirs();
        // Registers the storage as 1,000,000 blocks with only 1000 free and available. The test
        // only requires that launch still builds the chat screen.
        ShadowStatFs.registerStats(storage, 1000000, 1000, 1000);
        assertNotNull(device.launch().findViewById(R.id.et_msgInfo));
    }

    @Test
    public void firstStartOfflineShowsTheBuiltInWelcomeAndSendsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        long welcomes = sent("cmd=chatCallback");
        device.launch();
        // The built-in welcome is present right after launch. Even after settling, the request
        // count stays at the baseline.
        assertTrue(device.screen().contains("我叫史大驼"));
        Device.settle(500);
        assertEquals(welcomes, sent("cmd=chatCallback"));
    }
}
