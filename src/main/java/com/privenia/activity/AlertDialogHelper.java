/*
 * Builds a one-button message dialog with no title bar from the alert_dialog layout. Callers set
 * the message, sub message, optional icon and button on AlertDialogBuilder, then call create(),
 * which inflates the layout, fills its views and wires the button to the given listener.
 */
package com.privenia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A message dialog in LevelDialog's style: message, sub message, optional icon and one button.
 */
public class AlertDialogHelper extends Dialog {
	public AlertDialogHelper(Context context, int theme) {
		super(context, theme);
	}

	public static class AlertDialogBuilder {
		private Context context;
		private String message;
		private String subMessage;
		private int icon = 0;
		private String buttonText;
		private DialogInterface.OnClickListener buttonListener;

		public AlertDialogBuilder(Context context) {
			this.context = context;
		}

		public AlertDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public AlertDialogBuilder setSubMessage(String subMessage) {
			this.subMessage = subMessage;
			return this;
		}

		public AlertDialogBuilder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public AlertDialogBuilder setButton(String text, DialogInterface.OnClickListener listener) {
			this.buttonText = text;
			this.buttonListener = listener;
			return this;
		}

		/**
		 * The window feature must be requested before setContentView, which runs last here;
		 * Android rejects a feature request once content has been added.
		 */
		public AlertDialogHelper create() {
			final AlertDialogHelper dialog = new AlertDialogHelper(context, R.style.Theme_dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
			((TextView) layout.findViewById(R.id.alert_message)).setText(message);
			((TextView) layout.findViewById(R.id.alert_sub_message)).setText(subMessage);
			ImageView iconView = (ImageView) layout.findViewById(R.id.alert_icon);
			// An icon of 0 means no icon. The image view is then set to GONE, so it takes no space
			// and the text moves up.
			if (icon != 0) {
				iconView.setImageResource(icon);
			} else {
				iconView.setVisibility(View.GONE);
			}
			Button button = (Button) layout.findViewById(R.id.alert_button);
			button.setText(buttonText);
			// The button calls the builder's listener with this dialog and BUTTON_POSITIVE but
			// never dismisses the dialog, so the listener has to close it itself. With no listener
			// set, a click does nothing and the dialog stays open.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buttonListener != null) {
						buttonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
