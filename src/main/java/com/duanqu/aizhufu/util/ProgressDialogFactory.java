/*
 * Builds an indeterminate, cancelable progress dialog with the given message; the caller shows it.
 */
package com.duanqu.aizhufu.util;

import android.app.ProgressDialog;
import android.content.Context;

public final class ProgressDialogFactory {
	
	public static ProgressDialog createProgressDialog(String message, Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
	}
}
