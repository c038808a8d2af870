package com.privenia.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the chat screen; reports KEYBOARD_SHOWN when its height shrinks for the soft keyboard.
 */
public class KeyboardLayout extends LinearLayout {
	public static final int KEYBOARD_SHOWN = -3;
	private KeyboardStateListener listener;

	public interface KeyboardStateListener {
		void onKeyboardStateChanged(int state);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The chat screen fills TalkingView, which adds it without layout params.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public void setOnkbdStateListener(KeyboardStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null && oldh > 0 && h < oldh) {
			listener.onKeyboardStateChanged(KEYBOARD_SHOWN);
		}
	}
}
