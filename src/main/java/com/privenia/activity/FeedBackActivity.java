/*
 * Sends the user's feedback text to the server as a form POST on a background thread. The result
 * comes back as a message to a Handler that runs on the main thread, which shows a toast and
 * clears the input on success. Empty or blank input is rejected before any request is made.
 */
package com.privenia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the user's feedback with the device id to the robot server.
 */
public class FeedBackActivity extends Activity {
	private EditText feedbackText;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views. what 1 means sent; any other value means failure.
	 */
	final Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(FeedBackActivity.this, "反馈已发送，谢谢！", Toast.LENGTH_SHORT).show();
				feedbackText.setText("");
			} else {
				Toast.makeText(FeedBackActivity.this, "发送失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		feedbackText = (EditText) findViewById(R.id.feedback_text);
		findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = feedbackText.getText().toString().trim();
				// Text is trimmed first, so input of only spaces counts as empty.
				if (text.length() == 0) {
					Toast.makeText(FeedBackActivity.this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				send(text);
			}
		});
	}

	private void send(final String text) {
		// The device id is read here on the calling thread, before the worker thread starts, and
		// the worker only captures the value.
		final String openid = DeviceInfo.getDeviceId(this);
		new Thread(new Runnable() {
			public void run() {
				HttpPost request = new HttpPost("http://www.robotserver.example/api.php?cmd=feedback");
				DefaultHttpClient client = new DefaultHttpClient();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("content", text));
				params.add(new BasicNameValuePair("channelid", "3001"));
				int ok = 0;
				try {
					// The form is URL-encoded as UTF-8, so Chinese feedback text reaches the
					// server intact.
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse response = client.execute(request);
					// Only status 200 counts as sent. Any other status, and any exception below,
					// leaves ok at 0.
					ok = response.getStatusLine().getStatusCode() == 200 ? 1 : 0;
				} catch (Exception e) {
					Log.e("FeedBackActivity", "feedback failed", e);
				} finally {
					// The client's connections are shut down on both success and failure.
					client.getConnectionManager().shutdown();
				}
				// Sent after the finally block, so exactly one result message arrives for each
				// send.
				resultHandler.sendEmptyMessage(ok);
			}
		}).start();
	}
}
