/*
 * Assembles the launcher screen in code as a vertical column. The banner is added only when
 * ad_enabled is 1, then the share button, then TalkingView, which takes the remaining height.
 * After the content is set it sends the activation request and the update check. The share button
 * draws TalkingView to a PNG on external storage and then signals the view's shareHandler.
 */
package com.privenia.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.privenia.AdWhirl.AdWhirlLayout;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher activity: the chat screen (TalkingView) with the banner, activation and update
 * check on each start.
 */
public class WeChartActivity extends Activity {
	public int adEnabled;
	public int adProvider;
	private TalkingView talkingView;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adEnabled = getResources().getInteger(R.integer.ad_enabled);
		adProvider = getResources().getInteger(R.integer.ad_provider);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		if (adEnabled == 1) {
			// The banner view schedules its first ad rotation as soon as it is constructed.
			root.addView(new AdWhirlLayout(this));
		}
		Button share = new Button(this);
		share.setId(R.id.share_btn);
		share.setText("分享到朋友圈");
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareScreenshot();
			}
		});
		root.addView(share);
		// Network state is read once here, so TalkingView receives the state at start-up and is
		// not told about later changes.
		talkingView = new TalkingView(this, handler, this, isNetworkAvailable());
		// A height of 0 with weight 1 makes TalkingView fill whatever the banner and button leave.
		root.addView(talkingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		setContentView(root);

		new ActivationClient(this, talkingView).sendActivation();
		new UpdateChecker(this, this).checkUpdate();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 聊天界面截图保存为screenshot.png，再分享到朋友圈
	private void shareScreenshot() {
		// The bitmap matches TalkingView's current on-screen size, so the screenshot shows only
		// what has been laid out.
		Bitmap bitmap = Bitmap.createBitmap(talkingView.getWidth(), talkingView.getHeight(), Bitmap.Config.ARGB_8888);
		talkingView.draw(new Canvas(bitmap));
		try {
			FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/screenshot.png");
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Signalled only after the file has been written and closed. On an IOException the
			// error is logged and no share happens.
			talkingView.shareHandler.sendEmptyMessage(0);
		} catch (IOException e) {
			Log.e("WeChartActivity", "screenshot failed", e);
		}
	}
}
