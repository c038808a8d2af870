/*
 * Reports ad events to the server as type and status query parameters. It does nothing when the
 * robot_talk preference if_count_adver is false. That preference is read once, when the logger is
 * built. Each report is posted through a Handler to run about 100 ms later on the thread that
 * built the logger.
 */
package com.privenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONObject;

import com.privenia.activity.RobotRequest;

public class AdEventLogger {
    private Context context;
    private Handler handler = null;
    private Runnable pendingRunnable = null;
    private Boolean countEnabled = false;

    public AdEventLogger(Context context) {
        this.context = context;
        // new Handler() binds to the Looper of the constructing thread, so the logger must be
        // built on a thread that has one, such as the main thread.
        this.handler = new Handler();
        SharedPreferences sp = this.context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
        this.countEnabled = sp.getBoolean("if_count_adver", true);
    }

    public void logEvent(final String type, final String status) {
        if (!countEnabled) {
            return;
        }

        this.handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Only status is URL-encoded; type goes into the query exactly as given.
                    String url = "http://www.chatrobot.example/index.php?mod=cmsadmin&act=LamaAd&type=" + type + "&status="
                            + URLEncoder.encode(status, "utf-8");
                    String response = RobotRequest.request(url);
                    // The reply is parsed only to check that it is JSON. Any exception, from the
                    // request or from parsing, is only logged.
                    new JSONObject(response);
                } catch (Exception e) {
                    Log.e("testadRunnable", "false");
                }
            }
        }, 100);
    }
}
