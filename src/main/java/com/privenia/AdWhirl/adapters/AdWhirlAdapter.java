/*
 * Picks the adapter that serves one ration's network and defines what each adapter must do.
 * getAdapter maps the network name to a concrete adapter; the layout then calls handle() to
 * request a banner, and calls willDestroy() on the old adapter once another adapter's banner
 * replaces it.
 */
package com.privenia.AdWhirl.adapters;

import android.util.Log;

import com.privenia.AdWhirl.AdWhirlLayout;
import com.privenia.AdWhirl.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * Base of the network adapters: handle() requests a banner and reports back to the layout.
 */
public abstract class AdWhirlAdapter {
	/**
	 * Held weakly, so a pending adapter does not keep the banner layout from being collected.
	 */
	protected final WeakReference<AdWhirlLayout> adWhirlLayoutReference;
	protected Ration ration;

	public AdWhirlAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		this.adWhirlLayoutReference = new WeakReference<AdWhirlLayout>(adWhirlLayout);
		this.ration = ration;
	}

	/**
	 * Matches the network name exactly, case included. For a name with no adapter it logs a
	 * warning and returns null, which AdWhirlLayout.handleRation treats as a failed network and
	 * rolls over to the next ration.
	 */
	public static AdWhirlAdapter getAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		if (Ration.BAIDU.equals(ration.network)) {
			return new BaiduMobadsAdapter(adWhirlLayout, ration);
		} else if (Ration.GDT.equals(ration.network)) {
			return new GDTAdapter(adWhirlLayout, ration);
		} else if (Ration.IFLY.equals(ration.network)) {
			return new IFLYAdapter(adWhirlLayout, ration);
		}
		Log.w("AdWhirl SDK", "no adapter for " + ration.network);
		return null;
	}

	public abstract void handle();

	// Called when this adapter's banner is replaced.
	public void willDestroy() {
		Log.d("AdWhirl SDK", "willDestroy " + ration.network);
	}
}
