/*
 * Writes Notification objects as rows of the notification table through one NotificationDbHelper.
 * getInstance returns a process-wide instance built from the first Context passed to it.
 */
package com.privenia.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NotificationStore {
	private static NotificationStore instance = null;
	private NotificationDbHelper dbHelper;

	public NotificationStore(Context context) {
		dbHelper = new NotificationDbHelper(context);
	}

	/**
	 * Synchronized so that two threads racing on the first call still share one instance. Contexts
	 * passed on later calls are ignored.
	 */
	public static synchronized NotificationStore getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationStore(context);
		}
		return instance;
	}

	public void saveNotification(Notification notification) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("msg_id", notification.getMsgId());
		cv.put("title", notification.getTitle());
		cv.put("content", notification.getContent());
		cv.put("activity", notification.getActivity());
		cv.put("url", notification.getUrl());
		cv.put("update_time", notification.getUpdateTime());
		// insert returns -1 on failure instead of throwing, and that result is not checked here.
		db.insert("notification",null ,cv);
	}

}
