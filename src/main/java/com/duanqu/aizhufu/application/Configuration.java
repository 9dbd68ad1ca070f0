/*
 * Holds process-wide state shared across activities, and helpers to end the app and to read the
 * display size. The volatile flags may be written and read from different threads without locking.
 */
package com.duanqu.aizhufu.application;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 全局状态
 */
public final class Configuration {

	/**
	 * Result of the latest connectivity check.
	 */
	public static volatile boolean isNetworkAvailable = true;

	/**
	 * Database version before an upgrade, 0 when none ran.
	 */
	public static int oldVersion = 0;

	/**
	 * False while a friends or followers list is being loaded.
	 */
	public static volatile boolean isLastLoadWeiboListFinish = true;

	/**
	 * Finishes the whole activity stack, from the tab shell down, and ends the process.
	 */
	public static void exit(Activity activity) {
		// Climbs getParent to the top activity, so an embedded activity also finishes the
		// container around it.
		Activity root = activity;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		root.finish();
		// Ends the process right after finish, stopping every thread of the app.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * {maxW, maxH} in pixels: the size of the display.
	 */
	public static int[] getDestMaxWAndMaxH(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
