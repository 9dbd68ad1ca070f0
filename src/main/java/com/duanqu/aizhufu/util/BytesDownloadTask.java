/*
 * Fetches one URL on a background thread, passes each chunk to a DataSink and reports start,
 * progress and outcome to a DownloadListener. onPreExecute calls onStart on the UI thread.
 * doInBackground runs download(), which sets responseCode, errorCode and emptyReads and returns 0
 * or 1. onPostExecute then reads the sink and calls either onSuccess or onFailure. The constructor
 * used decides what the listener receives: with a Source it gets a DownloadResult, and with a bare
 * URL it gets the byte array or an error code. cancel() can be called from another thread because
 * cancelled is volatile.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads one URL on a background thread into a DataSink and reports to a DownloadListener on
 * the UI thread. The status passed to onPostExecute is 0 for success and 1 for any failure.
 */
public final class BytesDownloadTask extends AsyncTask
{
    /**
     * Read buffer size in bytes when NetworkUtil reports a WAP connection. LARGE_BUF_SIZE (51200)
     * is used on any other connection.
     */
    private static final int SMALL_BUF_SIZE = 10240;
    private static final int LARGE_BUF_SIZE = 51200;

    /**
     * Limit on reads that return 0 bytes. The check is emptyReads > 100, so the 101st such read
     * ends the loop.
     */
    private static final int MaxEmptyReads = 100;

    private SourceLoader.Source source;
    private DownloadListener listener = null;

    private DownloadResult result;
    private Context context = null;
    /**
     * Set from the status line in download(). It stays 0 if the request threw before a reply or
     * never ran.
     */
    private int responseCode;

    private int errorCode = 0;

    /**
     * Never reset after a successful read, so it counts every zero-length read in the download,
     * not just reads in a row.
     */
    private int emptyReads = 0;
    private volatile boolean cancelled = false;

    /**
     * Only used when no Source was given. A Source's own url takes precedence in download().
     */
    public String url;
    private DataSink sink = null;

    /**
     * URL-only form. Success reports the raw byte array, and failure reports null or an error
     * code. No DownloadResult is created, since this form never reports one.
     */
    public BytesDownloadTask(Context context, DownloadListener listener,
            DataSink sink, String url)
    {
        this.listener = listener;
        this.context = context;
        this.url = url;
        this.sink = sink;
    }

    /**
     * Source form. The source's width and height are copied into the result on success and on
     * failure.
     */
    public BytesDownloadTask(Context context, DownloadListener listener,
            DataSink sink, SourceLoader.Source source)
    {
        this.listener = listener;
        this.context = context;
        this.source = source;
        this.sink = sink;
        this.result = new DownloadResult();
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
        // The listener is required: onStart is called here unconditionally, before download()
        // makes its own check of the listener.
        this.listener.onStart();
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return this.download();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // download() only returns 0 or 1, so this cast always sees an Integer.
        Integer resultStatus = (Integer) result;
        super.onPostExecute(resultStatus);

        // The sink is read on every path, but its data is only passed on when the status is 0.
        Object data = this.sink.getResult();
        byte[] imgBytes = null;
        if (resultStatus.intValue() == 0)
        {
            if (this.source != null)
            {
                if (data != null)
                {
                    imgBytes = (byte[]) data;
                    this.result.data = imgBytes;
                }

                // The size is copied even when the sink returned null, so a success can carry
                // width and height with a null data array.
                this.result.width = this.source.width;
                this.result.height = this.source.height;
                this.listener.onSuccess(this.result);

            }
            else if (this.url != null)
            {

                if (data != null)
                {
                    imgBytes = (byte[]) data;
                }

                // If the sink returned null, the URL form reports success with a null array.
                this.listener.onSuccess(imgBytes);
            }
        }
        else
        {
            if (this.source != null)
            {
                this.result.data = null;
                this.result.width = this.source.width;
                this.result.height = this.source.height;
                this.listener.onFailure(this.result);
            }
            else if (this.url != null)
            {
                // errorCode is 1 only when the request threw. A non-200 reply or an incomplete
                // read leaves it at 0, and the listener gets null.
                if (this.errorCode == 0)
                {
                    this.listener.onFailure(null);
                }
                else
                {
                    this.listener.onFailure(this.errorCode);
                }
            }

        }
    }

