// Stand-in for the iFLYTEK ad SDK's app and device information.
package com.iflytek.voiceads.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoUtil {
    // The app id from the manifest's meta-data IFLYTEK_APPID, or null.
    public static String getAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("IFLYTEK_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static JSONObject getCommonParams(Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("pkgname", context.getPackageName());
            params.put("os", "Android");
            params.put("osv", Build.VERSION.RELEASE);
            params.put("model", Build.MODEL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }
}
