/*
 * Downloads an image from an HTTP URL on a background thread, caches it as a PNG under a directory
 * on external storage that mirrors the URL's path, and hands the local file path to a callback.
 * saveImage uses hasImagePath to test the cache; on a miss it decodes the stream from
 * getImageStream and writes it with saveFile. getImagePath builds the same local path and creates
 * its parent directories, and splitUrlPath rejects any ".." segment.
 */
package com.weldenia.util.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageSaveImage {

	/**
	 * Evaluated once, when the class loads.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/gq/";

	public AsyncImageSaveImage() {

	}

	public void saveImage(final String imageUrl, final ImageCallback callback) {

		// A Handler built without a Looper binds to the calling thread's Looper, so saveImage must
		// be called from a Looper thread, and the callback runs on that thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				callback.imageLoaded((String) msg.obj);
			}
		};

		new Thread() {
			public void run() {
				Bitmap mBitmap = null;
				try {
					if (hasImagePath(imageUrl)) {
						mBitmap = readFile(imageUrl);
					} else {
						mBitmap = BitmapFactory.decodeStream(getImageStream(imageUrl));
						saveFile(mBitmap, imageUrl);
					}
					// Only the local file path is delivered. If any step throws, the callback gets
					// null, so the caller goes on without the picture.
					handler.sendMessage(handler.obtainMessage(0, getImagePath(imageUrl)));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0, null));
				}
			};
		}.start();
	}

	public InputStream getImageStream(String path) throws Exception {

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setRequestMethod("GET");

		// Only status 200 counts; any other code returns null, so nothing decodes, saveFile throws
		// and the callback receives null.
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		} else {
			return null;
		}
	}
	
	public boolean hasImagePath(String imagePath) throws MalformedURLException {
		boolean flag = false;
		if (!hasSdcard()) {
			flag = false;
		} else {
			URL url = new URL(imagePath);
			String[] urlSplit = splitUrlPath(url);
			StringBuilder filePathName = new StringBuilder();
			filePathName.append(ALBUM_PATH);
			for (int i = 0; i < urlSplit.length; i++) {
				String splitString = urlSplit[i];
				if (splitString.length() > 0) {
					filePathName.append(splitString);
					if (i != urlSplit.length - 1) {
						filePathName.append("/");
					}
				}
			}
			File dirFile = new File(filePathName.toString());
			flag = dirFile.exists();
		}
		return flag;
	}
	// 从本地读取Bitmap
	private Bitmap readFile(String fileName) throws MalformedURLException {
		Bitmap bm = null;
		// 构建图片的解码参数
		BitmapFactory.Options option = new BitmapFactory.Options();
		bm = BitmapFactory.decodeFile(getImagePath(fileName), option);
		return bm;
	}

	private String getImagePath(String imagePath) throws MalformedURLException {

		URL url = new URL(imagePath);
		String[] urlSplit = splitUrlPath(url);
		StringBuilder filePathName = new StringBuilder();
		filePathName.append(ALBUM_PATH);
		// Stops before the last segment, so only directories are built (ALBUM_PATH + "a/b/"), then
		// created, and the file name is appended afterwards.
		for (int i = 0; i < urlSplit.length - 1; i++) {
			String splitString = urlSplit[i];
			if (splitString.length() > 0) {
				filePathName.append(splitString);
				filePathName.append("/");
			}
		}
		File dirFile = new File(filePathName.toString());
		// Directories are created even when the path is only being looked up, as in readFile and
		// the callback.
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return filePathName.append(urlSplit[urlSplit.length - 1]).toString();
	}

	private static String[] splitUrlPath(URL url) throws MalformedURLException {
		String[] segments = url.getPath().split("/");
		for (String segment : segments) {
			// A ".." segment would move the built path up a directory, so it is refused; the
			// exception reaches saveImage's catch.
			if (segment.equals("..")) {
				throw new MalformedURLException("Invalid image path: " + url);
			}
		}
		return segments;
	}

	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File myCaptureFile = new File(getImagePath(fileName));
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		// PNG is lossless, so compress ignores the quality value 80.
		bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
		bos.flush();
		bos.close();
	}

	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount reports false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(String imagePath);
	}
}
