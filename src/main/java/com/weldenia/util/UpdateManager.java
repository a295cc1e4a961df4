/*
 * Checks the server for a newer build of the current channel, asks the user, downloads the package
 * on a worker thread and hands it to the system installer. The checkUpdateInfo callback compares
 * the server version with Contants.VersionCode and keeps the download URL in apkUrl for
 * downloadApk. Progress and the end state come back through mHandler as DOWN_UPDATE, DOWN_OVER or
 * DOWN_ERROR, so the progress bar and the dialog are touched only on the handler's thread. The
 * download writes gq.apk under savePath, and installApk reads the same path.
 */
package com.weldenia.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.weldenia.gq.R;
import com.weldenia.util.http.ManagerHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 检查更新：服务器版本比 Contants.VersionCode 新时提示下载，下载完成后交给系统安装。
 */
public class UpdateManager {

	/**
	 * Message codes the download thread sends to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	/** 安装包保存位置：SD卡上本应用的文件夹，系统安装程序才能读到 */
	private final String savePath = Environment.getExternalStorageDirectory() + "/gq/";

	private Context mContext;
	private String apkUrl;
	/**
	 * downloadDialog and mProgress are set in showDownloadDialog before the download thread
	 * starts, so the handler finds them set.
	 */
	private Dialog downloadDialog;
	private ProgressBar mProgress;

	/**
	 * 在创建本对象的线程（主线程）上更新进度条和对话框
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// arg1 holds the percentage, 0 to 100, computed by the download loop.
				mProgress.setProgress(msg.arg1);
				break;
			case DOWN_OVER:
				// The dialog is dismissed first, then the installer is launched for the finished
				// file.
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 向服务器查询当前渠道的最新版本，有新版本时弹出提示
	 */
	public void checkUpdateInfo() {
		ManagerHttp managerHttp = new ManagerHttp();
		managerHttp.connectNetwork(mContext, "action=update_android&channel=" + Contants.ChannelCode,
				new ManagerHttp.ManagerHttpCallBack() {

					@Override
					public void getJsonData(Object obj) {
						Map<?, ?> dataMap = (Map<?, ?>) obj;
						// Boolean.TRUE.equals treats a missing key or a non-Boolean value, such as
						// the string "true", as failure, and nothing is shown.
						if (!Boolean.TRUE.equals(dataMap.get("isSuccess"))) {
							return;
						}
						String version = dataMap.get("version").toString();
						// Only a strictly newer server version stores apkUrl and shows the prompt.
						// A missing description shows an empty message.
						if (isNewVersion(version, Contants.VersionCode)) {
							apkUrl = dataMap.get("url").toString();
							Object description = dataMap.get("description");
							showNoticeDialog(description != null ? description.toString() : "");
						}
					}

					@Override
					public void getJsonErrorData(Object obj) {
					}
				});
	}

	/**
	 * 按数字逐段比较版本号，例如 "1.10" 比 "1.9" 新
	 */
	private boolean isNewVersion(String serverVersion, String localVersion) {
		// Splits on literal dots. A segment that is not a plain integer, such as "0b", makes
		// Integer.parseInt throw NumberFormatException.
		String[] server = serverVersion.trim().split("\\.");
		String[] local = localVersion.trim().split("\\.");
		// Runs to the longer length and pads the shorter side with 0. For example, "2.1.1" against
		// "2.1" compares 1 with 0 at index 2 and returns true, while "2.1" against "2.1.0" finds
		// no difference.
		for (int i = 0; i < Math.max(server.length, local.length); i++) {
			int s = i < server.length ? Integer.parseInt(server[i]) : 0;
			int l = i < local.length ? Integer.parseInt(local[i]) : 0;
			if (s != l) {
				return s > l;
			}
		}
		// Equal versions, including those that differ only by trailing zeros, are not new.
		return false;
	}

	private void showNoticeDialog(String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage(description);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		downloadDialog = builder.create();
		downloadDialog.show();
		// The download begins only after the dialog and progress bar exist, so early DOWN_UPDATE
		// messages have a bar to update.
		downloadApk();
	}

	/**
	 * 在线程中下载安装包到 savePath 下的 gq.apk
	 */
	private void downloadApk() {
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// getContentLength returns -1 when the server sends no length; no progress is
					// sent then, only the final message.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File dir = new File(savePath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File apkFile = new File(savePath + "gq.apk");
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					int numread;
					while ((numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						if (length > 0) {
							// The product is taken in long so that count times 100 cannot overflow
							// int on large files. For example, 512000 of 2048000 bytes gives
							// 51200000 / 2048000 = 25.
							mHandler.sendMessage(mHandler.obtainMessage(DOWN_UPDATE,
									(int) (count * 100L / length), 0));
						}
					}
					fos.close();
					is.close();
					// Sent after both streams are closed, so the installer reads a complete file.
					mHandler.sendEmptyMessage(DOWN_OVER);
				} catch (Exception e) {
					Log.e("gqTAG", "download apk failed", e);
					// Any failure, including a timeout from the 10-second limits, only closes the
					// dialog; the prompt is not shown again.
					mHandler.sendEmptyMessage(DOWN_ERROR);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * 交给系统安装下载好的安装包
	 */
	private void installApk() {
		File apkFile = new File(savePath + "gq.apk");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
