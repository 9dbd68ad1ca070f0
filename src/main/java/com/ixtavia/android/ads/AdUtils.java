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

	private static boolean testMode = false;

	/**
	 * The publisher key from the manifest's meta-data IXTAVIA_APP_KEY, or null. The meta-data
	 * IXTAVIA_TEST_MODE set to true sends the requests to the test end point.
	 */
	static String getApplicationId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			if (data == null) {
				return null;
			}
			testMode = data.getBoolean("IXTAVIA_TEST_MODE", false);
			return data.getString("IXTAVIA_APP_KEY");
		} catch (Exception e) {
			return null;
		}
	}

	static boolean isTestMode() {
		return testMode;
	}

	/**
	 * The phone's device id, or null without the permission or a telephony service.
	 */
	static String getDeviceId(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}
}
