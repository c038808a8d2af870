/*
 * Sends a native ad request and delivers the parsed ads to an IFLYNativeListener. requestAds
 * checks connectivity and copies the cached app parameters. It adds the unit, timestamp, app id
 * and batch count through buildParams, encrypts the JSON and posts it with HttpRequest. The reply
 * comes back through NativeAdCallback into handleResponse, which wraps each ad entry in a
 * NativeAdData. Results go through resultNotifier with status 0 for success and 1 for failure,
 * except when there is no network, which calls the listener directly. setExtra stores parameters
 * in AdParams, which later supply appid and download_alert.
 */
package com.iflytek.voiceads.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYNativeListener;
import com.iflytek.voiceads.NativeADDataRef;
import com.iflytek.voiceads.config.AdParams;
import com.iflytek.voiceads.config.ApiResponse;
import com.iflytek.voiceads.config.ApiUrls;
import com.iflytek.voiceads.config.AppInfoUtil;
import com.iflytek.voiceads.utils.AdConstants.AdType;
import com.iflytek.voiceads.utils.AdResultNotifier;
import com.iflytek.voiceads.utils.Encryptor;
import com.iflytek.voiceads.utils.Logger;
import com.iflytek.voiceads.utils.NetworkUtils;
import com.iflytek.voiceads.request.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdRequest {

	protected AdParams adParams;
	private IFLYNativeListener listener;
	private ApiResponse response;
	protected Context context;
	/**
	 * Shared by all instances. It is filled on the first requestAds call and only read after that,
	 * and each request works on its own copy made through toString.
	 */
	private static JSONObject commonParams = null;
	HttpRequest.HttpCallback callback = new NativeAdCallback(this);
	AdResultNotifier resultNotifier;
	
	public NativeAdRequest(Context context, String adUnitId,
			IFLYNativeListener listener) {

		adParams = new AdParams(context, AdType.NATIVE, adUnitId);
		this.context = context;
		this.listener = listener;
		response = new ApiResponse(context);
		resultNotifier = new AdResultNotifier();
		resultNotifier.setListener(this.listener);
	}

	private String getTimestamp() {
		// Seconds since the epoch as a string; for example, 12345678 ms becomes "12345".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * Keys are written into the given object itself, which is returned. requestAds hands it a copy
	 * of commonParams, so requests never share it.
	 */
	private JSONObject buildParams(JSONObject data) throws AdError,
			JSONException {

		data.put("adunitid", adParams.getAdUnitId());
		data.put("adw", "");
		data.put("adh", "");
		data.put("isboot", adParams.isBoot());

		data.put("ts", getTimestamp());

		// An appid set through setExtra takes precedence and AppInfoUtil is the fallback; if both
		// are empty, the request fails with an AdError.
		String appId = adParams.getParameter("appid");

		if (TextUtils.isEmpty(appId)) {
			appId = AppInfoUtil.getAppId(context);
		}
		if (TextUtils.isEmpty(appId)) {
			Logger.error("Ad_Android_SDK", "invalid appid!");
			throw new AdError(71005);
		}

		data.put("appid", appId);

		return data;
	}

	void handleResponse(String rspData) throws AdError {

		response.parse(rspData);
		// 70200 means the server returned ads
		if (70200 == response.code) {
			List<NativeADDataRef> nativeAdDatas = new ArrayList<NativeADDataRef>();
			try {
				// One malformed entry aborts the whole batch, so no partial list is delivered,
				// only the error.
				for (int i = 0; i < response.adList.length(); i++) {
					nativeAdDatas.add(new NativeAdData(
							response.adList.getJSONObject(i), context, adParams));
				}
				// 0 = success, 1 = failure
				resultNotifier
						.sendResult(0, nativeAdDatas);
			} catch (JSONException e) {
				e.printStackTrace();
				AdError error = new AdError(7);
				resultNotifier.sendResult(1,
						error);
			}
		} else {
			// Any other server code is passed on unchanged as the AdError code.
			AdError adError = new AdError(response.code);
			resultNotifier.sendResult(
					1, adError);
		}
	}

	public synchronized void requestAds(int count) {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			listener.onAdFailed(new AdError(
					71003));
			return;
		}
		
		Logger.debug("Ad_Android_SDK", AdType.NATIVE+", "+adParams.getAdUnitId());
		Logger.debug("Ad_Android_SDK", AdType.NATIVE+" is requesting"+toString());
		
		if (commonParams == null) {
			commonParams = AppInfoUtil.getCommonParams(context);
		}

		try {
			JSONObject ad = buildParams(new JSONObject(commonParams.toString()));
			ad.put("batch_cnt", ""+count);
			Logger.info("Ad_Android_SDK", "send:" + ad.toString());
			
			Logger.record(context, ad.toString(), 2);
			
			byte[] adData = Encryptor.encrypt(ad.toString().getBytes());
			HttpRequest posRequest = new HttpRequest();
			posRequest.setRequestType(1);
			posRequest.setRequest(ApiUrls.AD_URL, null, adData);
			posRequest.send(callback);
		} catch (AdError adError) {
			resultNotifier.sendResult(1, adError);
		} catch (Exception ex) {
			resultNotifier.sendResult(1, new AdError(71003));
		}
	}

	public void setExtra(String fieldName, String fieldValue) {
		adParams.setParameter(fieldName, fieldValue);
	}
	

}
