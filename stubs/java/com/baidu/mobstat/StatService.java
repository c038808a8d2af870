// Stand-in for Baidu's analytics SDK (com.baidu.mobstat), an outside service that is not rebuilt
// here: each event and page call is written to the log (tag BaiduStat).
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    public static void onEvent(Context context, String eventId, String label, int count) {
        Log.i("BaiduStat", "event " + eventId + " " + label + " " + count);
    }

    public static void onEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label, 1);
    }

    public static void onResume(Context context) {
        Log.i("BaiduStat", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("BaiduStat", "pause " + context.getClass().getSimpleName());
    }
}
