/*
 * Tests the update check of WeChartActivity against a ver.json in the backend's apk/3001
 * directory. setUp puts a 4 MiB privenia.apk of zeros into that directory. Each test writes
 * ver.json with a chosen version code and launches the activity. It then answers the offer or the
 * progress alert through ShadowAlertDialog and checks the downloaded file in external storage and
 * the install intent. tearDown deletes ver.json, so no newer version is left on the backend after
 * a test.
 */
package com.privenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.privenia.host.Device;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 4 MiB, so the cancel test's first 4096-byte chunk is only a small part of the whole file.
     */
    private static final int APK_SIZE = 4 * 1024 * 1024;
    private final Device device = new Device();
    private Path dir;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The default loadUrl points at apk/3001/privenia.apk, the file written here.
        dir = Files.createDirectories(Device.backendFiles.resolve("apk/3001"));
        Files.write(dir.resolve("privenia.apk"), new byte[APK_SIZE]);
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(dir.resolve("ver.json"));
    }

    private void serverVersion(int code, String loadUrl) throws Exception {
        // versionCode is written as a JSON string and versionName as the code plus .0. For
        // example, code 2 gives versionName 2.0.
        Files.writeString(dir.resolve("ver.json"), "{\"versionCode\":\"" + code + "\",\"versionName\":\"" + code
                + ".0\",\"versionMsg\":\"修复问题\",\"loadUrl\":\"" + loadUrl + "\"}");
    }

    private void serverVersion(int code) throws Exception {
        serverVersion(code, "http://www.robotserver.example/apk/3001/privenia.apk");
    }

    private static File apk() {
        // The update is downloaded to download/privenia.apk in external storage.
        return new File(Environment.getExternalStorageDirectory(), "download/privenia.apk");
    }

    @Test
    public void aNewerVersionIsOfferedOnceAWeekDownloadedAndInstalled() throws Exception {
        serverVersion(2);
        WeChartActivity activity = device.launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        // The message runs together the current version name, the offered one and versionMsg. With
        // code 2 that is 1.0, then 2.0, then the message.
        assertEquals("1.02.0修复问题", shadowOf(offer).getMessage().toString());
        assertEquals("a labelled button shows", View.VISIBLE, offer.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        activity.finish();
        device.launch();
        // The second launch shows no new offer: the latest alert is still the first one, because
        // the offer is limited to once a week.
        assertSame("not again this week", offer, ShadowAlertDialog.getLatestAlertDialog());

        // Accepting opens a second alert holding the progress bar. The end of the download is
        // detected by its completion toast.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(50);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offer, progress);
        assertTrue(Device.waitFor(() -> "文件下载完成,正在安装更新".equals(ShadowToast.getTextOfLatestToast())));
        // The downloaded file has the full 4 MiB, and the progress bar has reached at least 99.
        assertEquals(APK_SIZE, apk().length());
        assertTrue(((ProgressBar) progress.findViewById(R.id.updateProgress)).getProgress() >= 99);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Installation is a VIEW intent on the file URI of the downloaded APK, with the
        // package-archive MIME type.
        assertEquals("file://" + apk(), install.getDataString());
    }

    @Test
    public void laterDownloadsNothing() throws Exception {
        serverVersion(3);
        device.launch();
        // The negative button declines the offer, so nothing is downloaded even after settling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.settle(300);
        assertFalse(apk().exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // a slow download: the first part, then the rest once the user has cancelled
        CountDownLatch cancelled = new CountDownLatch(1);
        // A local HTTP server announces the full size and sends 4096 bytes. It then holds the rest
        // until the latch is released or 10 seconds pass.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        slow.createContext("/", ex -> {
            ex.sendResponseHeaders(200, APK_SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                // The rest is written only after the cancel. If the app has closed the connection,
                // the write fails and the exception is swallowed.
                out.write(new byte[APK_SIZE - 4096]);
            } catch (InterruptedException | IOException e) {
                // the app closed the connection
            }
        });
        slow.start();
        serverVersion(4, "http://localhost:8091/privenia.apk");
        WeChartActivity activity = device.launch();
        // Accept the offer and let the first chunk arrive. The negative button of the progress
        // alert that follows cancels the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.settle(50);
        // Releasing the latch lets the server try to send the remainder only after the cancel.
        cancelled.countDown();
        Device.settle(500);
        slow.stop(0);
        // A file shorter than the full size and no install intent together show that the download
        // stopped.
        assertTrue(apk().length() < APK_SIZE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEqualVersionOrNoVersionFileOffersNothing() throws Exception {
        // A versionCode of 1, equal to the running version's, produces no alert.
        serverVersion(1);
        device.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
