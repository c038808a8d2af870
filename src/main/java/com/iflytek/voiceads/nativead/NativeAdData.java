/*
 * Wraps one ad entry from the server's JSON as a NativeADDataRef, and its getters return null when
 * a key is absent. onExposured reports the impression URLs only when the view is really on screen
 * and the app is in the foreground, and records that success in impressionSent. onClicked reports
 * the click URLs and opens the landing page only after such an impression. handleClick uses the
 * entry's adtype to choose between opening the URL and showing a download dialog.
 */
package com.iflytek.voiceads.nativead;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.iflytek.voiceads.NativeADDataRef;
import com.iflytek.voiceads.download.DownloadDialog;
import com.iflytek.voiceads.config.AdParams;
import com.iflytek.voiceads.utils.Logger;
import com.iflytek.voiceads.utils.UrlReporter;
import com.iflytek.voiceads.utils.ViewUtils;
import com.iflytek.voiceads.request.AdClickHandler;

import org.json.JSONObject;

public class NativeAdData extends NativeADDataRef {
	private JSONObject data;
	private Context context;
	private String logTag = "NativeData";
	protected AdParams adParams;
	private boolean impressionSent = false;

	public NativeAdData(JSONObject data, Context context, AdParams adParams) {
		this.data = data;
		this.context = context;
		this.adParams = adParams;
	}

	@Override
	public String getIcon() {
		// has is checked first so that a missing key yields null rather than optString's
		// empty-string default.
		if (data.has("icon")) {
			return data.optString("icon");
		}
		return null;
	}

	@Override
	public String getImage() {
		if (data.has("image")) {
			return data.optString("image");
		}
		return null;
	}

	@Override
	public String getSubTitle() {
		if (data.has("sub_title")) {
			return data.optString("sub_title");
		}
		return null;
	}

	@Override
	public String getTitle() {
		if (data.has("title")) {
			return data.optString("title");
		}
		return null;
	}

	@Override
	public void onClicked(View view) {
		// clicks only count after a successful impression
		if (impressionSent) {
			if (data.has("click_url")) {
				UrlReporter.report(null, data.optJSONArray("click_url"));
				handleClick();
			}
		}
	}

	@Override
	public void onExposured(View view) {
		if (ViewUtils.isScreenLocked(context) || ViewUtils.isAppInBackground(context)
				|| view.getVisibility() != View.VISIBLE || !view.isShown()
				|| !ViewUtils.isViewVisibleOnScreen(context, view)) {
			Log.i(logTag, "曝光失败");
			// A failed exposure clears the flag, so clicks are ignored until the next successful
			// exposure.
			impressionSent = false;
			return;
		}
		if (data.has("impr_url")) {
			impressionSent = true;
			Log.i(logTag, "曝光成功");
			UrlReporter.report(null, data.optJSONArray("impr_url"));
		}
	}

	private void handleClick() {
		String url = data.optString("landing_url");
		// optString returns an empty string when landing_url is missing, and isValidUrl rejects
		// that.
		if (!URLUtil.isValidUrl(url) || url.equals("about:blank")) {
			Logger.warn("Ad_Android_SDK", "Invalid click url: " + url);
			return;
		}
		if ("redirect".equalsIgnoreCase(data.optString("adtype"))) {
			AdClickHandler.openUrl(context, null, url, adParams, null);
		} else if ("download".equalsIgnoreCase(data.optString("adtype"))) {
			// Boolean.parseBoolean gives false for any value other than "true" (ignoring case),
			// null included, so the alert is then off.
			boolean needAlert = Boolean.parseBoolean(adParams
					.getParameter("download_alert"));
			DownloadDialog.show((Activity) context, url, needAlert);
		} else {
			AdClickHandler.openUrl(context, null, url, adParams, null);
		}
	}
}
