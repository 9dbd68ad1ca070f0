/*
 * Static helpers that act on a text: put it on the clipboard with a confirmation toast, offer it
 * to any app through a chooser, or open the messaging app with the text filled in. Each takes a
 * Context, and shareText and forwardText start activities from it.
 */
package com.duanqu.aizhufu.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.duanqu.aizhufu.R;

/**
 * Hands a blessing's text to the clipboard or to other apps.
 */
public final class ShareUtil {

	public static void copyText(Context context, String text) {
		// Uses the android.content ClipboardManager and its setText(CharSequence), which replaces
		// the current clip.
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		Toast.makeText(context, context.getString(R.string.clip), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Offers the text to any app that takes plain text.
	 */
	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// A null title leaves the chooser with its default title.
		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Forwards the text through the messaging app.
	 */
	public static void forwardText(Context context, String text) {
		// "smsto:" with no number leaves the recipient empty for the user to fill in. The text
		// goes in the "sms_body" extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}
}
