// The host's side of a run under Robolectric (which stands in for the device): storage and
// microphone, WeChat's presence, the backend replacement, the activities the system would start,
// and a user's touches, used by the start (ChatHost) and by the tests.
package com.privenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privenia.activity.WeChartActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;

public class Device {
    private static BackendServer backend;
    public static Path backendFiles;
    public final List<Activity> activities = new ArrayList<>();

    /** The backend replacement on port 80 (the ad server on 8090), started once for this JVM; its files in -Dbackend.files or a new folder. */
    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            String files = System.getProperty("backend.files");
            backendFiles = files != null ? Paths.get(files) : Files.createTempDirectory("backend-files");
            BackendServer server = new BackendServer(backendFiles);
            try {
                server.start(80);
            } catch (BindException e) {
                throw new IllegalStateException("port 80 or 8090 is taken: stop the other backend replacement", e);
            }
            backend = server;
        }
        return backend;
    }

    /** The backend replacement up, WeChat installed, an SD card with free space and a speaker that plays any sound for 2 s. */
    public static void setUp() throws IOException {
        backend();
        installWeChat();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            System.out.println("(speaker) plays " + soundFile(source));
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    /**
     * WeChat, another app, stands here only as its package, signed as WeChat's share SDK checks;
     * what the SDK hands it shows as an intent to another app.
     */
    private static void installWeChat() {
        try {
            Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            signature.setAccessible(true);
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The recording or downloaded sound a player was given. */
    private static String soundFile(DataSource source) {
        for (String dir : new String[] {"privenia_records", "AudioCach"}) {
            File[] files = new File(Environment.getExternalStorageDirectory(), dir).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (DataSource.toDataSource(f.getPath()).equals(source)) {
                    return dir + "/" + f.getName();
                }
            }
        }
        return source.toString();
    }

    /** Starts the launcher activity, as tapping the app's icon does. */
    public WeChartActivity launch() {
        WeChartActivity activity = Robolectric.buildActivity(WeChartActivity.class).setup().get();
        activities.add(activity);
        settle(300);
        return activity;
    }

    /** The activity on top, after starting what the top one asked for and dropping finished ones. */
    public Activity top() {
        Activity top = last();
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        activities.removeIf(Activity::isFinishing);
        if (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(top.getPackageName()))) {
            System.out.println("(to another app) " + next + " " + (next.getData() != null ? next.getDataString() : next.getExtras()));
        } else if (next != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, next).setup().get());
                settle(200);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return last();
    }

    private Activity last() {
        if (activities.isEmpty()) {
            throw new IllegalStateException("the app closed: restart or quit");
        }
        return activities.get(activities.size() - 1);
    }

    /** Runs the main thread, its clock keeping pace, while background threads answer, for about ms milliseconds. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /** Waits up to 10 s, running the main thread, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            settle(30);
        }
        return false;
    }

    public static void press(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    public static void release(View v, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 5, y, 0));
    }

    /** A finger down and up on the view. */
    public static void touch(View v) {
        press(v);
        release(v, 5);
    }

    /** A finger held on the view until the long press fires, then lifted. */
    public static void longPress(View v) {
        press(v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        release(v, 5);
    }

    /** A finger pulling the view down by 200 px, once it is scrolled to its top. */
    public static void pull(View v) {
        v.scrollTo(0, 0);
        press(v);
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_MOVE, 5, 205, 0));
        release(v, 205);
    }

    /** The shown view with that id name in the open popup, the open dialog, or the activity; the last of a list. */
    public View find(String idName) {
        List<View> shown = findAll(idName);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The shown views with that id name, in order, in the top window that has any. */
    public List<View> findAll(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.privenia.activity");
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            findShown(root, id, found);
            if (!found.isEmpty()) {
                break;
            }
        }
        return found;
    }

    private static void findShown(View v, int id, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findShown(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    /** What the user sees, top window first. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The texts and images shown, one line each, with their id names. */
    public String screen() {
        StringBuilder sb = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View root : roots()) {
            dump(root, sb);
            sb.append("--\n");
        }
        return sb.toString();
    }

    private static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            id = v.getId() == View.NO_ID ? "" : "[" + v.getResources().getResourceEntryName(v.getId()) + "] ";
        } catch (Resources.NotFoundException e) {
            // an id made in code
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            CharSequence text = ((TextView) v).getText();
            int images = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
            sb.append(id).append(text).append(images > 0 ? "  (" + images + " images)" : "").append('\n');
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            sb.append(id).append("image ").append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x')
                    .append(((ImageView) v).getDrawable().getIntrinsicHeight()).append('\n');
        }
        if (v.getBackground() instanceof BitmapDrawable && !id.isEmpty()) {
            Bitmap b = ((BitmapDrawable) v.getBackground()).getBitmap();
            sb.append(id).append("background ").append(b.getWidth()).append('x').append(b.getHeight()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
