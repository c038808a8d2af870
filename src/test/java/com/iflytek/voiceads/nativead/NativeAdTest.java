/*
 * Robolectric tests of native ad loading, reporting and click handling against a local backend.
 * Each test asks for ads through the request helper, which waits until the listener has answered
 * once, then checks the loaded ad data, the failure codes the listener received, the impression
 * and click entries in the server's log, and the activities the ads start.
 */
package com.iflytek.voiceads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYNativeListener;
import com.iflytek.voiceads.NativeADDataRef;
import com.iflytek.voiceads.config.AdParams;
import com.iflytek.voiceads.request.HttpRequest;
import com.privenia.activity.SettingActivity;
import com.privenia.host.Device;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * SettingActivity is only the host activity that gives the ads a context and a place to show their
 * view.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Thread-safe lists, because the listener may write from another thread while the test thread
     * waits and reads.
     */
    private final List<NativeADDataRef> loaded = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        server = Device.backend();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** The README's example: count ads of the unit from the ad server (the backend replacement's). */
    private NativeAdRequest request(String unit, String appId, int count) {
        // The number of answers before this request. The wait below ends once one more success or
        // failure has arrived.
        int before = loaded.size() + errors.size();
        NativeAdRequest request = new NativeAdRequest(activity, unit, new IFLYNativeListener() {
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
        // Set on every request. Without it the download ad in the third test would not ask before
        // opening.
        request.setExtra("download_alert", "true");
        request.requestAds(count);
        Device.waitFor(() -> loaded.size() + errors.size() > before);
        return request;
    }

    private View shownView() {
        TextView view = new TextView(activity);
        view.setText("广告位");
        // Makes the view part of the activity's content and then lets it settle, so the exposure
        // checks see it as shown.
        activity.setContentView(view);
        Device.settle(100);
        return view;
    }

    private boolean recorded(String report) {
        // Waits until the backend has logged the given report.
        return Device.waitFor(() -> server.log.contains(report));
    }

    @Test
    public void twoAdsAreLoadedAndTheFirstExposedThenClickedOpensItsLandingPage() {
        request("unit1", "app1", 2);
        assertEquals(2, loaded.size());
        assertEquals("unit1 广告 1", loaded.get(0).getTitle());
        assertEquals("第2条原生广告", loaded.get(1).getSubTitle());
        assertEquals("http://ads.voiceads.example:8090/img/ad/unit1/0.jpg", loaded.get(0).getIcon());
        assertNull("no image in the answer", loaded.get(0).getImage());

        NativeADDataRef ad = loaded.get(0);
        View view = shownView();
        ad.onClicked(view);
        // A click that comes before any exposure starts no activity.
        assertNull("no click before an exposure", shadowOf(activity).getNextStartedActivity());
        ad.onExposured(view);
        // After an exposure the impression is reported first, and only then does a click get
        // reported and open the landing page.
        assertTrue(recorded("impression unit1 0"));
        ad.onClicked(view);
        assertTrue(recorded("click unit1 0"));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://ads.voiceads.example:8090/landing/unit1/0", landing.getDataString());
    }

    @Test
    public void failuresReachTheListenerWithTheirCodes() throws Exception {
        // A count of 0 gets a no-ads answer, and its failure code comes from the server.
        NativeAdRequest request = request("unit2", "app1", 0);
        assertEquals("no ads: the server's code", 70204, (int) errors.get(0));
        // Feeds a non-JSON body straight to the request's callback, which must report a failure on
        // its own without a new request.
        request.callback.onResponse("<html>".getBytes(StandardCharsets.UTF_8));
        Device.waitFor(() -> errors.size() > 1);
        assertEquals("not JSON", 71003, (int) errors.get(1));
        server.stop();
        try {
            request("unit2", "app1", 2);
        } finally {
            // Restarted in finally so the rest of the test has a server even if the request
            // throws.
            server.start(80);
        }
        assertEquals(HttpRequest.ERROR_NETWORK, (int) errors.get(2));
        // Ad requests logged so far. The no-appid and no-network cases below must not add to this
        // number.
        long sent = server.log.stream().filter(l -> l.contains("ads.voiceads.example/ad ")).count();
        request("unit2", null, 2);
        assertEquals("no appid", 71005, (int) errors.get(3));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        request("unit2", "app1", 2);
        // No active network is reported with the same code as a non-JSON body, and no request is
        // sent.
        assertEquals("no network", 71003, (int) errors.get(4));
        Device.settle(300);
        assertEquals("nothing sent", sent, server.log.stream().filter(l -> l.contains("ads.voiceads.example/ad ")).count());
        // Five requests and five failures, so each request was answered exactly once and none of
        // them loaded ads.
        assertEquals("one answer each", 5, errors.size());
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void clickRulesForHiddenViewsDownloadsAndInvalidLandingPages() throws Exception {
        request("unit3", "app1", 2);
        View view = shownView();
        // A hidden view must neither count as an exposure nor let a click open anything.
        view.setVisibility(View.INVISIBLE);
        loaded.get(0).onExposured(view);
        loaded.get(0).onClicked(view);
        Device.settle(300);
        assertFalse("nothing reported for a hidden view", server.log.contains("impression unit3 0"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        view.setVisibility(View.VISIBLE);

        NativeADDataRef download = loaded.get(1);
        download.onExposured(view);
        download.onClicked(view);
        // The second ad is a download, so the click only shows a dialog; the landing page opens
        // after the positive button is pressed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNull("asks first", shadowOf(activity).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(50);
        assertEquals("http://ads.voiceads.example:8090/landing/unit3/1", shadowOf(activity).getNextStartedActivity().getDataString());

        // Ads built directly from JSON whose landing page is not a usable URL, with empty tracking
        // lists. Clicking them must start no activity, even after an exposure.
        for (String landing : new String[] {"about:blank", "not a url"}) {
            JSONObject data = new JSONObject().put("adtype", "redirect").put("landing_url", landing)
                    .put("impr_url", new JSONArray()).put("click_url", new JSONArray());
            NativeADDataRef invalid = new NativeAdData(data, activity, new AdParams(activity, "native", "unit3"));
            invalid.onExposured(view);
            invalid.onClicked(view);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
