/*
 * Sends a stored timed SMS to each of its numbers through SmsManager, first recording each message
 * in the system's sent-SMS provider. The provider's row id links the send-status broadcast back to
 * that message.
 */
package com.duanqu.aizhufu.util;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import com.duanqu.aizhufu.dao.SettingDao;
import com.duanqu.aizhufu.data.TimerSmsInfo;

import java.util.ArrayList;

public final class TimerSmsSender {

	private Context context;

	public TimerSmsSender(Context context) {
		this.context = context;
	}

	public final void sendTimerSms(TimerSmsInfo record) {
		if (record.numberList != null) {
			// 逐条发送短信给号码列表中的每一条号码
			String[] subNumberList = record.numberList.split(";");
			for (String subNumbers : subNumberList) {
				String[] subNumber = subNumbers.split(",");
				if (subNumber != null && subNumber.length > 0) {
					for (String mobile : subNumber) {
						Log.e("subNumber", mobile);
						Log.e("record.message", record.message);
						// A new SettingDao for each number re-reads the signature switch every
						// time. A switch value of 0 sends the text without the "--" signature
						// suffix.
						SettingDao dao = new SettingDao(context);
						if (dao.getSignedOpen() == 0) {
							sendSms(mobile, "^o^" + record.message);
						} else {
							sendSms(mobile, "^o^" + record.message + "--" + dao.getSignedContent());
						}
						dao.close();
					}
				}
			}
		}
	}

	public final void sendSms(String mobile, String message) {
		if (mobile != null && message != null) {
			// 插入短信到系统数据库
			int messageId = 0;
			ContentValues values = new ContentValues();
			values.put("address", mobile);
			values.put("type", 4);
			values.put("body", message);
			Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			messageId = (int) ContentUris.parseId(uri);

			Intent intent = new Intent("com.duanqu.aizhufu.application.messagestatusreceive");
			intent.putExtra("smsId", messageId);
			// The row id is also the request code, so each message keeps its own PendingIntent and
			// smsId.
			PendingIntent piSent = PendingIntent.getBroadcast(context.getApplicationContext(), messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// 发送短信
			SmsManager manager = SmsManager.getDefault();
			// Every part of a long message reports through the same PendingIntent, so the receiver
			// sees one smsId for all of them.
			ArrayList<String> divideContents = manager.divideMessage(message);
			ArrayList<PendingIntent> piSentList = new ArrayList<PendingIntent>();

			for (int i = 0; i < divideContents.size(); i++) {
				piSentList.add(piSent);
			}
			manager.sendMultipartTextMessage(mobile, null, divideContents, piSentList, null);
			try {
				// Pauses the calling thread for two seconds after each message, so three numbers
				// take at least six seconds.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
