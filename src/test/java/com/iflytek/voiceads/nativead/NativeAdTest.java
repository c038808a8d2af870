package com.iflytek.voiceads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYNativeListener;
import com.iflytek.voiceads.NativeADDataRef;
import com.iflytek.voiceads.request.HttpRequest;
import com.privenia.activity.SettingActivity;
import com.privenia.host.Device;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private static final String AD = "{\"title\":\"%s\",\"sub_title\":\"副标题\",\"icon\":\"http://ads.voiceads.example:8090/icon.png\","
            + "\"adtype\":\"%s\",\"landing_url\":\"%s\",\"impr_url\":[\"http://ads.voiceads.example:8090/impr\"],"
            + "\"click_url\":[\"http://ads.voiceads.example:8090/click\"]}";
    private HttpServer adServer;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int status = 200;
    private String answer;
    private final List<NativeADDataRef> loaded = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        adServer.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = (ex.getRequestURI().getPath().equals("/ad") ? answer : "ok").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        adServer.start();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        adServer.stop(0);
    }

    private void request(String appId) {
        int before = loaded.size() + errors.size();
        NativeAdRequest request = new NativeAdRequest(activity, "unit1", new IFLYNativeListener() {
            public void onADLoaded(List<NativeADDataRef> ads) {
                loaded.addAll(ads);
            }

            public void onAdFailed(AdError error) {
                errors.add(error.getErrorCode());
            }
        });
        if (appId != null) {
            request.setExtra("appid", appId);
        }
        request.setExtra("download_alert", "true");
        request.requestAds(2);
        if (appId != null) {
            Device.waitFor(() -> loaded.size() + errors.size() > before);
        }
    }

    private NativeADDataRef ad(String adType, String landing) {
        answer = "{\"code\":70200,\"ads\":[" + String.format(AD, "广告", adType, landing) + "]}";
        request("app1");
        return loaded.get(loaded.size() - 1);
    }

    @Test
    public void requestAdsDeliversTheServersAds() {
        answer = "{\"code\":70200,\"ads\":[" + String.format(AD, "第一条", "redirect", "http://a.example/")
                + ",{\"title\":\"第二条\",\"image\":\"http://ads.voiceads.example:8090/b.jpg\"}]}";
        request("app1");
        assertEquals(2, loaded.size());
        assertEquals("第一条", loaded.get(0).getTitle());
        assertEquals("副标题", loaded.get(0).getSubTitle());
        assertEquals("http://ads.voiceads.example:8090/icon.png", loaded.get(0).getIcon());
        assertNull(loaded.get(0).getImage());
        assertEquals("http://ads.voiceads.example:8090/b.jpg", loaded.get(1).getImage());
        assertNull(loaded.get(1).getSubTitle());
        assertTrue(requests.get(0).contains("\"appid\":\"app1\"") && requests.get(0).contains("\"batch_cnt\":\"2\""));
    }

    @Test
    public void failuresReachTheListenerWithTheirCodes() {
        answer = "{\"code\":70204}";
        request("app1");
        assertEquals(70204, (int) errors.get(0));
        answer = "<html>";
        request("app1");
        assertEquals(71003, (int) errors.get(1));
        status = 500;
        request("app1");
        assertEquals(HttpRequest.ERROR_NETWORK, (int) errors.get(2));
        int sent = requests.size();
        request(null);
        Device.settle(300);
        assertEquals("no appid: nothing sent", sent, requests.size());
        assertEquals(3, errors.size());
    }

    private View shownView() {
        TextView view = new TextView(activity);
        view.setText("广告位");
        activity.setContentView(view);
        Device.settle(100);
        return view;
    }

    private boolean fetched(String path) {
        return Device.waitFor(() -> requests.stream().anyMatch(r -> r.startsWith(path)));
    }

    @Test
    public void anExposedRedirectAdReportsAndOpensItsLandingPageOnClick() {
        NativeADDataRef ad = ad("redirect", "http://land.example/page");
        View view = shownView();
        ad.onClicked(view);
        assertNull("no click before an exposure", shadowOf(activity).getNextStartedActivity());
        ad.onExposured(view);
        assertTrue(fetched("/impr"));
        ad.onClicked(view);
        assertTrue(fetched("/click"));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://land.example/page", landing.getDataString());
    }

    @Test
    public void clickRulesForHiddenViewsDownloadsAndInvalidLandingPages() {
        NativeADDataRef hidden = ad("redirect", "http://land.example/page");
        View view = shownView();
        view.setVisibility(View.INVISIBLE);
        hidden.onExposured(view);
        hidden.onClicked(view);
        Device.settle(300);
        assertTrue("nothing fetched for a hidden view", requests.stream().noneMatch(r -> r.startsWith("/impr")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        view.setVisibility(View.VISIBLE);

        NativeADDataRef download = ad("download", "http://land.example/app.apk");
        download.onExposured(view);
        download.onClicked(view);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNull("asks first", shadowOf(activity).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(50);
        assertEquals("http://land.example/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        for (String landing : new String[] {"about:blank", "not a url"}) {
            NativeADDataRef invalid = ad("redirect", landing);
            invalid.onExposured(view);
            invalid.onClicked(view);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
