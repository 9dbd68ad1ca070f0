/*
 * Feedback form that sends the user's suggestion text and an optional number to the server. On
 * submit it checks the network, records the result in Configuration.isNetworkAvailable and rejects
 * text that is empty or only the hint. It then builds an advice URL and runs a BytesDownloadTask
 * on it. SubmitListener drives the shared progressDialog from the task's callbacks and clears both
 * fields on success.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.aizhufu.application.Configuration;
import com.duanqu.aizhufu.util.ApiUrls;
import com.duanqu.aizhufu.util.ByteArraySink;
import com.duanqu.aizhufu.util.BytesDownloadTask;
import com.duanqu.aizhufu.util.DownloadListener;
import com.duanqu.aizhufu.util.NetworkUtil;
import com.duanqu.aizhufu.util.SearchHelper;
import com.mobclick.android.MobclickAgent;

public class SuggestionsActivity extends Activity {

	private int page = 1;
	private int pageSize = 10;
	private boolean canLoad = true;
	private boolean canSubmit = true;
	Button backButton;
	Button submitButton;
	TextView titleView;
	EditText contentEdit;
	EditText numberEdit;
	/**
	 * Created once in onCreate and reused by every submit; onStart shows it, and success or
	 * failure dismisses it.
	 */
	private ProgressDialog progressDialog;

	@Override
	public boolean onSearchRequested() {
		new SearchHelper();
		SearchHelper.openSearch(this);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestions);

		progressDialog = new ProgressDialog(SuggestionsActivity.this);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.suggestion));
		contentEdit = (EditText) findViewById(R.id.suggestion_editer);
		numberEdit = (EditText) findViewById(R.id.suggestion_editer_number);
		submitButton = (Button) findViewById(R.id.rightBtn);
		submitButton.setText(getString(R.string.submit));
		contentEdit.setHint(getString(R.string.suggestion_content));
		numberEdit.setHint(getString(R.string.suggest_number));
		Editable etext = contentEdit.getText();
		// Moves the cursor to the end of the current text.
		Selection.setSelection(etext, etext.length());

		Log.e("requestFocus", contentEdit.requestFocus() + "");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		// Flips the soft keyboard's visibility; if it is hidden at this point, this opens it over
		// the focused content field.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		Log.e("show", "show");
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isNetworkConnected(SuggestionsActivity.this)) {
					Configuration.isNetworkAvailable = false;
					Toast.makeText(SuggestionsActivity.this, getString(R.string.networkNotAvailable), Toast.LENGTH_SHORT).show();
				} else {
					Configuration.isNetworkAvailable = true;
					Editable etext = contentEdit.getText();
					// Text equal to the hint string also counts as empty, compared without case.
					if (etext.toString().equalsIgnoreCase("") || etext.toString().equalsIgnoreCase(getString(R.string.suggestion_content))) {
						Toast.makeText(SuggestionsActivity.this,
								getString(R.string.suggest_tip2),
								Toast.LENGTH_SHORT).show();
					} else {
						// The shared ApiUrls instance gets this activity as its context before
						// adviceUrl builds the request.
						ApiUrls.getInstance().context = SuggestionsActivity.this;
						// The request text is the content, then the suggestion_content_1 string,
						// then the number field. For example, content "slow" and number "123" give
						// "slow" + that string + "123"; with an empty number the text ends right
						// after the string.
						new BytesDownloadTask(SuggestionsActivity.this, new SubmitListener(),
								new ByteArraySink(),
								ApiUrls.getInstance().adviceUrl(
										etext.toString()+getString(R.string.suggestion_content_1)+numberEdit.getText().toString())).execute();
					}
				}
			}
		});

		backButton = (Button) findViewById(R.id.leftBtn);
		backButton.setText(getString(R.string.back));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	final class SubmitListener implements DownloadListener {

		@Override
		public void onFailure(Object result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgress(Object result, long current, long count) {

		}

		@Override
		public void onStart() {
			// The message is set before show so the dialog opens with the submit text.
			progressDialog.setMessage(getString(R.string.suggest_submit_suggest_now));
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSuccess(Object result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The fields are cleared only after success, so a failed send keeps what was typed.
			Toast.makeText(SuggestionsActivity.this, getString(R.string.suggest_submit_success), Toast.LENGTH_SHORT).show();
			contentEdit.setText("");
			numberEdit.setText("");
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Analytics errors are printed and swallowed so the screen keeps running.
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
}
