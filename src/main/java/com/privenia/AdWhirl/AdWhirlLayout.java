package com.privenia.AdWhirl;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privenia.AdWhirl.adapters.AdWhirlAdapter;
import com.privenia.AdWhirl.obj.Ration;
import com.privenia.activity.R;

import java.lang.ref.WeakReference;

/**
 * The banner area: hands each ration of the rotation to its adapter, rolls over to the next one
 * when a network has no ad, and moves on to the next network after the rotation delay.
 */
public class AdWhirlLayout extends RelativeLayout {
	public final WeakReference<Activity> activityReference;
	public final Handler handler = new Handler();
	public final AdWhirlManager adWhirlManager;
	public ViewGroup container;
	private AdWhirlAdapter activeAdapter;
	private AdWhirlAdapter nextAdapter;
	private final long rotateDelay;

	private final Runnable rotateRunnable = new Runnable() {
		public void run() {
			handleRation(adWhirlManager.getRation());
		}
	};

	public AdWhirlLayout(Activity activity) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
		adWhirlManager = new AdWhirlManager(activity.getResources().getStringArray(R.array.ad_networks));
		rotateDelay = activity.getResources().getInteger(R.integer.ad_rotate_seconds) * 1000L;
		handler.post(rotateRunnable);
	}

	private void handleRation(Ration ration) {
		if (ration == null) {
			return;
		}
		nextAdapter = AdWhirlAdapter.getAdapter(this, ration);
		if (nextAdapter == null) {
			rollover();
		} else {
			nextAdapter.handle();
		}
	}

	// The current network has no ad: try the next one, or wait for the next rotation.
	public void rollover() {
		Ration ration = adWhirlManager.getRollover();
		if (ration == null) {
			rotateThreadedDelayed();
		} else {
			handleRation(ration);
		}
	}

	public void rotateThreadedDelayed() {
		handler.removeCallbacks(rotateRunnable);
		handler.postDelayed(rotateRunnable, rotateDelay);
	}

	private void pushSubView(View view) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) != view) {
				removeViewAt(i);
			}
		}
		if (activeAdapter != null && activeAdapter != nextAdapter) {
			activeAdapter.willDestroy();
		}
		activeAdapter = nextAdapter;
	}

	public static class ViewAdRunnable implements Runnable {
		private final AdWhirlLayout layout;
		private final View view;

		public ViewAdRunnable(AdWhirlLayout layout, View view) {
			this.layout = layout;
			this.view = view;
		}

		public void run() {
			layout.pushSubView(view);
		}
	}
}