    @Override
    protected final void onProgressUpdate(Object[] values)
    {
        // Index 0 is the bytes downloaded so far and index 1 is the content length.
        Long[] longValues = (Long[]) values;
        super.onProgressUpdate(longValues);

        // The listener's first argument is always null. The others are the downloaded count and
        // the total, which is -1 when the length is unknown.
        this.listener.onProgress(null, longValues[0].longValue(),
                longValues[1].longValue());
    }

    /**
     * Returns 1 without any request when there is no listener or no URL.
     */
    private Integer download()
    {
        // Defaults to failure. Without a listener or URL the method returns 1 and leaves errorCode
        // at 0, so the URL form reports onFailure(null).
        Integer result = 1;
        String url = null;
        if (this.source != null)
        {
            url = this.source.url;
        }
        else if (this.url != null)
        {
            url = this.url;
        }

        if(this.listener != null && url != null)
        {
            // A new client is made on every call and its connection manager is shut down in the
            // finally block below.
            HttpClientFactory factory = new HttpClientFactory();
            HttpClient client = factory.createHttpClient(this.context);
            HttpGet get = new HttpGet(url);
            try
            {
                HttpResponse response = client.execute(get);
                responseCode = response.getStatusLine().getStatusCode();
                System.out.println("url:" + url);
                System.out.println("ResponseCode:" + responseCode);
                if (responseCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    // getContentLength is -1 when the length is unknown. The loop then reads to the
                    // end of the stream.
                    long total = entity.getContentLength();

                    long downloaded = 0;
                    int len = 0;

                    byte[] buf;
                    //根据网络是否为Wap接入点选择对应缓存大小
                    if(NetworkUtil.isWapConnection(context)){
                    	buf = new byte[SMALL_BUF_SIZE];
                    }
                    else{
                    	buf = new byte[LARGE_BUF_SIZE];
                    }
                    // Stops on cancel, once total bytes have arrived, at the end of the stream, or
                    // after more than MaxEmptyReads reads that return nothing.
                    while (!this.cancelled && (total < 0 || downloaded < total))
                    {
                        len = is.read(buf);
                        if (len > 0)
                        {
                        	downloaded += len;

                        	// buf is overwritten by the next read, so only its first len bytes are
                        	// valid, and only during this call.
                        	sink.write(buf, len);

                            // Example: with total 102400 and the large buffer full on the first
                            // read, this publishes {51200, 102400}.
                            this.publishProgress(new Long[]{Long.valueOf(downloaded), Long.valueOf(total)});
                            // Skips the empty-read counting below, because that counter is only
                            // for reads that return 0.
                            continue;
                        }
                        // A body shorter than total fails the check below.
                        if (len < 0)
                        {
                            break;
                        }

                        // 读不到数据的次数超过上限时放弃
                        this.emptyReads++;
                        if (this.emptyReads > MaxEmptyReads)
                        {
                            break;
                        }
                    }
                    is.close();

                    // A cancel that arrives after the last byte still turns the result into a
                    // failure.
                    if (this.emptyReads > MaxEmptyReads || cancelled == true ||
                            downloaded < total)
                    {
                        result = 1;
                        this.errorCode = 0;
                    }
                    else
                    {
                        result = 0;
                    }
                }
                else
                {
                    // Any status other than 200 is a plain failure with errorCode 0, and the body
                    // is not read.
                    result = 1;
                    this.errorCode = 0;
                }
            }
            catch (Exception e)
            {
                // Only this path sets errorCode to 1, which the URL form passes to onFailure as an
                // Integer.
                errorCode = 1;
                result = 1;
                Log.e("+++++++++++Exception_3", e.getMessage() + " "+this);
                e.printStackTrace();
            }
            finally
            {
                // Runs on every path, so the connections are released even after an exception.
                client.getConnectionManager().shutdown();
            }
        }

        return result;
    }

    /**
     * Only sets a flag. The read loop checks it between chunks, so a read already in progress
     * completes first.
     */
    public final void cancel()
    {
        this.cancelled = true;
    }

    public final void resume()
    {
        // Clears the flag. It matters only while the read loop is still running, and it also
        // removes a late cancel from the final check.
        this.cancelled = false;
    }

    public final boolean isCancelRequested()
    {
        return this.cancelled;
    }

    public final int getResponseCode()
    {
        // Returns 0 until download() has received a status line.
        return responseCode;
    }
    /**
     * data is null on failure; width and height come from the source.
     */
    public final class DownloadResult
    {
        public DownloadResult()
        {
        }

        public byte[] data;

        public int width;

        public int height;
    }
}
