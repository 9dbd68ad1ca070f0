/*
 * Downloads an upgrade APK once per service instance, shows its progress in a status-bar
 * notification and launches the installer when done. onStart derives apkName from the URL, deletes
 * any old copy and starts downloadTask with a sink on external storage or in the private files
 * directory. downloadTask then drives downloadListener, whose callbacks call updateNotification
 * and, on success or failure, clear the upgrading flag in UpgradeDao and stop the service. apkName
 * and notifyId are shared with the PendingIntent that UpgradeReceiver handles when a notification
 * is tapped.
 */
package com.duanqu.aizhufu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.duanqu.aizhufu.dao.PromptDao;
import com.duanqu.aizhufu.dao.UpgradeDao;
import com.duanqu.aizhufu.util.DownloadListener;
import com.duanqu.aizhufu.util.DownloadTask;
import com.duanqu.aizhufu.util.FileDataSink;
import com.duanqu.aizhufu.util.FileSink;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.StorageUtil;

import java.io.File;

public class UpgradeService extends Service {
	
	private int notifyId = R.string.app_upgrade_notify_id;
	private int progress = 0;
	private NotificationManager notificationManager;
	private static int maxRetries = 3;
	private boolean downloading = false;
	private DownloadTask downloadTask;
	private String apkName;

	private final IBinder binder = new Binder() {
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * Callbacks come from downloadTask, and the icon each one passes to updateNotification picks
	 * the notification branch. Both terminal callbacks set the upgrading flag to 0 before stopSelf
	 * ends this instance.
	 */
	private final DownloadListener downloadListener = new DownloadListener() {
		public final void onStart() {
			updateNotification(R.drawable.upgrade_begin, 0L, 0L);
		}

		public final void onSuccess(Object data) {
			Log.e("finish", "***************finish");
			// 清除升级中标记
			UpgradeDao upgradeDao = new UpgradeDao(UpgradeService.this);
			upgradeDao.setUpgrading(0);
			upgradeDao.close();
			// 下载完成，取消通知
			updateNotification(R.drawable.upgrade_finish, 1L, 1L);
			// 安装APK
			installApk();
			UpgradeService.this.stopSelf();
		}

		public final void onFailure(Object data) {
			Log.e("upgrade_cancel*************", "failed");
			UpgradeService.this.notificationManager.cancel(notifyId);
			UpgradeDao upgradeDao = new UpgradeDao(UpgradeService.this);
			upgradeDao.setUpgrading(0);
			upgradeDao.close();
			UpgradeService.this.stopSelf();
		}

		public final void onProgress(Object data, long currentSize, long totalSize) {
			updateNotification(R.drawable.upgrade_loading, currentSize, totalSize);
		}
	};

	// 按图标区分：开始、完成、下载中三种通知状态
	private void updateNotification(int icon, long readSize, long length) {
		Intent intent = new Intent(this, UpgradeReceiver.class);
		intent.putExtra("readsize", readSize);
		intent.putExtra("length", length);
		intent.putExtra("apkname", apkName);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras on each call, so a tap always delivers the latest readsize and length.
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (icon == R.drawable.upgrade_begin) {
			Notification notification = new Notification(icon, this.getText(R.string.notify_upgrade_begin),
					System.currentTimeMillis());
			notification.setLatestEventInfo(this, this.getText(R.string.notify_upgrade_title),
					this.getText(R.string.notify_upgrade_content1), contentIntent);
			this.notificationManager.notify(notifyId, notification);
		} else if (icon == R.drawable.upgrade_finish) {
			Log.e("upgrade_cancel*************", "finished");
			this.notificationManager.cancel(notifyId);
		} else if (icon == R.drawable.upgrade_loading) {
			Notification notification = new Notification();
			notification.contentIntent = contentIntent;
			notification.icon = R.drawable.upgrade_loading;
			// length must be non-zero here. For 512000 of 1024000 bytes this gives "50%", and the
			// int casts below hold sizes up to Integer.MAX_VALUE.
			String progressDesc = String.valueOf(100L * readSize / length) + "%";
			RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.status_bar_upgrade);
			contentView.setImageViewResource(R.id.upgrade_icon, R.drawable.upgrade_loading_inside);
			contentView.setTextViewText(R.id.upgrade_title, this.getText(R.string.notify_upgrade_title));
			contentView.setTextViewText(R.id.upgrade_progressdesc, progressDesc);
			contentView.setProgressBar(R.id.upgrade_progress, (int) length, (int) readSize, false);
			notification.contentView = contentView;
			this.notificationManager.notify(notifyId, notification);
		}
	}

	private void installApk() {
		Log.e("installAPK", "installAPK~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		String apkfilename;
		if (StorageUtil.isSdCardMounted()) {
			apkfilename = Environment.getExternalStorageDirectory().getPath() + "/aizhufu/" + apkName;
		} else {
			apkfilename = this.getFilesDir() + "/" + apkName;
			System.out.printf("!!!!!!!service"+apkfilename);
		}
		File file = new File(apkfilename);
		if (!file.exists()) {
			Log.e("no file", "no file~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		} else {
			// The prompt flag goes from 0 to 1 only when a network is connected. The installer
			// opens either way.
			if (NetworkUtil.isNetworkConnected(this)) {
				PromptDao promptDao = new PromptDao(this);
				if (promptDao.getPromptUpdate() == 0) {
					promptDao.setPromptUpdate(1);
				}
				promptDao.close();
			}
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is required because a Service context has no activity task to
			// start into.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			this.startActivity(newIntent);
		}
	}

	public void onCreate() {
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		downloadTask = new DownloadTask();
	}

	public void onStart(Intent intent, int startId) {
		// Once downloading is set, every later onStart on this instance does nothing. A new
		// instance created after stopSelf starts from false again.
		if (downloading == false) {
			if (!NetworkUtil.isNetworkConnected(this)) {
				Toast.makeText(this, getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
			} else {
				String upgradeurl = intent.getStringExtra("upgradeurl");
				// For a URL ending in "/x.apk", apkName becomes "x.apk". A URL with no slash gives
				// lastIndexOf -1, so the whole string is used.
				this.apkName = upgradeurl.substring(upgradeurl.lastIndexOf("/") + 1);
				if (StorageUtil.isSdCardMounted()) {
					File apkfile = new File(StorageUtil.rootDir + "/aizhufu/" + apkName);
					// An old file with the same name is removed before the download writes a new
					// one.
					if (apkfile.exists()) {
						apkfile.delete();
					}
					// The appended time query makes each request URL differ.
					downloadTask.setup(this, downloadListener, new FileSink("aizhufu", apkName), upgradeurl + "?time=" + System.currentTimeMillis());
				} else {
					File apkfile = new File(UpgradeService.this.getFilesDir() + "/" + apkName);
					if (apkfile.exists()) {
						apkfile.delete();
					}
					downloadTask.setup(this, downloadListener, new FileDataSink(this, apkName), upgradeurl + "?time=" + System.currentTimeMillis());
				}
				try {
					// The flag is set before execute so that starts arriving during the download
					// are ignored. An exception from execute is only printed.
					downloading = true;
					downloadTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}
}
