/*
 * Routes the HTTP result of a native ad request back to its owning NativeAdRequest. Response bytes
 * are decoded as UTF-8 and handed to handleResponse, while null data, transport errors and parse
 * failures are all reported through the owner's resultNotifier with status 1.
 */
package com.iflytek.voiceads.nativead;

import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.utils.Logger;
import com.iflytek.voiceads.request.HttpRequest;

import org.apache.http.util.EncodingUtils;

class NativeAdCallback implements HttpRequest.HttpCallback {

	final NativeAdRequest owner;

	NativeAdCallback(NativeAdRequest owner) {

		this.owner = owner;
	}

	@Override
	public void onError(Exception e, int errorCode) {

		AdError adError = new AdError(errorCode);
		owner.resultNotifier.sendResult(
				1, adError);
	}

	@Override
	public void onResponse(byte[] data) {

		try {
			if (data != null) {
				String rspData = EncodingUtils.getString(data, "utf-8");
				owner.handleResponse(rspData);
			} else {
				Logger.error("Ad_Android_SDK", "Invalid response data!");
				owner.resultNotifier.sendResult(1, new AdError(71003));
			}

		} catch (AdError adError) {
			// An AdError thrown by handleResponse keeps its own code instead of being replaced by
			// the generic code used below.
			owner.resultNotifier.sendResult(
					1, adError);
			return;
		} catch (Exception ex) {
			AdError adError = new AdError(
					71003);
			owner.resultNotifier.sendResult(
					1, adError);
			ex.printStackTrace();
		}
	}

	@Override
	public void onStreamData(byte[] data) {

	}

}
