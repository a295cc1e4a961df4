/*
 * Opens the gq.db SQLite database through one shared helper and creates its single cache table of
 * url and content text columns.
 */
package com.weldenia.gq.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类，全局只有一个实例。data_cache 表以 url 为键缓存接口返回的内容。
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "gq.db";
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper helper;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 使用 application context，避免持有某个 Activity。
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context.getApplicationContext());
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key constraint, so the same url can be stored more than once.
		db.execSQL("create table if not exists data_cache(url text, content text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table and every cached row, then recreates it empty.
		db.execSQL("drop table if exists data_cache");
		onCreate(db);
	}
}
