package com.privenia.AdWhirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.baidu.mobads.AdView;
import com.iflytek.voiceads.IFLYBannerAd;
import com.privenia.activity.WeChartActivity;
import com.privenia.host.Device;
import com.qq.e.ads.banner.BannerView;

import backend.BackendServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdRotationTest {
    private final Device device = new Device();
    private BackendServer backend;
    private AdWhirlLayout layout;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        backend = Device.backend();
    }

    @After
    public void tearDown() {
        AdView.noAd = false;
        BannerView.noAd = false;
        IFLYBannerAd.noAd = false;
    }

    private void start() {
        WeChartActivity activity = device.launch();
        layout = (AdWhirlLayout) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0);
        Device.settle(200);
    }

    /** The banner shown: the one container left in the layout and the ad view in it. */
    private Class<?> banner() {
        assertEquals(1, layout.getChildCount());
        return ((ViewGroup) layout.getChildAt(0)).getChildAt(0).getClass();
    }

    private static void rotate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Device.settle(200);
    }

    private long reports(String event) {
        return backend.log.stream().filter(l -> l.equals("ad lamaGDT " + event)).count();
    }

    @Test
    public void theBannerRotatesThroughTheNetworksAndGdtReportsItsEvents() {
        long received = reports("onReceiv");
        start();
        assertEquals(AdView.class, banner());
        assertTrue(ShadowLog.getLogsForTag("BaiduStat").toString().contains("BaiduAdReady"));
        rotate();
        assertEquals(BannerView.class, banner());
        assertTrue(Device.waitFor(() -> reports("onReceiv") == received + 1));
        rotate();
        assertEquals(IFLYBannerAd.class, banner());
        rotate();
        assertEquals(AdView.class, banner());
    }

    @Test
    public void aNetworkWithoutAnAdRollsOverToTheNextAtOnce() {
        AdView.noAd = true;
        start();
        assertEquals("Baidu failed, GDT shows", BannerView.class, banner());
        rotate();
        IFLYBannerAd.noAd = true;
        AdView.noAd = false;
        rotate();
        assertEquals("iFLYTEK failed, Baidu shows", AdView.class, banner());
    }

    @Test
    public void whenEveryNetworkFailsTheNextRotationTriesAgain() {
        AdView.noAd = true;
        BannerView.noAd = true;
        IFLYBannerAd.noAd = true;
        start();
        String stats = ShadowLog.getLogsForTag("BaiduStat").toString();
        assertTrue(stats.contains("BaiduAdFailed") && stats.contains("GDTAdFailed"));
        assertTrue(ShadowLog.getLogsForTag("TEST").toString().contains("ifly->onAdFailed"));
        AdView.noAd = false;
        rotate();
        assertEquals(AdView.class, banner());
    }

    @Test
    public void gdtReceiptsWithin30sAreOnlyCountedAndNoReportsWhenCountingIsOff() {
        AdView.noAd = true;
        start();
        BannerView gdt = (BannerView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        Device.waitFor(() -> reports("onReceiv") > 0);
        long received = reports("onReceiv");
        gdt.loadAD();
        Device.settle(300);
        assertEquals("the SDK's refresh within 30 s is only counted", received, reports("onReceiv"));

        device.top().getSharedPreferences("robot_talk", 0).edit().putBoolean("if_count_adver", false).commit();
        long exposures = reports("onExposure");
        start();
        Device.settle(300);
        assertEquals(exposures, reports("onExposure"));
    }
}
