/*
 * Handles callbacks from the XG push service. It logs the outcome of tag, register and unregister
 * calls, saves the content and target page of clicked notifications in the robot_talk preferences,
 * and stores every shown notification through NotificationStore. After a successful registration
 * it posts the device's push token to the server on a background thread. Click payloads that carry
 * both an eventid and an eventlabel are also reported as Baidu statistics events. Text messages
 * are only parsed and logged.
 */
package com.privenia.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.privenia.activity.DeviceInfo;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class XGPushReceiver extends XGPushBaseReceiver {
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败，错误码" + errorCode;
		}
		Log.d("TPushReceiver", text);
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Only a click (type 0) saves the content, under PUSH_MSG. A clear, or any other action
		// type, only sets the log text.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "通知被点击 :" + message;
			String openMessage = message.getContent();
			SharedPreferences sharedPre = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();
			editor.putString("PUSH_MSG", openMessage);
			editor.commit();

		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "通知被清除 :" + message;
		}
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		Log.i("TPushReceiver", customContent + "");
		// Custom content is parsed as JSON. A non-null page value is saved as PUSH_PAGE and also
		// sets bottlelist_is_changed to true. A parse error is printed, and the callback still
		// ends with its log line.
		if (customContent != null && customContent.length() != 0) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(customContent);
				if (!obj.isNull("page")) {
					String value = obj.getString("page");
					SharedPreferences sharedPre = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPre.edit();
					editor.putString("PUSH_PAGE", value);
					editor.putBoolean("bottlelist_is_changed", true);
					editor.commit();
				}

				// A statistics event is sent only when both keys are present.
				if (obj.has("eventid") && obj.has("eventlabel")) {

					StatService.onEvent(context, obj.getString("eventid"), obj.getString("eventlabel"));

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("TPushReceiver", text);
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		text = "通知被展示," + "title:" + message.getTitle() + ",content:" + message.getContent() + ",custom_content:" + message.getCustomContent();
		Log.d("TPushReceiver", text);

		// 获取通知内容
		Notification n = new Notification();
		n.setMsgId(message.getMsgId());
		n.setTitle(message.getTitle());
		n.setContent(message.getContent());
		n.setActivity(message.getActivity());

		// Stamps the row with the moment the notification was shown, in the device's default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(Calendar.getInstance().getTime());
		n.setUpdateTime(date);

		// 存储通知内容
		NotificationStore store = NotificationStore.getInstance(context);
		store.saveNotification(n);
	}

	@Override
	public void onRegisterResult(final Context context, int errorCode, XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = message + "注册成功";
			SharedPreferences sharedPre = context.getSharedPreferences("robot_talk", Context.MODE_PRIVATE);
			// token and version are captured as finals for the runnable, while the device id is
			// read inside the thread.
			final String token = message.getToken();
			final String version = DeviceInfo.getVersionName(context);
			// The blocking HTTP post runs on a new thread so that this callback returns at once.
			Runnable myRunnable = new Runnable() {
				public void run() {
					HttpPost request = new HttpPost("http://www.chatrobot.example/api.php?cmd=updateUserPushInfo");
					DefaultHttpClient client = new DefaultHttpClient();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String openid = DeviceInfo.getDeviceId(context);
					params.add(new BasicNameValuePair("openid", openid));
					params.add(new BasicNameValuePair("pushid", token));
					params.add(new BasicNameValuePair("version", version));
					params.add(new BasicNameValuePair("channelid", "3001"));

					try {
						request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						HttpResponse response = client.execute(request);
						// Both outcomes are only logged: the body on status 200 and the status
						// code otherwise. Failures are not retried.
						if (response.getStatusLine().getStatusCode() == 200) {
							String strResult = EntityUtils.toString(response.getEntity());
							Log.e("XGPushMessageReceiver", strResult);
						} else {
							Log.e("XGPushMessageReceiver", response.getStatusLine().getStatusCode() + "");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(myRunnable).start();

		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		Log.d("TPushReceiver", text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败，错误码" + errorCode;
		}
		Log.d("TPushReceiver", text);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// Only the key field of the custom JSON is read and logged. Nothing from a text message is
		// stored.
		String text = "收到消息:" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d("TPushReceiver", "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("TPushReceiver", text);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		Log.d("TPushReceiver", text);
	}

}
