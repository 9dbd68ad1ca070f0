/*
 * Downloads an APK from the URL in the start intent, shows its progress in a status bar
 * notification, then opens the package installer on the saved file and stops itself. onStart
 * chooses where to save: the aizhufu folder on the SD card when one is mounted, otherwise the
 * app's files directory. Any old file with the same name is deleted first. The listener callbacks
 * drive updateNotification, and onSuccess looks for the file with the same SD-card test that
 * onStart used. Both onSuccess and onFailure reset the RecommendDao download flag for the entry
 * named by the title text before stopping the service.
 */
package com.duanqu.aizhufu;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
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

import com.duanqu.aizhufu.dao.RecommendDao;
import com.duanqu.aizhufu.util.DownloadListener;
import com.duanqu.aizhufu.util.DownloadTask;
import com.duanqu.aizhufu.util.FileDataSink;
import com.duanqu.aizhufu.util.FileSink;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.StorageUtil;

import java.io.File;

/**
 * 下载应用程序Service
 */
public class DownloadAppService extends Service{

	/**
	 * A string resource id serves as the notification id; every notify and cancel uses it, so
	 * progress updates replace a single entry and cancel removes that same entry.
	 */
	private int notifyId = R.string.app_upgrade_notify_id;
	private static int maxRetries = 3;
	/**
	 * Counts extra execute attempts made in the catch in onStart; it is never reset, so the limit
	 * of maxRetries applies to the whole life of the service.
	 */
	private int retryCount = 0;
	private NotificationManager notificationManager;
	private DownloadTask downloader;
	//APK name
	private String apkName;
	//应用标题
	private int titleResId;
	private boolean downloading = false; 
	
