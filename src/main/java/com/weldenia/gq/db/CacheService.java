/*
 * Caches downloaded data by URL: text goes in the SQLite table data_cache, and bitmaps go in
 * app-private files as JPEG. One shared instance is built from the first Context it is given and
 * owns the DatabaseHelper. close() closes that helper. Text writes go through cache(), which asks
 * qryCache() whether a row exists and then calls saveCache() or updateCache(). As long as writes
 * use cache(), each URL keeps a single row.
 */
package com.weldenia.gq.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheService {

	private DatabaseHelper databaseHelper;
	private Context context;
	private static CacheService instance;

	public void close() {
		databaseHelper.close();
	}

	private CacheService(Context context) {
		this.context = context;
		databaseHelper = DatabaseHelper.getHelper(context);
	}

	/**
	 * Builds the instance on the first call only; that call's Context is kept and later arguments
	 * are ignored.
	 */
	public static CacheService getInstance(Context context) {
		if (instance == null) {
			instance = new CacheService(context);
		}
		return instance;
	}

	public void imageCache(String url, Bitmap image) {
		FileOutputStream os;
		try {
			// The key is used as the private file name, and MODE_PRIVATE replaces any earlier file
			// under the same key. Any exception is printed and swallowed, so the caller gets no
			// sign that the image was not cached.
			os = context.openFileOutput(url, Context.MODE_PRIVATE);
			// Quality 50 on the 0–100 scale gives smaller files with less detail.
			image.compress(Bitmap.CompressFormat.JPEG, 50, os);
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no file exists for the key or when opening or decoding fails, so callers
	 * must treat null as a cache miss.
	 */
	public Bitmap getImageInCache(String url) {
		Bitmap image = null;
		try {
			File store = context.getFileStreamPath(url);
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;
			bfOptions.inTempStorage = new byte[32 * 1024];
			File file = new File(store.getAbsolutePath());
			FileInputStream fs = null;
			try {
				if (file.exists()) {
					fs = new FileInputStream(file);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				if (fs != null) {
					image = BitmapFactory.decodeFileDescriptor(fs.getFD(),
							null, bfOptions);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * The lookup and the write hold this instance's lock together, so two concurrent cache() calls
	 * for one URL cannot both take the insert branch.
	 */
	public synchronized void cache(String url, String content) {
		if (qryCache(url) == null) {
			saveCache(url, content);
		} else {
			updateCache(url, content);
		}
	}

	private synchronized void saveCache(String url, String content) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.execSQL("insert into data_cache(url,content) values(?,?)",
				new Object[] { url, content });
	}

	private synchronized void updateCache(String url, String content) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.execSQL("update data_cache set content=? where url=?", new Object[] {
				content, url });
	}

	public void deleteCache() {
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		database.delete("data_cache", "", new String[0]);
	}

	/**
	 * Returns the content of the first matching row, or null when none matches; cache() reads null
	 * as "insert". The cursor is closed before returning.
	 */
	public synchronized String qryCache(String url) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select content from data_cache where url=?",
				new String[] { url });
		String content = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			content = cursor.getString(cursor.getColumnIndex("content"));
		}
		cursor.close();
		return content;
	}
}
