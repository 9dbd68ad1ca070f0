/*
 * Runs the splash screen and decides how the app starts. onCreate seeds settings and checks the
 * stored upgrade flag. If no upgrade is pending, it clears old cache files and then takes either
 * the offline path (showNoNetwork) or the online path (loadOnline). loadOnline starts a
 * TimeoutWatcher thread, fetches a new splash image in the background while the UI thread waits up
 * to 3 s on syncObj, then checks the server version; that check can lead to an upgrade dialog or
 * to loading subjects. Every path ends in finishLoading, which sets finished and opens
 * MainTabActivity once the splash has shown for at least 2 s. The fields finished, waitDone and
 * upgradeDialogShown are shared across threads, and upgradeLock pauses the watcher while a dialog
 * is open.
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
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.application.UserTask;
import com.duanqu.aizhufu.dao.PreLoadFlagDao;
import com.duanqu.aizhufu.dao.PromptDao;
import com.duanqu.aizhufu.dao.SettingDao;
import com.duanqu.aizhufu.dao.UpgradeDao;
import com.duanqu.aizhufu.data.LoadingInfo;
import com.duanqu.aizhufu.data.SubjectInfo;
import com.duanqu.aizhufu.data.Version;
import com.duanqu.aizhufu.data.VersionHandler;
import com.duanqu.aizhufu.util.ApiUrls;
import com.duanqu.aizhufu.util.BlessActions;
import com.duanqu.aizhufu.util.ByteArraySink;
import com.duanqu.aizhufu.util.BytesDownloadTask;
import com.duanqu.aizhufu.util.DownloadListener;
import com.duanqu.aizhufu.util.HttpClientFactory;
import com.duanqu.aizhufu.util.LoadingInfoParser;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.StorageUtil;
import com.duanqu.aizhufu.util.StreamUtil;
import com.duanqu.aizhufu.util.SubjectSync;
import com.duanqu.aizhufu.util.XmlParserHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class LoadingActivity extends Activity {

	ImageView splashImage;
	/**
	 * The longest time loadOnline blocks the UI thread waiting for the splash-image fetch.
	 */
	private final int waitMillis = 3000;
	Object syncObj = new Object();
	/**
	 * Set once the UI thread stops waiting; after that the background task skips the image
	 * download.
	 */
	boolean waitDone = false;
	/**
	 * Set to true by the background task when splash image bytes were downloaded; if it is still
	 * false after the wait, the default image is shown.
	 */
	boolean networkMissing = false;
	/**
	 * Set by finishLoading and by accepting an upgrade; callbacks, the watcher and loadSubjects
	 * check it, so they do nothing once loading has ended.
	 */
	boolean finished = false;
	/**
	 * Reset by showNoNetwork and after the wait in loadOnline; finishLoading measures the 2 s
	 * minimum from this value.
	 */
	private long startTime;
	private long endTime;
	private final int timeoutMillis = 10000;
	/**
	 * The result of checkUpgrade; when true, onCreate starts nothing itself and the flow continues
	 * only from the upgrade dialog.
	 */
	private boolean isUpgrading;

	// 打开搜索
	@Override
	public boolean onSearchRequested() {
		SearchHelper helper = new SearchHelper();
		helper.openSearch(this);
		return true;
	}

	/**
	 * Runs on a background thread; a non-200 status or any exception leaves the parser empty and
	 * its info is returned anyway, so loadOnline treats null or flag 0 as "no new image"; a fresh
	 * client is created for each call, and its connection manager is shut down in finally.
	 */
	final LoadingInfo fetchLoadingInfo() {
		// 解析器
		LoadingInfoParser parser = new LoadingInfoParser();
		// 通过http取启动图更新信息
		HttpClientFactory f = new HttpClientFactory();
		HttpClient hc = f.createHttpClient(this);
		ApiUrls api = ApiUrls.getInstance();
		String url = api.loadingPictureUrl();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse res = hc.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = res.getEntity();
				InputStream is = entity.getContent();
				XmlParserHelper helper = XmlParserHelper.getInstance();
				helper.parse(is, parser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hc.getConnectionManager().shutdown();
		}
		LoadingInfo info = parser.getInfo();
		return info;
	}

	// 检查是否正在被更新
	private boolean checkUpgrade() {
		// If the stored flag shows an upgrade in progress, a dialog lets the user exit the app or
		// enter anyway; entering clears upgradeDialogShown, wakes any watcher waiting on
		// upgradeLock, and continues offline or online just as onCreate would.
		UpgradeDao upgradeDao = new UpgradeDao(this);
		// 取应用是否正在被更新标志
		boolean isUpgradingFlag = upgradeDao.isUpgrading();
		// 释放
		upgradeDao.close();
		if (isUpgradingFlag) {
			splashImage.setImageDrawable(getResources().getDrawable(
					R.drawable.default_loading_icon));
			// Set before the dialog opens, so a TimeoutWatcher already running pauses instead of
			// counting down.
			upgradeDialogShown = true;
			try {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.danqootip)
						.setTitle(R.string.update_title)
						.setMessage(R.string.upgrade_prompt)
						.setPositiveButton(R.string.wait_update,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// 退出应用
										Configuration.exit(LoadingActivity.this);
									}
								})
						.setNegativeButton(R.string.enter_now,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										upgradeDialogShown = false;
										synchronized (upgradeLock) {
											upgradeLock.notifyAll();
										}
										// 没联网
										if (!NetworkUtil
												.isNetworkConnected(LoadingActivity.this)) {
											showNoNetwork();
										} else {
											loadOnline();
										}
									}
								}).show();
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}
		return isUpgradingFlag;
	}

	// 新旧版本更新时删除历史缓存文件
	private void deleteHistoryFiles() {
		// Deletion runs only when oldVersion is not 1, the first-start flag is 1 and
		// getPromptUpdate returns 0; File.delete cannot remove a non-empty directory, so the
		// subfolders are emptied first, letting the root loop at the end remove them if they hold
		// no nested folders.
		if (Configuration.oldVersion != 1) {
			PreLoadFlagDao preLoadFlagDao = new PreLoadFlagDao(this);
			// 查询是否是应用第一次安装启动标志
			int isFirstStart = preLoadFlagDao.getFirstStartupFlag();
			// 释放
			preLoadFlagDao.close();
			if (isFirstStart == 1) {
				PromptDao promptDao = new PromptDao(this);
				if (promptDao.getPromptUpdate() == 0) {
					// 删除之前保存的缓存文件
					Log.e("********deleteHistoryFile", "deleteHistoryFile");
					// bless目录
					File file = new File(StorageUtil.rootDir + "/aizhufu/bless");
					if (file.isDirectory()) {
						File[] files = file.listFiles();
						for (int i = 0; i < files.length; i++) {
							File historyFile = files[i];
							boolean deleteResult = historyFile.delete();
							Log.e("deleteResult", "" + deleteResult);
						}
					}
					// 收藏//
					File file1 = new File(StorageUtil.rootDir
							+ "/aizhufu/collect");
					if (file1.isDirectory()) {
						File[] files = file1.listFiles();
						for (int i = 0; i < files.length; i++) {
							File historyFile = files[i];
							historyFile.delete();
						}
					}
					// 搜索//
					File file2 = new File(StorageUtil.rootDir + "/aizhufu/search");
					if (file2.isDirectory()) {
						File[] files = file2.listFiles();
						for (int i = 0; i < files.length; i++) {
							File historyFile = files[i];
							historyFile.delete();
						}
					}
					// 微博//
					File file3 = new File(StorageUtil.rootDir + "/aizhufu/weibo");
					if (file3.isDirectory()) {
						File[] files = file3.listFiles();						
						for (int i = 0; i < files.length; i++) {
							File historyFile = files[i];							
							historyFile.delete();
						}
					}
					// 根目录
					File element = new File(StorageUtil.rootDir + "/aizhufu");
					if (element.isDirectory()) {
						File[] files = element.listFiles();
						for (int i = 0; i < files.length; i++) {
							File historyFile = files[i];
							boolean deleteResult = historyFile.delete();
							Log.e("deleteResult", "" + deleteResult);
						}
					}
				}
				// The prompt DAO is closed whether or not the files were deleted.
				promptDao.close();
			}
		}
	}

	// 显示“无网络”提示的处理
	final void showNoNetwork() {
		splashImage.setImageDrawable(getResources().getDrawable(
				R.drawable.default_loading_icon));
		// The 2 s minimum splash time counts from here on the offline path.
		startTime = System.currentTimeMillis();
		// Marking the network unavailable makes loadSubjects and startIfNetwork do nothing later
		// on.
		Configuration.isNetworkAvailable = false;
		Toast.makeText(this, getString(R.string.networkNotAvailable),
				Toast.LENGTH_LONG).show();
		// 加载离线数据
		new UserTask<Object, Object, Object>() {
			@Override
			public Object doInBackground(Object... params) {
				BlessActions.preloadData(LoadingActivity.this);
				return 0;
			}

			@Override
			public void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Skipped if another path has already finished loading.
				if (!finished) {
					finishLoading();
				}
			}

		}.execute();
	}

	// 取在线信息
	final void loadOnline() {
		Configuration.isNetworkAvailable = true;
		// Started before the fetch: it sleeps 20 times 500 ms (10 s plus any time paused for a
		// dialog), then preloads offline data and finishes if nothing else has.
		TimeoutWatcher timeoutWatcher = new TimeoutWatcher();
		new Thread(timeoutWatcher).start();
		new UserTask<Object, Object, Object>() {
			@Override
			public Object doInBackground(Object... params) {
				LoadingInfo li = fetchLoadingInfo();
				byte[] img = null;
				// With no info, flag 0, or the UI thread already done waiting, img stays null and
				// no download is made.
				if (li == null || li.getFlag() == 0) {
					// 不需要更新启动图
				} else if (waitDone) {
					// 超时
				} else {
					// 更新启动图
					Log.e("++getIconUri", "" + li.getIconUri());
					img = downloadBytes(li.getIconUri());
					if (img != null) {
						// Set only when bytes came back; the UI thread reads it after its wait to
						// decide whether to keep a downloaded image.
						networkMissing = true;
					}
				}
				// the wait below holds the UI thread, so it is ended from here
				Log.e("----------syncObj.notifyAll()", "syncObj.notifyAll()");
				synchronized (syncObj) {
					syncObj.notifyAll();
				}
				return img;
			}

			@Override
			public void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Runs on the UI thread after the wait has ended; bytes that BitmapFactory cannot
				// decode fall back to the default image, just like a null result.
				if (result != null) {
					byte[] data = (byte[]) result;
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					if (bmp != null) {
						splashImage.setImageBitmap(bmp); // 启动图更新过了。
					} else {
						splashImage.setImageResource(R.drawable.default_loading_icon);
					}
				} else {
					splashImage.setImageResource(R.drawable.default_loading_icon);
				}
			}
		}.execute();
		synchronized (syncObj) {
			try {
				// Blocks the UI thread for up to 3000 ms; notifyAll from the background task ends
				// the wait early.
				syncObj.wait(waitMillis);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
		}
		Log.e("wait_end", "wait_end");
		// From here the background task will not start an image download if it has not reached
		// that check yet.
		waitDone = true;
		if (!networkMissing) {
			// 无图或没有更新启动图则用默认启动图
			splashImage.setImageDrawable(getResources().getDrawable(
					R.drawable.default_loading_icon));
		}
		// The 2 s minimum splash time counts from the end of the wait.
		startTime = System.currentTimeMillis();
		if (!finished) {
			// isUpgrading is true here only when loadOnline was reached through the "enter now"
			// button of the upgrade dialog; the version check is then skipped and subjects load
			// directly.
			if (!isUpgrading) {
				// 检查版本
				if (!NetworkUtil.isNetworkConnected(this)) {
					Toast.makeText(this, getString(R.string.net_msg_nonet),
							Toast.LENGTH_SHORT).show();
				} else {
					UpgradeCheckListener uc = new UpgradeCheckListener();
					ByteArraySink data = new ByteArraySink();
					ApiUrls api = ApiUrls.getInstance();
					String versionUrl = api.versionUrl(); // 取版本升级信息的URL
					// The version XML is downloaded into a ByteArraySink, and the result or
					// failure goes to UpgradeCheckListener.
					BytesDownloadTask task = new BytesDownloadTask(this, uc, data, versionUrl);
					task.execute();
				}
			} else {
				startIfNetwork();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is added, so this comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		com.mobclick.android.b_2.c(this);
		// 充满屏幕
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		splashImage = (ImageView) findViewById(R.id.loadingImage);
		// 确认本地存储
		StorageUtil.ensureDirectory("aizhufu");
		SettingDao s = new SettingDao(this);
		s.initSettings();
		String content = s.getSignedContent();
		// A missing signed_content setting is filled with the sign_content resource string.
		if (content == null) {
			s.putStringSetting("signed_content",
					getString(R.string.sign_content));
		}
		s.close();
		isUpgrading = checkUpgrade();
		Log.e("isUpgrading", "" + isUpgrading);
		if (!isUpgrading) {
			deleteHistoryFiles();
			// 初始化预加载状态
			BlessActions.resetPreloadState(this);
			// 没联网
			if (!NetworkUtil.isNetworkConnected(this)) {
				showNoNetwork();
			} else { // 有网络
				loadOnline();
			}
		}
	}

	/**
	 * Handles the version check: failure falls back to loading subjects when the network is marked
	 * available; success compares the parsed number with the local version_number string; a
	 * difference shows the upgrade dialog, and an equal number continues through startIfNetwork.
	 */
	final class UpgradeCheckListener implements DownloadListener {

		@Override
		public void onFailure(Object data) {
			if (!finished) {
				if (Configuration.isNetworkAvailable) {
					loadSubjects();
				}
			}
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(Object data) {
			if (!finished) {
				Version version = parseVersion((byte[]) data);
				Log.e("version.desc", "" + version.desc);
				Log.e("version.number", "" + version.number);
				Log.e("version.url", "" + version.url);
				// 检查更新
				if (!(version.number).equals(getString(R.string.version_number))) {
					final String Url = version.url;
					final String info = version.desc;
					upgradeDialogShown = true;
					// 可以升级时弹出版本更新对话框
					try {
						new AlertDialog.Builder(LoadingActivity.this)
								.setIcon(R.drawable.danqootip)
								.setTitle(R.string.version_title)
								.setMessage(info)
								.setPositiveButton(R.string.btn_version_noload,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												upgradeDialogShown = false;
												synchronized (upgradeLock) {
													upgradeLock.notifyAll();
												}
												// 取消更新提示加载后续功能
												if (Configuration.isNetworkAvailable) {
													loadSubjects();
												}
											}
										})
								.setNegativeButton(R.string.btn_version_load,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												upgradeDialogShown = false;
												synchronized (upgradeLock) {
													upgradeLock.notifyAll();
												}
												// finished is set before leaving, so the watcher and
												// pending callbacks do not open the main screen; the
												// stored flag of 1 is what checkUpgrade reads on the
												// next launch.
												finished = true;
												// 设置正在更新标志
												UpgradeDao upgradeDao = new UpgradeDao(
														LoadingActivity.this);
												upgradeDao
														.setUpgrading(1);
												upgradeDao.close();
												// 启动更新服务
												Intent updeateIntent = new Intent(
														LoadingActivity.this,
														UpgradeService.class);
												updeateIntent.putExtra(
														"upgradeurl",
														Url);
												startService(updeateIntent);
												finish();
											}
										}).show();
					} catch (Exception e3) {
						e3.printStackTrace();
					}
				} else {
					startIfNetwork();
				}
			}
		}

		@Override
		public void onProgress(Object data, long currentSize, long totalSize) {
		}

	}

	/**
	 * Returns null for a non-200 status or any exception; the client is shut down in every case.
	 */
	private byte[] downloadBytes(String url) {
		byte[] img = null;
		HttpClientFactory f = new HttpClientFactory();
		HttpClient client = f.createHttpClient(this);
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream input = entity.getContent();
				img = new StreamUtil().readAll(input);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return img;
	}

	/**
	 * The background step loads and saves subject info unless loading has already finished; on the
	 * UI thread a null result triggers an offline preload before finishLoading, and nothing
	 * happens if finished was set meanwhile.
	 */
	final void loadSubjects() {
		AsyncTask<Object, Long, Object> task = new AsyncTask<Object, Long, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				List<SubjectInfo> data = null;
				if (!finished) {
					// 读取专题信息
					data = SubjectSync.loadSubjects(LoadingActivity.this);
					// 保存专题信息
					SubjectSync.saveSubjects(LoadingActivity.this, data);
					if (data == null) {
						data = null;
					}
				}
				return data;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (!finished) {
					if (result != null) {
						finishLoading();
					} else {
						// 加载离线数据
						BlessActions.preloadData(LoadingActivity.this);
						finishLoading();
					}
				}
			}
		};
		task.execute();
	}

	private void startIfNetwork() {
		// 联网时才加载专题
		if (Configuration.isNetworkAvailable) {
			loadSubjects();
		}
	}

	final class TimeoutWatcher implements Runnable {

		@Override
		public void run() {
			// Counts 20 half-second steps, about 10 s; while a dialog is open the thread waits on
			// upgradeLock with no time limit, and an interrupt ends the count early.
			for (int i = 0; i < 10 * 2; i++) {
				try {
					Thread.sleep(500);
					if (upgradeDialogShown) {
						synchronized (upgradeLock) {
							// checked again under the lock, so a dismissal just before is not
							// waited for
							if (upgradeDialogShown) {
								upgradeLock.wait();
							}
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					break;
				}
			}
			Log.e("Timeout", "Timeout");
			if (!finished) {
				Log.e("timeout!!!!!!", "time out!!!!!!!!!!!!!!!");
				// The preload and finishLoading here run on the watcher thread, not the UI thread.
				BlessActions.preloadData(LoadingActivity.this);
				finishLoading();
			}
		}
	}

	/**
	 * upgradeDialogShown is set to true before an upgrade dialog opens and reset by either button,
	 * which also calls notifyAll on upgradeLock to resume TimeoutWatcher.
	 */
	Object upgradeLock = new Object();
	boolean upgradeDialogShown = false;

	/**
	 * Starts from the local number and a description made of version_desc plus version_number; the
	 * server's number, desc and url replace these only when its number is non-null and differs,
	 * e.g. local "1.2" with server "1.3" gives 1.3 and the server's url, while server "1.2" keeps
	 * the local values with url null.
	 */
	public final Version parseVersion(byte[] data) {
		Version localVersion = new Version();
		localVersion.number = getString(R.string.version_number);
		localVersion.desc = new StringBuilder()
				.append(getString(R.string.version_desc))
				.append(getString(R.string.version_number)).toString();
		VersionHandler handler = new VersionHandler();
		XmlParserHelper helper = XmlParserHelper.getInstance();
		helper.parse(new ByteArrayInputStream(data), handler);
		Version netVersion = handler.getVersion();
		if (netVersion != null && netVersion.number != null
				&& localVersion.number != null) {
			if (!netVersion.number.equals(localVersion.number)) {
				localVersion.number = netVersion.number;
				localVersion.desc = netVersion.desc;
				localVersion.url = netVersion.url;
			}
		}
		return localVersion;
	}

	private void finishLoading() {
		finished = true;
		endTime = System.currentTimeMillis();
		// 确保加载界面显示至少指定的时长
		if ((endTime - startTime) > 2 * 1000) {
			goToMain();
		} else {
			// 延时显示主界面
			new UserTask<Object, Object, Object>() {
				@Override
				public Object doInBackground(Object... params) {
					try {
						Thread.sleep(2000 - (endTime - startTime));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return 0;
				}

				@Override
				public void onPostExecute(Object result) {
					super.onPostExecute(result);
					goToMain();
				}
			}.execute();
		}
	}

	private void goToMain() {
		Log.e("----------------LoadingActivity", "startActivity_maintabactivity");
		Intent toMain = new Intent(this, MainTabActivity.class);
		startActivity(toMain);
		// Finishing the splash removes it from the back stack.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			com.mobclick.android.b_2.b(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			com.mobclick.android.b_2.a(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
