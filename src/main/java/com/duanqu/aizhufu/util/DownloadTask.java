/*
 * Downloads one URL on a background thread into a DataSink and reports start, progress and outcome
 * to a DownloadListener on the UI thread. setup must run before execute, because onPreExecute
 * already calls the listener. doInBackground returns 0 for success or 1 for failure, and
 * onPostExecute maps that to onSuccess or onFailure, both called with a null argument.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class DownloadTask extends
		AsyncTask<Object, Long, Object>
{
	private Context context;
	public String url;
	private DownloadListener listener = null;
	private int responseCode;
	private int	retryCount = 0;
	private volatile boolean cancelled = false;
	private DataSink byteSink = null;

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		listener.onStart();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return download();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		// The result is always the Integer returned by download, where 0 means the whole body was
		// read.
		if ((Integer) result == 0)
		{
			listener.onSuccess(null);
		}
		else
		{
			listener.onFailure(null);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values)
	{
		super.onProgressUpdate(values);
		// values[0] is the number of bytes read so far and values[1] is the Content-Length, which
		// is -1 when the server sends none.
		listener.onProgress(null, values[0], values[1]);
	}

	public void setup(Context context, DownloadListener listener, DataSink byteSink, String url)
	{
		this.listener = listener;
		this.context = context;
		this.url = url;
		this.byteSink = byteSink;
	}

	/**
	 * Returns 1 at once when setup was skipped or given a null url or listener. Otherwise the
	 * result is also 1 for a non-200 status, an exception, more than 100 empty reads,
	 * cancellation, or a body shorter than Content-Length. The connection manager is shut down and
	 * a Closeable sink is closed in every case.
	 */
	private Integer download()
	{
		int result;
		if (listener == null || this.url == null) {
			return 1;
		}
		String url = this.url;

		HttpClient httpClient = new HttpClientFactory().createHttpClient(context);
		HttpGet httpRequest = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			System.out.println("url:"+url);
			System.out.println("ResponseCode:"+responseCode);
			if (responseCode == HttpStatus.SC_OK) {
				HttpEntity resEntity = httpResponse.getEntity();
				InputStream inputStream = resEntity.getContent();
				long totalReadSize = 0;
				long totalSize = resEntity.getContentLength();
				byte[] buffer = null;
				int onceReadSize = 0;
				// smaller buffer on WAP connections
				if (NetworkUtil.isWapConnection(context))
					buffer = new byte[1024 * 10];
				else
					buffer = new byte[1024 * 50];
                Log.e("----------doInBackground_start", "start " + this);
				// an unknown length (-1) reads until the end of the stream
				while (!cancelled && (totalSize < 0 || totalReadSize < totalSize)) {
                    Log.e("---------start", "start");
					onceReadSize = inputStream.read(buffer);
                    Log.e("---------end", "end");
					if (onceReadSize > 0) {
						totalReadSize += onceReadSize;
						byteSink.write(buffer, onceReadSize);
						publishProgress(new Long[] { totalReadSize, totalSize });
                        Log.e("---------end_1", "end_1");
					} else if (onceReadSize < 0) {
						break;
					} else {
                        Log.e("---------onceReadSize <= 0", "onceReadSize <= 0");
						// Reads that return 0 bytes are counted across the whole download. The
						// 101st one ends the loop, and the check below then fails the download.
						retryCount++;
						if (retryCount > 100) {
							break;
						}
					}
				}
                Log.e("----------finish", "finish " + this);
				inputStream.close();

				if (retryCount > 100) {
					result = 1;
				} else if (cancelled) {
					result = 1;
				} else if (totalReadSize < totalSize) {
					result = 1;
				} else {
					result = 0;
				}
			} else {
				result = 1;
			}
		} catch (Exception e) {
			Log.e("+++++++++++Exception_3", e.getMessage()+ " "+this);
			e.printStackTrace();
			result = 1;
		} finally {
            Log.e("----------finally", "finally " + this);
			httpClient.getConnectionManager().shutdown();
			if (byteSink instanceof Closeable) {
				try {
					((Closeable) byteSink).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        Log.e("----------doInBackground_return", "return " + this);
		return result;
	}
}
