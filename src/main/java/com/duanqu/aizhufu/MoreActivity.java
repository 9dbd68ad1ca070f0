/*
 * Builds the "more" menu screen, where each row opens another activity except the update row. The
 * update row checks the stored upgrade state and the network, then downloads the version XML with
 * BytesDownloadTask. VersionCheckListener receives the bytes, and parseVersion turns them into a
 * Version that falls back to the built-in version number. The listener then either reports that
 * there is no update or offers to start UpgradeService. progressDialog is the shared state: the
 * update click creates and shows it, and every listener outcome cancels it. Back asks before
 * calling Configuration.exit, and resume and pause are forwarded to MobclickAgent.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.UpgradeDao;
import com.duanqu.aizhufu.data.TimerSmsInfo;
import com.duanqu.aizhufu.data.Version;
import com.duanqu.aizhufu.data.VersionHandler;
import com.duanqu.aizhufu.util.ApiUrls;
import com.duanqu.aizhufu.util.ByteArraySink;
import com.duanqu.aizhufu.util.BytesDownloadTask;
import com.duanqu.aizhufu.util.DownloadListener;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.ProgressDialogFactory;
import com.duanqu.aizhufu.util.SearchHelper;
import com.duanqu.aizhufu.util.XmlParserHelper;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayInputStream;

public class MoreActivity extends Activity {

	/**
	 * Created anew on each update click and read by VersionCheckListener, which cancels it
	 * whichever way the check ends; the listener still null-checks it before cancelling.
	 */
	public ProgressDialog progressDialog;
	private LinearLayout settingItem;
	private LinearLayout userManageItem;
	private LinearLayout recommendItem;
	private LinearLayout smsItem;
	private LinearLayout suggestionsItem;
	private LinearLayout updateItem;
	private LinearLayout aboutItem;

	@Override
	public boolean onSearchRequested() {
		// The search key opens the app's own search screen through SearchHelper, and returning
		// true tells the framework the request was handled.
		SearchHelper searchHelper = new SearchHelper();
		searchHelper.openSearch(this);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, or the framework refuses
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		TextView versionView = (TextView) findViewById(R.id.versionView);
		// The label is the version prefix followed by the local version number, the same string
		// that onSuccess compares with the server's number.
		versionView.setText(getString(R.string.version)
				+ getString(R.string.version_number));

		settingItem = (LinearLayout) findViewById(R.id.linearLayout1);
		settingItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						SettingActivity.class);
				startActivity(intent);
			}
		});

		userManageItem = (LinearLayout) findViewById(R.id.linearLayout2);
		userManageItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						UserManageActivity.class);
				startActivity(intent);
			}
		});
		

		// 精品推荐
		recommendItem = (LinearLayout) findViewById(R.id.linearLayout_recommend);
		recommendItem.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MoreActivity.this,
								RecommendAppActivity.class);
						MoreActivity.this.startActivity(intent);
					}
				});
		
		// 通知好友
		smsItem = (LinearLayout) findViewById(R.id.linearLayout3);
		smsItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The invite row reuses the SMS sender: a TimerSmsInfo holding only the preset
				// invite text is passed as the "timerSmsInfo" extra.
				TimerSmsInfo smsInfo = new TimerSmsInfo();
				smsInfo.setMessage(getString(R.string.to_friends_content));
				Intent intent = new Intent(MoreActivity.this,
						SendSMSActivity.class);
				intent.putExtra("timerSmsInfo", smsInfo);
				startActivity(intent);
			}
		});

		// 意见反馈
		suggestionsItem = (LinearLayout) findViewById(R.id.linearLayout4);
		suggestionsItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						SuggestionsActivity.class);
				startActivity(intent);
			}
		});

		// 版本更新
		updateItem = (LinearLayout) findViewById(R.id.linearLayout5);
		updateItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断是否有版本在更新
				if (checkUpgradeRequired()) {
					return;
				}

				if (!NetworkUtil.isNetworkConnected(MoreActivity.this)) {
					// Records the result in the app-wide Configuration flag before returning; it
					// is set back to true just below when a connection exists.
					Configuration.isNetworkAvailable = false;
					Toast.makeText(MoreActivity.this,
							getString(R.string.networkNotAvailable),
							Toast.LENGTH_LONG).show();
					return;
				}
				Configuration.isNetworkAvailable = true;

				// The dialog is shown before the request so the user sees progress. show() is
				// wrapped because it can throw when the activity window is no longer valid.
				progressDialog = ProgressDialogFactory.createProgressDialog(
						getString(R.string.version_updating),
						MoreActivity.this);
				try {
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!NetworkUtil.isNetworkConnected(MoreActivity.this)) {
					Toast.makeText(MoreActivity.this,
							getString(R.string.net_msg_nonet),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The download runs asynchronously: onSuccess receives the result collected into
				// the ByteArraySink and casts it to byte[], and onFailure is called otherwise.
				VersionCheckListener checkListener = new VersionCheckListener();
				ByteArraySink httpObj = new ByteArraySink();
				String downloadUrl = ApiUrls.getInstance().versionUrl();
				BytesDownloadTask task = new BytesDownloadTask(MoreActivity.this,
						checkListener, httpObj, downloadUrl);
				task.execute();// 异步执行下载
			}
		});

		// 关于
		aboutItem = (LinearLayout) findViewById(R.id.linearLayout7);
		aboutItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 判断是否有版本在更新，有则弹出提示
	 * 
	 * @return 是否有版本在更新
	 */
	private boolean checkUpgradeRequired() {
		// Reads the upgrade flag from UpgradeDao and closes the DAO right away. When the flag is
		// set, it shows a notice whose OK handler is empty, so pressing OK only dismisses it. Any
		// exception from the dialog is printed and the flag is still returned, so the caller stops
		// either way.
		boolean checkResult;
		// 取出更新状态
		UpgradeDao upgradeDao = new UpgradeDao(MoreActivity.this);
		checkResult = upgradeDao.isUpgrading();
		upgradeDao.close();
		if (checkResult) {// 有版本在更新
			try {
				AlertDialog.Builder builder = new Builder(MoreActivity.this)
						.setIcon(R.drawable.danqootip)
						.setTitle(R.string.update_title)
						.setMessage(R.string.upgrade_prompt);
				builder.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return checkResult;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted to confirm the exit, and returning true consumes the key so the
		// activity is not finished directly. Confirm calls Configuration.exit, and cancel only
		// closes the dialog. Every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try{
			AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this).setTitle(
					 getString(R.string.exit_title)).setIcon(R.drawable.danqootip)
					.setMessage(getString(R.string.exit_message));
			builder.setPositiveButton(getString(R.string.sure),
					 new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Configuration.exit(MoreActivity.this);
						}
					});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// 点击什么都不做，关闭对话框
						}
					});
			builder.show();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 更新版本监听器
	 */
	final class VersionCheckListener implements DownloadListener {

		/**
		 * onStart and onProgress are empty; only the final outcome is acted on.
		 */
		@Override
		public void onStart() {
		}

		@Override
		public void onFailure(Object targetObj) {
			// Cancels the dialog and tells the user the check failed; there is no retry.
			Log.e("VersionCheckListener", "failed");
			try {
				if(progressDialog != null){
					progressDialog.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(MoreActivity.this,
					getString(R.string.version_check_fail), Toast.LENGTH_LONG)
					.show();// "版本验证失败！"
		}

		@Override
		public void onProgress(Object object, long complete, long total) {
		}

		@Override
		public void onSuccess(final Object object) {
			// parseVersion never returns null, and its number is never null, so the comparison
			// below cannot hit a null.
			Version getVersion = parseVersion((byte[]) object);
			Log.e("version.desc", "" + getVersion.desc);
			Log.e("version.number", "" + getVersion.number);
			// Equal numbers mean there is no update. Example: with a local number of 2.0, a reply
			// saying 2.0 or a reply that cannot be parsed both come back as 2.0, and the user sees
			// the up-to-date toast.
			if (getVersion.number.equals(getString(R.string.version_number))) {// 当前没有更新的版本
				try {
					if(progressDialog != null){
						progressDialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(MoreActivity.this,
						getString(R.string.version_check_no_update),
						Toast.LENGTH_LONG).show();// "当前是最新版本！"
			} else {
				// Copied into finals so the dialog callback can still use them after this method
				// returns.
				final String url = getVersion.url;
				final String desc = getVersion.desc;
				try {
					if(progressDialog != null){
						progressDialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					AlertDialog.Builder builder = new Builder(MoreActivity.this)
							.setIcon(R.drawable.danqootip)
							.setTitle(R.string.version_title).setMessage(desc);
					// The positive button has an empty handler and only closes the dialog; the
					// negative button is the one that starts the upgrade.
					builder.setPositiveButton(R.string.btn_version_noload,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.setNegativeButton(R.string.btn_version_load,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点确定时启动后台服务更新版本
									UpgradeDao upgradeDao = new UpgradeDao(
											MoreActivity.this);
									// The persistent upgrading flag is set first, so
									// checkUpgradeRequired blocks another check while
									// UpgradeService works. The URL is then passed to the service
									// as "upgradeurl", and this screen closes.
									upgradeDao.setUpgrading(1);
									upgradeDao.close();
									// 开启后台更新服务
									Intent intent = new Intent(
											MoreActivity.this,
											UpgradeService.class);
									intent.putExtra("upgradeurl", url);
									startService(intent);
									finish();
								}
							});
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	};

	// 解析xml文件得到version对象
	public final Version parseVersion(byte[] resultObj) {

		// Starts from a Version built from local resources: the local number, a desc made of
		// version_desc plus the number, and no url. The parsed number, desc and url are copied
		// over it only when the parsed version and its number exist and differ from the local
		// number. An empty reply, a broken reply or one with the same number therefore yields the
		// local version.
		String testVersionNumber = getString(R.string.version_number);
		String testVersionDesc = getString(R.string.version_desc)
				+ getString(R.string.version_number);
		Version testVersion = new Version();
		testVersion.number = testVersionNumber;
		testVersion.desc = testVersionDesc;

		VersionHandler versionHandler = new VersionHandler();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(resultObj);
		XmlParserHelper xmlParserHelper = XmlParserHelper.getInstance();
		// The bytes are parsed into versionHandler, and the result is read back afterwards through
		// getVersion.
		xmlParserHelper.parse(inputStream, versionHandler);

		Version version = versionHandler.getVersion();
		if (null != version  && null != version.number && null != testVersion.number && !version.number.equals(testVersion.number)) {
			testVersion.number = version.number;
			testVersion.desc = version.desc;
			testVersion.url = version.url;
		}
		return testVersion;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// The analytics calls follow the activity lifecycle, and their exceptions are printed
			// so a reporting failure cannot stop the screen.
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
