// Stand-in for the iFLYTEK ad SDK's logger: writes to the Android log.
package com.iflytek.voiceads.utils;

import android.content.Context;
import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void record(Context context, String msg, int level) {
        Log.v("Ad_Android_SDK", "record(" + level + "): " + msg);
    }
}
