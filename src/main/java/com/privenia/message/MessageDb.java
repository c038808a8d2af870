/*
 * Stores chat messages in the message table through DbHelper. insertMessage writes a ChatMessage
 * and reads back the row id it was given, the two query methods return open cursors for one row or
 * for a page of rows, and the other methods delete rows or change a row's fail flag. Each call
 * gets its database from the helper, and callers must close the cursors they receive.
 */
package com.privenia.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenia.util.DbHelper;

public class MessageDb {
	private DbHelper dbHelper;

	public MessageDb(Context ctx) {
		dbHelper = new DbHelper(ctx);
	}

	public int insertMessage(ChatMessage chatMessage) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("insert into message(content,type,ref,openid,time,isfail,duration,other) values(?,?,?,?,?,?,?,?)",
				new Object[] { chatMessage.getContent(), chatMessage.getType(), chatMessage.getRef(), chatMessage.getOpenid(),
						chatMessage.getTime(), chatMessage.getIsFail(), chatMessage.getDuration(), chatMessage.getOther() });
		// LAST_INSERT_ROWID is kept per connection, so it reads the id of the insert just made on
		// this same handle.
		Cursor c = db.rawQuery("select LAST_INSERT_ROWID()", null);
		c.moveToFirst();
		int lastId = c.getInt(0);
		c.close();
		return lastId;
	}

	public Cursor queryMessage(Integer id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from message where id=?", new String[] { id.toString() });
		return cursor;

	}

	/**
	 * Pages backward: it returns up to limit rows with an id below the given one, newest first.
	 * Passing the smallest id already shown therefore loads the previous page.
	 */
	public Cursor queryMessages(Integer id, Integer limit) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from message  where id<? ORDER BY id DESC limit ?",
				new String[] { id.toString(), limit.toString() });
		return cursor;
	}

	public void clearAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.delete("message", null, null);
		return;
	}

	public void deleteMessage(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.delete("message", "id=?", new String[] { "" + id });
		return;
	}

	public void updateFailState(int id, int isfail) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isfail", isfail);
		db.update("message", cv, "id=?", new String[] { "" + id });
		return;
	}

}
