package com.pridalio.android.analytics.promotion.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The promotion store: downloaded images as blobs by URL with their expiry, and the promotions
 * that the user hid, by key, with the time they were hidden.
 */
public class PromotionSQLHelper extends SQLiteOpenHelper {
	static final String DB_NAME = "promotion.db";
	static final long DAY_MS = 24L * 60 * 60 * 1000;
	static final String INVISIBLE_24HR = "INVISIBLE_24HR";

	public PromotionSQLHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE resource (url TEXT PRIMARY KEY, data BLOB NOT NULL, expire TEXT)");
		db.execSQL("CREATE TABLE visibility (id TEXT PRIMARY KEY, flag TEXT NOT NULL, stored INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized byte[] getResource(String url) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM resource WHERE url = ?", new String[] { url })) {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		}
	}

	/** expire is UTC "yyyy-MM-dd HH:mm:ss"; null keeps the image until it is replaced. */
	public synchronized void setResource(byte[] data, String url, String expire) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("data", data);
		values.put("expire", expire);
		getWritableDatabase().insertWithOnConflict("resource", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Drops the images past their expiry. */
	public synchronized void cleanupExpiredResource() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		getWritableDatabase().delete("resource", "expire IS NOT NULL AND expire < ?", new String[] { format.format(new Date()) });
	}

	public synchronized void addPromotionVisibility(String id, String flag) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("flag", flag);
		values.put("stored", System.currentTimeMillis());
		getWritableDatabase().insertWithOnConflict("visibility", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void deletePromotionVisibility(String id) {
		getWritableDatabase().delete("visibility", "id = ?", new String[] { id });
	}

	/** Hidden for 24 hours from when it was stored, or forever. */
	public synchronized boolean isPromotionVisible(String id) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT flag, stored FROM visibility WHERE id = ?", new String[] { id })) {
			return !cursor.moveToFirst() || isOver(cursor);
		}
	}

	/** The keys of the promotions hidden now. Keys do not hold the adspace, so all are given. */
	public synchronized List<String> getBlockedPromotionList(String adspace) {
		List<String> blocked = new ArrayList<String>();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT flag, stored, id FROM visibility", null)) {
			while (cursor.moveToNext()) {
				if (!isOver(cursor)) {
					blocked.add(cursor.getString(2));
				}
			}
		}
		return blocked;
	}

	static boolean isOver(Cursor flagAndStored) {
		return INVISIBLE_24HR.equals(flagAndStored.getString(0)) && System.currentTimeMillis() - flagAndStored.getLong(1) >= DAY_MS;
	}
}
