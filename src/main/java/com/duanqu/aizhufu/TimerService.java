/*
 * Once a minute, while it is registered, the service checks two stores of timed messages and sends
 * the ones that are due. On each tick it reloads today's SMS records into smsList and sends every
 * one whose state is STATE_SEND_TIMER and whose sendtime has passed, deleting its row. It then
 * reloads today's timed weibo records into weiboList, builds one WeiboClient from the stored
 * token, posts each due record, deletes its image file and saves its new state. Both lists are
 * fields reused across ticks, and each sending loop depends on the loading block just before it.
 */
package com.duanqu.aizhufu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import weibo.WeiboClient;

import com.duanqu.aizhufu.dao.TimerBlogDao;
import com.duanqu.aizhufu.dao.TimerSmsDao;
import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.data.TimerInfo;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.TimerWeiboInfo;
import com.duanqu.aizhufu.util.TimerSmsSender;
import com.duanqu.aizhufu.util.WeiboSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerService extends Service {
	
	/**
	 * Cleared and refilled on every tick, so it holds only the latest query's records. It is
	 * created in onCreate, while weiboList is created on the first tick.
	 */
	private ArrayList<TimerSmsInfo> smsList;
	private ArrayList<TimerWeiboInfo> weiboList;
	
	/**
	 * ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code, which
	 * is why onCreate registers this receiver at runtime.
	 */
	private IntentFilter timeTickFilter= new IntentFilter(Intent.ACTION_TIME_TICK);
	
	//定时发送短信
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		public final void onReceive(Context context, Intent intent) {
			Log.e("receiver", "receiver");
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_TIME_TICK)) {
				
				Log.e("receiver_1", "receiver_1");

				// Each braced block declares its own DAO and Calendar, so local names can repeat,
				// and each DAO is closed before the next one opens.
				if (true) {
					TimerSmsDao timerSmsDao = new TimerSmsDao(
							TimerService.this);
					if (smsList != null) {
						smsList.clear();
					} else {
						smsList = new ArrayList<TimerSmsInfo>();
					}
					// A fresh Calendar is read on every tick, so after midnight the query returns
					// the new day's records.
					Calendar c = Calendar.getInstance();
					List<TimerSmsInfo> list = timerSmsDao
							.listTimerSmsByDate(c.get(Calendar.YEAR), c
									.get(Calendar.MONTH), c
									.get(Calendar.DAY_OF_MONTH));
					if (list != null && list.size() > 0) {
						smsList.addAll(list);
					}
					timerSmsDao.close();
				}// 把准备发送的短信都查询出来
				if (true) {
					TimerSmsSender tss = new TimerSmsSender(
							TimerService.this);
					TimerSmsDao timerSmsDao = new TimerSmsDao(
							TimerService.this);
					long nowTime = System.currentTimeMillis();
					// With a once-a-minute tick, a record due at 10:00:30 is sent at the 10:01
					// tick. Records already overdue when loaded go out on the first tick.
					for (int i = 0; i < smsList.size(); i++) {
						TimerSmsInfo timerSmsInfo = smsList.get(i);

						if (timerSmsInfo.getState() == TimerInfo.STATE_SEND_TIMER
								&& timerSmsInfo.sendtime <= nowTime) {
							
							//刷新定时短信列表界面
							Intent refresh = new Intent();
							refresh.setAction("refresh_timer_sms_list");
							refresh.putExtra("timerSmsInfo", timerSmsInfo);
							sendBroadcast(refresh);

							timerSmsInfo.setState(TimerInfo.STATE_SEND_SUCC);
							// The row is deleted before sendTimerSms runs, so a later tick's query
							// no longer returns this record.
							timerSmsDao.deleteTimerSms(timerSmsInfo.getId());
					
							tss.sendTimerSms(timerSmsInfo);// 发送定时短信
							
						}
					}
					timerSmsDao.close();
				}
				//定时发送微博
				
				//先查询出当天的定时微博任务
				if(true){
					TimerBlogDao timerBlogDao = new TimerBlogDao(TimerService.this);
					if (weiboList != null) {
						weiboList.clear();
					} else {
						weiboList = new ArrayList<TimerWeiboInfo>();
					}
					Calendar c = Calendar.getInstance();
					List<TimerWeiboInfo> list = timerBlogDao.listTimerBlogsByDate(
							c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					
					if (list != null && list.size() > 0) {
						weiboList.addAll(list);
					}
					timerBlogDao.close();
					Log.e("weibo_size", weiboList.size()+"");
				}
				if(true){
					
					Log.e("sendWeiboTimerRecord", "sendWeiboTimerRecord");
					
					// These properties are set before the client is built and given the token read
					// from WeiboDao. One client is shared by every post in this tick.
					System.setProperty("weibo4j.oauth.consumerKey", WeiboClient.consumerKey);
					System.setProperty("weibo4j.oauth.consumerSecret", WeiboClient.consumerSecret);
					WeiboDao weiboDao = new WeiboDao(TimerService.this);
					WeiboClient client = new WeiboClient();
					client.setToken(weiboDao.getAppKey(), weiboDao.getAppSecret());
					weiboDao.close();
					
					TimerBlogDao timerBlogDao = new TimerBlogDao(TimerService.this);
					
					long nowTime = System.currentTimeMillis();
					
					for (int i = 0; i < weiboList.size(); i++) {
						TimerWeiboInfo timerWeiboInfo = weiboList.get(i);
						Log.e("weibo_getMessage", timerWeiboInfo.getMessage()+"");
						
						// Unlike SMS rows, a sent record stays stored with state STATE_SEND_SUCC
						// through updateTimerBlog, and this state check keeps it from being posted
						// again.
						if (timerWeiboInfo.getState() == TimerInfo.STATE_SEND_TIMER
								&& timerWeiboInfo.getSendtime() <= nowTime) {
							
							Log.e("send", "send");
							
							//通知定时微博列表界面刷新
							Intent refresh = new Intent();
							refresh.setAction("refresh_timer_blog_list");
							refresh.putExtra("timerBlogInfo", timerWeiboInfo);
							sendBroadcast(refresh);
							
							timerWeiboInfo.setState(TimerInfo.STATE_SEND_SUCC);
							
							WeiboSender ws = new WeiboSender();
							
							//调用定时微博管理发送定时微博
							ws.sendTimerWeibo(TimerService.this, timerWeiboInfo, client);
							//发送完成将微博图片删除
							if(timerWeiboInfo.getImageFileUri()!=null){
								File imageFile = new File(timerWeiboInfo.getImageFileUri());
								if(imageFile.exists()){
									imageFile.delete();
								}
							}
							
							timerBlogDao.updateTimerBlog(timerWeiboInfo);
							
						}
					}
					
					timerBlogDao.close();
				}
			}
		}
	};
	
	/**
	 * A plain Binder whose onTransact only delegates to the base class, so binding clients get no
	 * service-specific calls.
	 */
	private final IBinder binder = new Binder() {
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };
    
    public void onCreate() {
    	Log.e("onCreate", "onCreate");
    	smsList = new ArrayList<TimerSmsInfo>();
    	
    	// Registering here and unregistering in onDestroy tie the receiver's life to the
    	// service's, so polling runs only while the service exists.
    	this.registerReceiver(this.timeTickReceiver, this.timeTickFilter);
    }
    
    public void onDestroy() {
    	Log.e("onDestroy", "onDestroy");
    	this.unregisterReceiver(this.timeTickReceiver);
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	Log.e("onStart", "onStart");
        super.onStart(intent, startId);
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.e("onBind", "onBind");
		return binder;
	}
}