	@Override
	public void onCreate() {
		// 取NotificationManager
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//创建下载器
		downloader = new DownloadTask();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// While this flag is set, later start requests are ignored and no new download is set up.
		if (downloading) {
			return;
		}
		//没联网
		if (!NetworkUtil.isNetworkConnected(this)) {
			// A duration of 0 equals Toast.LENGTH_SHORT; no download starts and the service keeps
			// running.
			Toast.makeText(this, getString(R.string.net_msg_nonet), 0).show();
		}else {
			//推荐应用的下载地址
			String downUrl = intent.getStringExtra("recommendappurl");
			//应用标题
			titleResId = intent.getIntExtra("RECOMMEND_TITLE",0);
			int startIndex = downUrl.lastIndexOf("/");
			apkName = downUrl.substring(startIndex + 1);
			DownloadListener listener = this.listener;
			//sd卡为可用状态
			if (StorageUtil.isSdCardMounted()) {
				File file = new File(StorageUtil.rootDir + "/aizhufu/"+ apkName);
				if (file.exists()) {
					file.delete();
				}
				// url后加时间参数
				downloader.setup(this, this.listener, new FileSink("aizhufu", apkName),downUrl + "?time=" + System.currentTimeMillis());
			}else {
				// Without an SD card the APK goes through FileDataSink into getFilesDir(), and
				// onSuccess repeats the isSdCardMounted test to look in the matching place.
				File file = new File(getFilesDir() + "/" + apkName);
				if (file.exists()) {
					file.delete();
				}
				//向data目录写下载的apk
				downloader.setup(this, listener, new FileDataSink(this,apkName),downUrl + "?time=" + System.currentTimeMillis());
			}
			//执行下载
			try {
				downloader.execute();
			} catch (Exception e) {
				// Only exceptions thrown by execute itself arrive here; after a 500 ms pause it
				// calls execute once more, while retryCount stays below maxRetries.
				if (retryCount < maxRetries) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					downloader.execute();
					retryCount ++;
				}
				e.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The returned binder passes every transaction to the default Binder handling, so a bound
		// client gets no custom calls.
		return binder;
	}
	
	private final IBinder binder = new Binder() {

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * 根据下载状态更新状态栏通知
	 */
	private void updateNotification(int icon, long readSize, long length) {
		// 运行接收状态更新组件
		Intent intent = new Intent(this,UpgradeReceiver.class);
		//当前读到的数据量
		intent.putExtra("readsize", readSize);
		//总长度
		intent.putExtra("length", length);
		//apk名字
		intent.putExtra("apkname", apkName);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap always broadcasts the latest readsize, length and apkname to
		// UpgradeReceiver.
		PendingIntent contentIntent = PendingIntent.getBroadcast(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//下载开始
		if (icon == R.drawable.upgrade_begin) {
			Notification notification = new Notification( icon, getText(titleResId), System.currentTimeMillis());
			notification.setLatestEventInfo(this, getText(titleResId), getText(titleResId) + getString(R.string.recommend_start_to_download), contentIntent);
			notificationManager.notify(notifyId, notification);
		}
		//下载成功
		else if (icon == R.drawable.upgrade_finish) {
			//取消notification
			notificationManager.cancel(notifyId);
		}
		//下载中
		else if (icon == R.drawable.upgrade_loading) {
			//准备当前下载进度
			CharSequence contentTitle = getText(titleResId);
			/*当前下载进度*/
			String nowProgress = String.valueOf(readSize * 100 / length) + "%";	
			// The progress notification uses a custom RemoteViews layout instead of
			// setLatestEventInfo; the percentage is readSize*100/length, e.g. 512000 of 2048000
			// gives "25%".
			Notification notification = new Notification();
			
			//点击下载条发送广播给UpgradeReceiver
			notification.contentIntent = contentIntent;
			//下载进度对应状态栏图片
			notification.icon = icon;
			//准备创建更新view
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar_upgrade);
			//设置下载图片
			contentView.setImageViewResource(R.id.upgrade_icon, R.drawable.upgrade_loading_inside);
			//设置需要更新的应用名称
			contentView.setTextViewText(R.id.upgrade_title, contentTitle);
			//设置需要更新的下载进度
			contentView.setTextViewText(R.id.upgrade_progressdesc, nowProgress);
			/*设置更新进度条信息*/
			contentView.setProgressBar(R.id.upgrade_progress, (int)length, (int)readSize, false);
			notification.contentView = contentView;
			//更新notification
			notificationManager.notify(notifyId, notification);
		}
	}
	
	/**
	 * 下载回调接口
	 */
	private final DownloadListener listener = new DownloadListener() {

		@Override
		public void onStart() {
			Log.e("begin", "begin");
			// The sizes 0, 0 are ignored because the begin branch never divides by length.
			updateNotification(R.drawable.upgrade_begin, 0, 0);
		}

		@Override
		public void onProgress(Object result, long current, long total) {
			updateNotification(R.drawable.upgrade_loading, current, total);
		}

		@Override
		public void onFailure(Object result) {
			//取消notification
			notificationManager.cancel(notifyId);
			//设置正在下载标志位
			RecommendDao recommendDao = new RecommendDao(DownloadAppService.this);
			// Success and failure both set this title's flag to 0, so either outcome clears it.
			recommendDao.setDownloadFlag(getText(titleResId).toString(), 0);
			recommendDao.close();
			DownloadAppService.this.stopSelf();
		}

		@Override
		public void onSuccess(Object result) {
			// The finish icon only cancels the notification; the sizes 1, 1 are not read.
			updateNotification(R.drawable.upgrade_finish, 1, 1);
			String filePath = null;
			if (StorageUtil.isSdCardMounted()) {
				// This path comes from Environment.getExternalStorageDirectory, while onStart
				// saved under StorageUtil.rootDir; the file is found only if both name the same
				// directory.
				filePath = Environment.getExternalStorageDirectory().getPath() + "/aizhufu/" + apkName;
			}else {
				filePath = getFilesDir() + "/" + apkName;
				System.out.printf("!!!!!!!service" + filePath);
			}
			File file = new File(filePath);
			if(!file.exists()) {
				try {
					// The dialog is built on the Service context, and any exception from showing
					// it is caught and printed.
					new AlertDialog.Builder(DownloadAppService.this)
									.setIcon(R.drawable.danqootip)
									.setTitle(R.string.install_fail_title)
									.setMessage(R.string.install_fail_content)
									.setPositiveButton(R.string.sure,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}else {
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context;
				// the data is a file Uri with the APK MIME type, so the package installer handles
				// it.
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
				startActivity(installIntent);
			}
			//设置正在下载标志位
			RecommendDao recommendDao = new RecommendDao(DownloadAppService.this);
			recommendDao.setDownloadFlag(getText(titleResId).toString(), 0);
			recommendDao.close();
			DownloadAppService.this.stopSelf();
		}
	};
}
