// Stand-in for Tencent's analytics SDK (com.tencent.stat), an outside service that is not rebuilt
// here: page calls are written to the log (tag TencentStat).
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatService {
    public static void onResume(Context context) {
        Log.i("TencentStat", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("TencentStat", "pause " + context.getClass().getSimpleName());
    }
}
