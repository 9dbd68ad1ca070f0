package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's MobclickAgent: the calls the app makes, recording nothing.
 */
public class MobclickAgent {
	/**
	 * In the analytics SDK, onResume and onPause time a session and onEvent counts an event for
	 * upload; here every body is empty and the context is ignored.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String event) {
	}
}
