// Stand-in for the iFLYTEK ad SDK's exposure and click reports: a GET of each URL of the array,
// off the main thread.
package com.iflytek.voiceads.utils;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class UrlReporter {
    public static void report(Context context, final JSONArray urls) {
        if (urls == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < urls.length(); i++) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(urls.getString(i)).openConnection();
                        Log.i("UrlReporter", urls.getString(i) + " -> " + conn.getResponseCode());
                        conn.disconnect();
                    } catch (Exception e) {
                        Log.w("UrlReporter", "report failed: " + e);
                    }
                }
            }
        }).start();
    }
}
