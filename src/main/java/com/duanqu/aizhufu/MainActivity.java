/*
 * Shows the subject list screen. The subjects passed in the launching intent are split by
 * SubjectAdapter: flag-1 "collected" subjects become thumbnails in the top gallery, and the rest
 * become list rows. Tapping either opens SubjectContentActivity with an originFlag chosen from
 * network state, the subject's update flag and its stored bless count. The refresh icon, and the
 * retry button of the load-failure dialog, start a background reload through SubjectSync. During
 * that reload a helper thread makes refreshHandler spin the icon until refreshFinished turns true.
 * Icons arrive through IconReceiver, which saves them to the database and pushes them into the
 * gallery or the rows.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.BlessDao;
import com.duanqu.aizhufu.dao.PromptDao;
import com.duanqu.aizhufu.dao.SubjectDao;
import com.duanqu.aizhufu.dao.SubjectListTimeDao;
import com.duanqu.aizhufu.dao.SubjectUpdateTimeDao;
import com.duanqu.aizhufu.data.SubjectInfo;
import com.duanqu.aizhufu.util.BlessActions;
import com.duanqu.aizhufu.util.ImageCallback;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.SourceLoader;
import com.duanqu.aizhufu.util.SubjectSync;
import com.duanqu.aizhufu.view.SubjectItemView;
import com.duanqu.aizhufu.widget.CustomImageGallery;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity implements CustomImageGallery.OnItemClickListener {
	private ListView listView;
	private ImageView searchIcon;
	private ImageView loveIcon;
	private RelativeLayout loadingProgress;
	private CustomImageGallery gallery;
	private SubjectAdapter adapter;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
	 * MainActivity is alive.
	 */
	private static MainActivity instance = null;
	/**
	 * Static monitor held on the UI thread around the clear-and-reload steps. reloadSubjects
	 * returns as soon as its AsyncTask starts, so only the synchronous part runs under the lock.
	 */
	private static Object lock = new Object();
	private SubjectInfo currentSubject;
	private SourceLoader iconDownloader;
	/**
	 * False while a reload is in progress. The spinner thread loops on it and loveClickListener
	 * refuses a second refresh while it is false. Only reloadSubjects' onPostExecute sets it back
	 * to true.
	 */
	private boolean refreshFinished=true;
	
	private int screenWidth;
	
	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	public boolean onSearchRequested() {
		SearchHelper sh = new SearchHelper();
		sh.openSearch(this);
		return true;
	}

	/**
	 * Clears blessUpdateFlag for the first subject with this id. The collected list is searched
	 * only when the normal loop ran to the end (i == size). Example: normal ids [3,5] and id 5
	 * gives i=1, so the flag is cleared and the adapter notified. Id 9 gives i=2, so the collected
	 * list is searched next. An id found in neither list changes nothing and triggers no notify.
	 */
	public final void markSubjectUpdated(int subjectId) {
		
		List<SubjectInfo> normalSubjects = adapter.getNormalSubjects();
		int i = 0;
		for (i = 0; i < normalSubjects.size(); ++i) {
			if (subjectId == normalSubjects.get(i).getId()) {
				normalSubjects.get(i).setBlessUpdateFlag(0);
				break;
			}
		}
		if (i == normalSubjects.size()) {
			List<SubjectInfo> collectedSubjects = adapter.getCollectedSubjects();
			for (i = 0; i < collectedSubjects.size(); ++i) {
				if (subjectId == collectedSubjects.get(i).getId()) {
					collectedSubjects.get(i).setBlessUpdateFlag(0);
					break;
				}
			}
			if (i < collectedSubjects.size()) {
				adapter.notifyDataSetChanged();
			}
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iconDownloader.cancel();
		instance = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		Log.e("+++++++onPause", "onPause");
		super.onPause();
		MobclickAgent.onPause(this);
		// Icon loading stops whenever the screen pauses. onRestart resumes it, but that runs only
		// after the activity was stopped, not after every pause.
		iconDownloader.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		iconDownloader.startLoading();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned first so that getInstance already returns this activity while the rest of
		// creation runs.
		instance = this;

		// Window features must be requested before any content view is set, so this call has to
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_list);

		// 如果原来有更新提示，点击主程序后被去掉
		PromptDao pd=new PromptDao(this);
		// A pending update prompt is considered seen once the main list opens, so the flag is
		// reset to 0 here.
		if(pd.getPromptUpdate()==1){
			pd.setPromptUpdate(0);
		}
		pd.close();
		
		
		//hookup(buttons) with listeners
		searchIcon=(ImageView) findViewById(R.id.search_icon_view);
		searchIcon.setOnClickListener(searchClickListener);
		
		loveIcon=(ImageView) findViewById(R.id.love_icon_view);
		loveIcon.setOnClickListener(loveClickListener);
		
		loadingProgress=(RelativeLayout) findViewById(R.id.loading_progress);

		// 加载icon的downloader
		iconDownloader = new SourceLoader(this, new IconReceiver());

		//setup list view
		listView = (ListView) findViewById(R.id.main_list);
		

		// 缩略图
		gallery = (CustomImageGallery) findViewById(R.id.custom_image_gallery);
		
		//Get width of screen.
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// The width must reach the gallery before the adapter is built, because the adapter
		// constructor calls gallery.setData.
		gallery.setWidth(screenWidth);
		
		gallery.setOnItemClickListener(this);

		@SuppressWarnings("unchecked")
		List<SubjectInfo> src = (ArrayList<SubjectInfo>) getIntent()
				.getSerializableExtra("subjectList");

		// The constructor runs setSubjects, which fills both the list data and the gallery, so
		// gallery and listView must already be bound.
		adapter = new SubjectAdapter(src);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		// There are three cases. A null extra always shows the failure dialog. An empty list shows
		// the dialog only when the network is up, so offline users just see an empty screen. A
		// non-empty list queues icon downloads.
		if (src == null) {
			// 没有收到subjects，提示加载失败
			showLoadFailDialog();
		} else {
			if (src.size() == 0) {
				if (NetworkUtil.isNetworkConnected(MainActivity.this))
					showLoadFailDialog();
			} else {
				SubjectSync.preloadIcons(src, iconDownloader);
			}
		}

	}

	/**
	 * Retry with a connection wipes the stored subjects, blesses, list times and update times,
	 * then reloads from the server. Retry without a connection only shows a toast. Cancel preloads
	 * bless data and refills the adapter from stored subjects. Any exception while building or
	 * showing the dialog is printed and ignored.
	 */
	private void showLoadFailDialog() {

		try {
			new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.danqootip)
					.setTitle(R.string.load_prompt)
					.setMessage(R.string.load_fail)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									//如果网络未连接，则提示，否则重新加载
									if (NetworkUtil.isNetworkConnected(MainActivity.this)){
										Configuration.isNetworkAvailable=true;
										// The spinner starts before the reload, and onPostExecute
										// stops it by setting refreshFinished. Unlike the refresh
										// button, this path does not show the loadingProgress
										// overlay.
										startRefreshing();
										synchronized (lock) {
											SubjectDao subjectDao = new SubjectDao(MainActivity.this);
											subjectDao.clearSubjects();
											subjectDao.close();
											BlessDao blessDao = new BlessDao(MainActivity.this);
											blessDao.deleteAll();
											blessDao.close();
											SubjectListTimeDao listTimeDao = new SubjectListTimeDao(MainActivity.this);
											listTimeDao.clear();
											listTimeDao.close();
											SubjectUpdateTimeDao updateTimeDao = new SubjectUpdateTimeDao(MainActivity.this);
											updateTimeDao.clearUpdateTimes();
											updateTimeDao.close();
											// Because the tables were just wiped, a server fetch
											// that yields nothing leaves nothing saved. The task
											// then returns 0, and onPostExecute opens this dialog
											// again.
											reloadSubjects();
										}
									}else{
										Configuration.isNetworkAvailable=false;
										Toast.makeText(MainActivity.this, getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT).show();
									}
									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 点cancel
									// 预先加载祝福相关的数据
									BlessActions.preloadData(MainActivity.this);
									// 重新从数据库中读取列表
									List<SubjectInfo> loaded = SubjectSync
											.loadSavedSubjects(MainActivity.this);
									adapter.setSubjects(loaded);
									dialog.cancel();
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Sends what=0 to the UI handler once per 1000 ms until refreshFinished is true, then sends
	 * one what=1. The flag is checked only after each sleep, so the idle icon can return up to
	 * about a second after loading ends.
	 */
	private void startRefreshing(){
		refreshFinished=false;
		Thread t=new Thread(new Runnable(){
			public void run(){
				while(!refreshFinished){
					Message msg=refreshHandler.obtainMessage();
					msg.what=0;
					refreshHandler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg=refreshHandler.obtainMessage();
				msg.what=1;
				refreshHandler.sendMessage(msg);
			}
		});
		t.start();
	}
	private Handler refreshHandler=new Handler(){
		public void handleMessage(Message msg){
			// Each tick starts a fresh 0 to 360 degree turn lasting 1000 ms about the icon's
			// centre (0.5, 0.5 of its own size). The duration matches the sender's period, so the
			// spin looks continuous.
			if(msg.what==0){
				//开始刷新
				loveIcon.setImageResource(R.drawable.refresh);
				RotateAnimation ra=new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 
						0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(1000);
				LinearInterpolator li=new LinearInterpolator();
				ra.setInterpolator(li);
				loveIcon.startAnimation(ra);
			}else if(msg.what==1){
				//刷新结束
				loveIcon.setImageResource(R.drawable.refresh_define);
			}
		}
	};

	private View.OnClickListener searchClickListener=new View.OnClickListener(){
		public void onClick(View v){
			SearchHelper sh = new SearchHelper();
			sh.openSearch(MainActivity.this);
		}
	};

	private View.OnClickListener loveClickListener=new View.OnClickListener(){
		public void onClick(View v){
			// While a refresh runs, a second tap only shows a waiting toast, so two reloads and
			// two spinner threads never overlap from this button.
			if(refreshFinished==false){
				Toast.makeText(MainActivity.this, getString(R.string.subject_refresh_waiting), Toast.LENGTH_SHORT).show();
			}else{
				// 如果网络不可用，提示用户
				if (NetworkUtil.isNetworkConnected(MainActivity.this)){
					Configuration.isNetworkAvailable=true;
					startRefreshing();
					loadingProgress.setVisibility(View.VISIBLE);
					synchronized (lock) {
						reloadSubjects();
					}
				}else{
					Configuration.isNetworkAvailable=false;
					Toast.makeText(MainActivity.this, getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Cancels queued icon loads, then in the background fetches subjects, saves them, reads back
	 * the stored list and queues its icons. It returns the stored list when the server gave data
	 * and the store is non-empty. It returns Integer 1 when only stored data exists, and Integer 0
	 * when there is none. Example: server returns an empty list and the store holds 4 subjects, so
	 * the result is 1 and the current list stays as it is.
	 */
	private void reloadSubjects() {
		iconDownloader.cancel();
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				List<SubjectInfo> reloaded = SubjectSync
						.loadSubjects(MainActivity.this);

				SubjectSync.saveSubjects(MainActivity.this, reloaded);
				List<SubjectInfo> saved = SubjectSync
						.loadSavedSubjects(MainActivity.this);

				SubjectSync.preloadIcons(saved, iconDownloader);

				if (reloaded != null && reloaded.size() > 0 && saved.size() > 0)
					return saved;
				else if (saved != null && saved.size() > 0)
					//没有从服务器下载到数据，但是本地有保存的数据，这是要把本地保存的信息传回，上面的saved已经读出了本地数据
					return Integer.valueOf(1);
				else
					//服务器无数据，本地也无数据
					return Integer.valueOf(0);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Runs on the UI thread. Setting the flag here ends the spinner thread's loop at
				// its next check, and the overlay is hidden for either path that showed it.
				refreshFinished=true;
				loadingProgress.setVisibility(View.GONE);
				// A List result replaces the adapter data. Integer 1 leaves the screen unchanged,
				// and only Integer 0 brings up the failure dialog.
				if (result != null && result instanceof List) {
					adapter.setSubjects((List<SubjectInfo>) result);
				} else {
					//服务器无数据，本地也无数据
					if (((Integer) result).intValue() == 0) {
						// 这里显示提示网络异常的对话框
						showLoadFailDialog();
					}
				}
			}
		}.execute();
	}

	// 下载icon的回调类
	final class IconReceiver implements ImageCallback {
		/**
		 * Type 1 is a collected subject's icon: it is saved and pushed into the gallery. Type 2 is
		 * a normal subject's icon: it is saved and copied into the matching row. Bytes are stored
		 * only if they decode into a Bitmap, so undecodable data never overwrites an icon, and any
		 * other type is ignored.
		 */
		@Override
		public void onImageReady(int subjectId, int type, Object result) {
			if (result != null) {
				byte[] data = (byte[]) result;

				if (data != null) {
					if (type == 1) {
						Log.e("LOAD_ICON_RECOMMENDITEM","LOAD_ICON_RECOMMENDITEM");
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						Log.e("bitmap",""+bitmap);
						if (bitmap != null) {
							// 将下载下来的收藏icon放入数据库
							SubjectDao dao = new SubjectDao(MainActivity.this);
							dao.updateIcon(data, subjectId);
							dao.close();
							
							//update the gallery bitmap
							gallery.updateBitmap(bitmap, subjectId);
						}
					} else if (type == 2) {
						// 将下载下来的普通icon数据放入数据库
						if (BitmapFactory.decodeByteArray(data, 0, data.length) != null) {
							SubjectDao dao = new SubjectDao(MainActivity.this);
							dao.updateIcon(data, subjectId);
							dao.close();
						} else {
							return;
						}
						
						// Only the first row with a matching id is updated, and the adapter is
						// notified once, only when a match is found.
						for (int i = 0; i < adapter.getNormalSubjects().size(); i++) {
							//刷新订阅条目
							if (subjectId == adapter.getNormalSubjects().get(i).getId()) {
								adapter.getNormalSubjects().get(i).setIcon(data);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows from getView are always SubjectItemView, and the bound SubjectInfo is read back
			// from the view rather than looked up by position.
			if (view instanceof SubjectItemView) {
				SubjectItemView siv = (SubjectItemView) view;
				SubjectInfo si = siv.getSubjectInfo();
				openSubject(si);
			}
		}
	};

	// 点击缩略图，响应此方法。
	@Override
	public final void onItemClick2(View v) {
		// The gallery tags each thumbnail with its subject id as an Integer. Untagged views are
		// ignored, and the id is resolved against the collected list only.
		if(v.getTag()!=null){
			int subjectId=((Integer)v.getTag()).intValue();
			Log.e("*******subjectId",""+subjectId);
			List<SubjectInfo> collectedSubjects = adapter.getCollectedSubjects();
			SubjectInfo si=null;
			for(int i=0;i<collectedSubjects.size();i++){
				//将adapter里的值找出来
				if(collectedSubjects.get(i).getId()==subjectId){
					si=collectedSubjects.get(i);
					break;
				}
			}
			openSubject(si);
		}
	}
	/**
	 * Online with blessUpdateFlag 1 gives originFlag 0. Online without that flag gives 1 if stored
	 * blesses exist for the subject and 0 if there are none. Offline always shows a toast and
	 * gives 1. Example: online, flag 0 and 12 stored blesses, so originFlag is 1. An analytics
	 * event named after the subject id is logged only when online.
	 */
	private void openSubject(SubjectInfo si) {
		currentSubject=si;
		//判断网络，并更改全局变量
		// 如果网络不可用，提示用户
		if (NetworkUtil.isNetworkConnected(MainActivity.this)){
			Configuration.isNetworkAvailable=true;
			MobclickAgent.onEvent(this,Integer.toString(currentSubject.getId()));
			// blessUpdateFlag为1，有内容更新时originFlag传0
			if (si.getBlessUpdateFlag() == 1) {
				Log.e(" +++++++++currentSubject.getId()", ""+currentSubject	.getId());
				
				openSubjectContent(0, currentSubject.getId(),
						currentSubject.getName());
			} else {
				// 否则根据数据库中是否有数据来判断
				BlessDao dao = new BlessDao(this);
				int count = dao.countByParent(si.getId());
				dao.close();
				Log.e(" currentSubject.getId()", ""
						+ currentSubject.getId());
				Log.e("count", "" + count);
				if (count > 0)
					openSubjectContent(1, currentSubject.getId(),
							currentSubject.getName());
				else
					openSubjectContent(0, currentSubject.getId(),
							currentSubject.getName());
			}
		}else{
			Configuration.isNetworkAvailable=false;
			Toast.makeText(MainActivity.this, getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT).show();
			openSubjectContent(1, currentSubject.getId(),
					currentSubject.getName());
		}
	}
	/**
	 * Passes the origin flag, subject id and name as extras under these exact keys, so the
	 * receiving activity must read the same names.
	 */
	private void openSubjectContent(int originFlag, int subjectId,
			String subjectName) {
		Intent intent = new Intent(this, SubjectContentActivity.class);
		Bundle b = new Bundle();

		b.putInt("originFlag", originFlag);
		b.putInt("subjectId", subjectId);
		b.putString("subjectName", subjectName);
		intent.putExtras(b);

		startActivity(intent);
	}

	/**
	 * The list rows come only from normalSubjects, while collectedSubjects feeds the gallery. The
	 * getters return the live lists, so callers such as markSubjectUpdated and IconReceiver change
	 * them in place and then call notifyDataSetChanged.
	 */
	public final class SubjectAdapter extends BaseAdapter {

		private List<SubjectInfo> normalSubjects = new ArrayList<SubjectInfo>();

		public List<SubjectInfo> getNormalSubjects() {
			return normalSubjects;
		}

		private List<SubjectInfo> collectedSubjects = new ArrayList<SubjectInfo>();
		
		public List<SubjectInfo> getCollectedSubjects() {
			return collectedSubjects;
		}

		public SubjectAdapter(List<SubjectInfo> src) {
			setSubjects(src);
		}

		/**
		 * Both lists are always emptied first. With a null source nothing else happens: neither
		 * notifyDataSetChanged nor gallery.setData runs.
		 */
		public void setSubjects(List<SubjectInfo> src) {
			normalSubjects.clear();
			collectedSubjects.clear();
			if (src != null) {
				for (int i = 0; i < src.size(); ++i) {
					SubjectInfo s = src.get(i);
					if (s.getFlag() == 1)
						collectedSubjects.add(s);
					else
						normalSubjects.add(s);
				}
				this.notifyDataSetChanged();
				
				//update the gallery
				HashMap<Integer,Bitmap> map=new HashMap<Integer,Bitmap>();
				// Builds the ids in collected order plus an id-to-bitmap map for the gallery,
				// using the default drawable when a subject has no icon bytes. Example: collected
				// ids [7,9] where 9 has no icon gives ids {7,9} and a map with 7 decoded and 9 set
				// to the default.
				int[] ids=new int[collectedSubjects.size()];
				for(int i=0;i<ids.length;i++){
					ids[i]=collectedSubjects.get(i).getId();
					byte[] from=collectedSubjects.get(i).getIcon();
					if(from!=null){
						Bitmap bitmap=BitmapFactory.decodeByteArray(from, 0, from.length);
						map.put(ids[i], bitmap);
					}else{
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.recommend_subject_default_icon);
						map.put(ids[i], bitmap);
					}
					
				}
				gallery.setData(ids, collectedSubjects.size(),map);
			}
		}

		@Override
		public int getCount() {
			return normalSubjects.size();
		}

		@Override
		public Object getItem(int position) {
			return normalSubjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position, so it does not stay tied to a subject when the
			// data is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubjectInfo info = normalSubjects.get(position);

			SubjectItemView itemView;
			// A new SubjectItemView is built for every call, and the row click listener relies on
			// rows being exactly this type.
			itemView = new SubjectItemView(MainActivity.this);
			itemView.bind(info);
			return itemView;
		}

	}

	// Capture BACK button event
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens an exit confirmation. Confirm calls System.exit(0), which ends the whole
		// process, and cancel only closes the dialog. Returning true keeps the default back
		// handling from also closing the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			try{
			new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.exit_title)).
			setIcon(R.drawable.danqootip).setMessage(getString(R.string.exit_message))
			.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(0);
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
