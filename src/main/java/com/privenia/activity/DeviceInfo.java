/*
 * Reads this app's version name and code from the package manager and supplies the device id used
 * as openid in server requests. The id comes from ANDROID_ID when that is set; otherwise it is a
 * random id created once and kept in the robot_talk preferences.
 */
package com.privenia.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceInfo {

	/**
	 * Returns null if the package manager cannot find this package. The getters below then fall
	 * back to "" and 0.
	 */
	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 设备标识（imei/openid）：ANDROID_ID，没有时用首次生成并保存的随机id
	 */
	public static synchronized String getDeviceId(Context context) {
		// An id that is null or empty falls through to the id stored in preferences.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
		id = sp.getString("device_id", null);
		if (id == null) {
			// A random UUID with its dashes removed gives 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit() writes before returning, and the method is synchronized, so two threads
			// calling at the same time get and store the same id.
			sp.edit().putString("device_id", id).commit();
		}
		return id;
	}
}
