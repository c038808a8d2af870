/*
 * Offers three buttons, each opening ImageSelectActivity with an "img" extra that names what is
 * being chosen: "npc", "self", or "" for the chat background. The settings screen closes once the
 * selector starts.
 */
package com.privenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Settings: the robot's avatar, one's own avatar and the chat background, each chosen in
 * ImageSelectActivity.
 */
public class SettingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		bindChoice(R.id.set_npc, "npc");
		bindChoice(R.id.set_self, "self");
		// The empty string is the type that ImageGridAdapter treats as the chat background.
		bindChoice(R.id.set_bg, "");
	}

	private void bindChoice(int buttonId, final String imageType) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, ImageSelectActivity.class);
				intent.putExtra("img", imageType);
				startActivity(intent);
				// Finishing here means returning from the selector does not come back to this
				// screen.
				finish();
			}
		});
	}
}
