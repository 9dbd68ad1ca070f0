/*
 * Reads the values of the host app that ad requests carry: the publisher key from the manifest
 * meta-data, a fixed live-mode flag and the phone's device id. Each lookup catches any exception
 * and returns null, so callers get null instead of an error.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * Settings of the host application that the ad requests carry.
 *
 */
final class AdUtils {

	/**
	 * The publisher key from the manifest's meta-data IXTAVIA_APP_KEY, or null.
	 */
	static String getApplicationId(Context context) {
		try {
			// GET_META_DATA is needed; without it ApplicationInfo.metaData is not filled in.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			// The application declares no meta-data at all.
			if (data == null) {
				return null;
			}
			return data.getString("IXTAVIA_APP_KEY");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The host application runs live, so a request with a key goes to the live end point.
	 */
	static boolean isTestMode() {
		return false;
	}

	/**
	 * The phone's device id, or null without the permission or a telephony service.
	 */
	static String getDeviceId(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Without READ_PHONE_STATE this throws a SecurityException, which the catch below
			// turns into null.
			return manager.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}
}
