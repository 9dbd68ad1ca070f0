/*
 * Logs a Weibo account in on a plain background thread and saves the returned details through
 * WeiboDao. login checks the inputs and the connection, shows progressDialog and starts the
 * thread. A failure reaches LoginDialogHandler as message 1 or 2, which closes the dialog and
 * shows an error. Success goes through runOnUiThread to loggedIn, which closes the dialog and
 * finishes, forwarding any extras the activity was started with.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.dao.WeiboDao;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.ProgressDialogFactory;
import com.mobclick.android.MobclickAgent;

/**
 * Logs a Weibo account in and stores it, bound when the box is ticked. Opened with the extras of
 * a post, it goes on to WeiboSendActivity with them.
 */
public class LoginWeiboActivity extends Activity {
	private static final String REGISTER_URL = "http://weibo.cn/reg/index";
	EditText accountEdit;
	EditText secretEdit;
	/**
	 * Its state is read as 1 when ticked and 0 otherwise, and saved with the account.
	 */
	CheckBox bandingBox;
	ProgressDialog progressDialog;
	/**
	 * Built by a field initializer while the activity is being constructed on the main thread, so
	 * its messages are handled there even when the login thread sends them.
	 */
	LoginDialogHandler dialogHandler = new LoginDialogHandler();

	/**
	 * 1: the server refused the account; 2: the login failed otherwise.
	 */
	class LoginDialogHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The dialog can be null if creating it in login failed.
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginWeiboActivity.this)
						.setIcon(R.drawable.danqootip).setTitle(R.string.weibo_login_title);
				// Any code other than 1, including 2, shows the generic login failure text.
				if (msg.what == 1) {
					builder.setMessage(R.string.weibo_wrong).setPositiveButton(R.string.sure,
							new DismissListener(this));
				} else {
					builder.setMessage(R.string.weibo_fail_login).setPositiveButton(R.string.sure,
							new DismissListener(this));
				}
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * A button listener with an empty body, so a click only does the dialog's built-in dismissal.
		 */
		final class DismissListener implements DialogInterface.OnClickListener {
			final LoginDialogHandler handler;

			DismissListener(LoginDialogHandler handler) {
				this.handler = handler;
			}

			@Override
			public final void onClick(DialogInterface dialog, int which) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_login);

		Button backButton = (Button) findViewById(R.id.leftBtn);
		backButton.setText(getString(R.string.back));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.rightBtn).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText(R.string.weibo_login_title);

		accountEdit = (EditText) findViewById(R.id.weibo_account);
		secretEdit = (EditText) findViewById(R.id.weibo_secret);
		bandingBox = (CheckBox) findViewById(R.id.weibo_login_banding);
		findViewById(R.id.weibo_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.weibo_register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A failed check also records false in Configuration.isNetworkAvailable before the
				// toast.
				if (!NetworkUtil.isNetworkConnected(LoginWeiboActivity.this)) {
					Configuration.isNetworkAvailable = false;
					Toast.makeText(LoginWeiboActivity.this,
							getString(R.string.weibo_no_net_can_not_register), Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(REGISTER_URL)));
				}
			}
		});
	}

	void login() {
		// Only the account is trimmed; the password is used exactly as typed.
		final String account = accountEdit.getText().toString().trim();
		final String secret = secretEdit.getText().toString();
		if (account.length() == 0) {
			Toast.makeText(this, getString(R.string.weibo_enter_account), Toast.LENGTH_SHORT).show();
			return;
		}
		if (secret.length() == 0) {
			Toast.makeText(this, getString(R.string.weibo_enter_secret), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!NetworkUtil.isNetworkConnected(this)) {
			Configuration.isNetworkAvailable = false;
			Toast.makeText(this, getString(R.string.weibo_no_net_can_no_login), Toast.LENGTH_SHORT).show();
			return;
		}
		// Read on the main thread before the worker starts, so the thread itself never touches a
		// view.
		final int banding = bandingBox.isChecked() ? 1 : 0;
		try {
			// If the dialog cannot be created or shown, the error is printed and the login still
			// goes ahead.
			progressDialog = ProgressDialogFactory.createProgressDialog(
					getString(R.string.weibo_wait_to_login), this);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			public void run() {
				String[] user;
				try {
					// A c.f exception sends message 1 and any other exception sends message 2;
					// both return before anything is saved.
					user = new c.e().login(account, secret);
				} catch (c.f e) {
					e.printStackTrace();
					dialogHandler.sendEmptyMessage(1);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					dialogHandler.sendEmptyMessage(2);
					return;
				}
				// key = access token, secret = token secret
				WeiboDao dao = new WeiboDao(LoginWeiboActivity.this);
				// Inserts when the table is empty and otherwise updates, passing user[0] as both
				// the first and the fourth argument.
				if (dao.count() == 0) {
					dao.saveWeiboAccount(user[0], user[1], user[2], user[0], banding, user[3]);
				} else {
					dao.updateWeiboAccount(user[0], user[1], user[2], user[0], banding, user[3]);
				}
				// The DAO is closed on the worker before the main thread is told of success.
				dao.close();
				// loggedIn touches the dialog and starts activities, so it is posted to the main
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						loggedIn();
					}
				});
			}
		}).start();
	}

	void loggedIn() {
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only when extras were passed does it open WeiboSendActivity; otherwise it just finishes.
		if (getIntent().getExtras() != null) {
			Intent intent = new Intent(this, WeiboSendActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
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
