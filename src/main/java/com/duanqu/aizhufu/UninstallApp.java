/*
 * Receives a broadcast and only logs its action; it changes no state and starts nothing.
 */
package com.duanqu.aizhufu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UninstallApp extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("intent", "intent="+intent.getAction());
	}
}
