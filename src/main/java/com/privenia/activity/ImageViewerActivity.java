package com.privenia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.privenia.util.ImageFileCache;

/**
 * Shows an image reply (extra img_url) full size from the image file cache.
 */
public class ImageViewerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(new ImageFileCache().readBitmap(getIntent().getStringExtra("img_url"), false));
		setContentView(imageView);
	}
}
