// The start: WeChartActivity run under Robolectric, the Android host here, driven by a user's
// commands on standard input (see README.md, "Start").
package com.privenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYNativeListener;
import com.iflytek.voiceads.NativeADDataRef;
import com.iflytek.voiceads.nativead.NativeAdRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mic.class)
public class ChatHost {
    /** The log tags of the ads, analytics, sharing and push, shown after each command. */
    static final List<String> LOG_TAGS = List.of("TEST", "BaiduStat", "BaiduInterstitial", "GDTInterstitial",
            "shareImage", "TPushReceiver", "XGPushMessageReceiver");

    @Test
    public void run() throws Exception {
        Device.setUp();
        Device device = new Device();
        device.launch();
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String toast = null;
        int logged = ShadowLog.getLogs().size();
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                View v = w.length > 1 ? device.find(w[1]) : null;
                if (w.length > 2 && w[2].matches("\\d+") && !w[0].equals("type") && !w[0].equals("hold")) {
                    v = device.findAll(w[1]).get(Integer.parseInt(w[2]));
                }
                switch (w[0]) {
                case "show":
                    System.out.print(device.screen());
                    ClipboardManager clipboard = (ClipboardManager) device.top().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasPrimaryClip()) {
                        System.out.println("(clipboard) " + clipboard.getText());
                    }
                    break;
                case "type":
                    ((EditText) v).setText(w.length > 2 ? w[2] : "");
                    break;
                case "tap":
                    v.performClick();
                    break;
                case "touch":
                    Device.touch(v);
                    break;
                case "hold":
                    Device.press(v);
                    Thread.sleep((long) (Double.parseDouble(w[2]) * 1000));
                    Device.release(v, 5);
                    break;
                case "longpress":
                    for (View root : device.roots()) {
                        String text = line.trim().substring(10);
                        View t = first(root, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text));
                        if (t != null) {
                            Device.longPress(t);
                            break;
                        }
                    }
                    break;
                case "item":
                    AdapterView<?> list = (AdapterView<?>) first(device.roots().get(0),
                            x -> x instanceof AdapterView && x.getGlobalVisibleRect(new Rect()));
                    int n = Integer.parseInt(w[1]);
                    list.performItemClick(list.getChildAt(n), n, n);
                    break;
                case "page":
                    ((ViewPager) device.find("viewpager")).setCurrentItem(Integer.parseInt(w[1]), false);
                    break;
                case "pull":
                    Device.pull(device.find("lv_contain_msg"));
                    break;
                case "yes":
                case "no":
                    ShadowAlertDialog.getLatestAlertDialog().getButton(
                            w[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    break;
                case "back":
                    device.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    device.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "push":
                    Intent intent = new Intent(w[1]).setPackage("com.privenia.activity");
                    for (String kv : (w.length > 2 ? w[2] : "").split("\\s+")) {
                        if (kv.contains("=")) {
                            String[] p = kv.split("=", 2);
                            if (p[0].equals("msgId") || p[0].equals("actionType")) {
                                intent.putExtra(p[0], Long.parseLong(p[1]));
                            } else if (p[0].equals("errorCode")) {
                                intent.putExtra(p[0], Integer.parseInt(p[1]));
                            } else {
                                intent.putExtra(p[0], p[1]);
                            }
                        }
                    }
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                    break;
                case "photo":
                    // the camera, gallery or crop app answers the top activity's last request
                    Activity top = device.top();
                    Intent asked = shadowOf(top).getNextStartedActivityForResult().intent;
                    Intent answer = new Intent();
                    Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                    photo.eraseColor(Color.MAGENTA);
                    if ("com.android.camera.action.CROP".equals(asked.getAction())) {
                        answer.putExtra("data", photo);
                    } else if (Intent.ACTION_GET_CONTENT.equals(asked.getAction())) {
                        File file = new File(top.getCacheDir(), "gallery.png");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        answer.setData(Uri.fromFile(file));
                    }
                    shadowOf(top).receiveResult(asked, Activity.RESULT_OK, answer);
                    break;
                case "server":
                    if (w[1].equals("off")) {
                        Device.backend().stop();
                    } else {
                        Device.backend().start(80);
                    }
                    break;
                case "restart":
                    device.activities.forEach(Activity::finish);
                    device.launch();
                    break;
                case "nativead":
                    nativeAd(device.top(), w.length > 1 ? w[1] : "AD_UNIT_ID");
                    break;
                case "wait":
                    break;
                default:
                    System.out.println("commands: show, type ID TEXT, tap ID, touch ID, hold ID SECONDS, longpress TEXT,"
                            + " item N, page N, photo, pull, yes, no, back, push ACTION key=value..., server off|on, restart,"
                            + " nativead [UNIT], wait [SECONDS], quit");
                }
                Device.settle(!w[0].equals("wait") ? 1500 : w.length > 1 ? Long.parseLong(w[1]) * 1000 : 3000);
                device.top();
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logged < logs.size(); logged++) {
                if (LOG_TAGS.contains(logs.get(logged).tag)) {
                    System.out.println("(log " + logs.get(logged).tag + ") " + logs.get(logged).msg);
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("(toast) " + toast);
            }
        }
    }

    /**
     * README.md's native-ad example from the shown activity: two ads of the unit requested from the ad
     * server, their titles printed, the first exposed on the activity's content and clicked, and what
     * the ad server recorded of them printed.
     */
    private static void nativeAd(Activity activity, String unit) throws IOException {
        List<NativeADDataRef> ads = new ArrayList<>();
        NativeAdRequest request = new NativeAdRequest(activity, unit, new IFLYNativeListener() {
            public void onADLoaded(List<NativeADDataRef> loaded) {
                ads.addAll(loaded);
            }

            public void onAdFailed(AdError error) {
                System.out.println("(ad failed) " + error.getErrorCode());
            }
        });
        request.setExtra("appid", "privenia");
        request.requestAds(2);
        if (Device.waitFor(() -> !ads.isEmpty())) {
            ads.forEach(ad -> System.out.println("(ad) " + ad.getTitle() + " / " + ad.getSubTitle()));
            View view = activity.findViewById(android.R.id.content);
            ads.get(0).onExposured(view);
            ads.get(0).onClicked(view);
            List<String> log = Device.backend().log;
            Device.waitFor(() -> log.stream().anyMatch(l -> l.startsWith("click " + unit + " 0")));
            log.stream().filter(l -> l.matches("(impression|click) .*")).forEach(l -> System.out.println("(ad server) " + l));
        }
    }

    /** The first shown view, depth first, that the test accepts. */
    private static View first(View v, Predicate<View> test) {
        if (v.isShown() && test.test(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = first(((android.view.ViewGroup) v).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
