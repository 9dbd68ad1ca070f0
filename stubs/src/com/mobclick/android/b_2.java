package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's lifecycle hooks (pause, resume, create), recording nothing.
 */
public class b_2 {
	public static void a(Context context) {
	}

	public static void b(Context context) {
	}

	public static void c(Context context) {
	}
}
