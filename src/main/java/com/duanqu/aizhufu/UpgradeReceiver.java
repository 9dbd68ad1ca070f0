/*
 * Handles taps on the upgrade notifications posted by UpgradeService. When the tapped intent
 * reports a finished download, it opens the system package installer on the downloaded APK and
 * removes the notification. Otherwise it shows a download-not-complete toast.
 */
package com.duanqu.aizhufu;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.duanqu.aizhufu.util.StorageUtil;

import java.io.File;

public class UpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		long readsize = intent.getLongExtra("readsize", 0L);
		long length = intent.getLongExtra("length", 0L);
		// Missing extras read as 0, so only a complete report passes. A progress tap at 1024 of
		// 1024 opens the installer, while 512 of 1024 falls through to the toast.
		if (readsize != 0 && length != 0 && readsize == length) {
			String apkname = intent.getStringExtra("apkname");
			String apkfilename;
			File file = null;
			if (StorageUtil.isSdCardMounted()) {
				// This is the same path that UpgradeService.onStart clears before downloading onto
				// the SD card.
				apkfilename = StorageUtil.rootDir + "/aizhufu/" + apkname;
				file = new File(apkfilename);
			} else {
				apkfilename = context.getFilesDir() + "/" + apkname;
				System.out.printf("!!!!!!!receiver"+apkfilename);
				file = new File(apkfilename);
			}
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no activity task
			// to start into.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(newIntent);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id equals UpgradeService's notifyId, so the download notification disappears
			// once the installer opens.
			nm.cancel(R.string.app_upgrade_notify_id);
		} else {
			Toast.makeText(context, R.string.notify_upgrade_nocomplete, Toast.LENGTH_SHORT).show();
		}
	}
}
