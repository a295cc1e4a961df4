/*
 * Loads bitmaps by URL through three tiers. The first is a static map of soft references shared by
 * all instances. The second is files named img_ plus the hex of the URL's hashCode under
 * Contants.OBJECT_URL. The last is a download on a new thread. A download is written to the file
 * tier only when its bytes decode, and its Handler returns the result to the caller's thread and
 * fills the memory tier. loadLoadingDrawable reads and downloads the same way but never touches
 * the memory tier. deleteAllImageFile clears the memory tier and the img_ files.
 */
package com.weldenia.util.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weldenia.util.Contants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片：先查内存缓存，再查 Contants.OBJECT_URL 下的文件缓存，都没有时开线程下载。
 * 回调在调用者所在线程的 Looper 上执行，所以必须在有 Looper 的线程（如主线程）里调用。
 */
public class AsyncImageLoader {

	/** 图片缓存文件名前缀，清除缓存时按此前缀删除，不会碰到 object.txt */
	private static final String FILE_PREFIX = "img_";

	/**
	 * Static, so every loader shares it. Soft references let the collector drop bitmaps under
	 * memory pressure, and a later lookup then falls through to the file tier.
	 */
	private static Map<String, SoftReference<Bitmap>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public AsyncImageLoader() {
	}

	/**
	 * 列表、焦点图等使用的加载：内存缓存 -> 文件缓存 -> 网络下载。
	 */
	public void loadDrawable(final String imageUrl, final ImageCallback callback) {
		if (imageUrl == null) {
			// A null URL gets the callback at once, on the calling thread, with both arguments
			// null.
			callback.imageLoaded(null, null);
			return;
		}
		// 内存缓存
		SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
		// A reference whose bitmap has been collected falls through to the file tier.
		if (softReference != null) {
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				callback.imageLoaded(bitmap, imageUrl);
				return;
			}
		}
		// 文件缓存
		Bitmap fileBitmap = readFile(imageUrl);
		if (fileBitmap != null) {
			imageCache.put(imageUrl, new SoftReference<Bitmap>(fileBitmap));
			callback.imageLoaded(fileBitmap, imageUrl);
			return;
		}
		// 网络下载
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Bitmap bitmap = (Bitmap) msg.obj;
				// A failed download is not cached, so the next call for this URL tries the network
				// again.
				if (bitmap != null) {
					imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				}
				callback.imageLoaded(bitmap, imageUrl);
			}
		};
		new Thread() {
			public void run() {
				Bitmap bitmap = loadImageFromUrl(imageUrl);
				handler.sendMessage(handler.obtainMessage(0, bitmap));
			}
		}.start();
	}

	/**
	 * 启动页封面和广告使用：不走内存缓存，有文件读文件，否则下载。拿不到图片时回调的 bitmap 为 null。
	 */
	public void loadLoadingDrawable(final String imageUrl, final ImageCallback callback) {
		if (imageUrl == null) {
			callback.imageLoaded(null, null);
			return;
		}
		Bitmap fileBitmap = readFile(imageUrl);
		if (fileBitmap != null) {
			callback.imageLoaded(fileBitmap, imageUrl);
			return;
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				callback.imageLoaded((Bitmap) msg.obj, imageUrl);
			}
		};
		new Thread() {
			public void run() {
				Bitmap bitmap = loadImageFromUrl(imageUrl);
				handler.sendMessage(handler.obtainMessage(0, bitmap));
			}
		}.start();
	}

	/**
	 * 删除本类保存的所有图片文件（只删 img_ 开头的文件），同时清空内存缓存。
	 */
	public static void deleteAllImageFile() {
		imageCache.clear();
		File dir = new File(Contants.OBJECT_URL);
		// listFiles returns null when the folder is missing or is not a directory, and then there
		// is nothing to delete.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith(FILE_PREFIX)) {
				files[i].delete();
			}
		}
	}

	// 由 url 得到缓存文件
	private static File getImageFile(String imageUrl) {
		// For example, a URL whose hashCode is -1 maps to img_ffffffff; negative codes give eight
		// hex digits.
		return new File(Contants.OBJECT_URL + FILE_PREFIX
				+ Integer.toHexString(imageUrl.hashCode()));
	}

	// 从文件缓存读取，没有或解码失败时返回 null
	private Bitmap readFile(String imageUrl) {
		File file = getImageFile(imageUrl);
		if (!file.exists()) {
			return null;
		}
		// decodeFile returns null for an unreadable file. The caller then downloads again, and a
		// good download overwrites the file.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * 下载图片，成功时把原始数据写入缓存文件。失败返回 null。
	 */
	private Bitmap loadImageFromUrl(String imageUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns null without reading the body or writing a file.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			byte[] data = bos.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only bytes that decode are saved, so the file tier never holds data that readFile
			// cannot turn into a bitmap.
			if (bitmap != null) {
				saveFile(imageUrl, data);
			}
			return bitmap;
		} catch (Exception e) {
			Log.e("gqTAG", "load image failed: " + imageUrl, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void saveFile(String imageUrl, byte[] data) {
		File dir = new File(Contants.OBJECT_URL);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getImageFile(imageUrl));
			// A failed write is only printed; the caller still gets the decoded bitmap.
			fos.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap mBitmap, String imageUrl);
	}
}
