/*
 * Downloads a list of image sources one after another and acts as the DownloadListener of each
 * BytesDownloadTask it starts. Sources are queued with addSource, then startLoading fetches the
 * one at index. onSuccess hands the bytes to the ImageCallback and moves index forward, while
 * onFailure decides whether to skip to the next source or stop. The index field is the only cursor
 * these methods share, so each completion drives the next request.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpStatus;

public final class SourceLoader implements DownloadListener
{

    public final class Source
    {
        public Source()
        {
        }
        public String url;
        public int width;
        public int height;
    }

    private ArrayList<Source> sources = new ArrayList<Source>();
    private BytesDownloadTask currentDownload = null;
    private DownloadListener listener = null;

    private ImageCallback callback;

    private int index = 0;

    private Context context;

    public final boolean isExhausted()
    {
        // True once index reaches the last source, before that source has finished: with three
        // sources, index 2 already counts as exhausted.
        return this.sources.size() == 0 || this.index >= this.sources.size() - 1;

    }

    public SourceLoader(Context context, ImageCallback callback)
    {
        this.callback = null;
        this.context = context;
        this.listener = null;
        Log.e("listener", this.listener+"");
        this.callback = callback;
    }

    public final void addSource(String url, int width, int height)
    {
        Source source = new Source();
        source.width = width;
        source.height = height;
        source.url = url;
        this.sources.add(source);
    }

    public final void startLoading()
    {
        if (!NetworkUtil.isNetworkConnected(this.context))
        {
            // Passing this as the result makes onFailure skip all handling, so an offline start
            // reports nothing to the listener.
            this.onFailure(this);
        }
        else
        {
        
            try
        {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        	// An index past the end also goes through onFailure(this) and is therefore silent.
        	if (this.sources.size() == 0 || this.index > this.sources.size() - 1)
            {
                onFailure(this);
            }
            else
            {
                Log.e("loadItemIndex", "" + this.index);
                Source source = this.sources.get(this.index);
                // A source with a null url starts no download, so the chain stops at it without
                // any callback.
                if (source.url != null)
                {
                   	currentDownload = new BytesDownloadTask(this.context, this,
                            new ByteArraySink(), source);
                    currentDownload.resume();
                    currentDownload.execute();
                }
            }      
        }
    }

    // 取消下载操作
    public final void cancel()
    {
        if (this.currentDownload != null)
        {
            this.currentDownload.cancel();
        }

    }

    @Override
    public final void onStart()
    {
        if (this.listener != null)
        {
            this.listener.onStart();
        }

    }

    @Override
    public final void onFailure(Object result)
    {
        if (!(result instanceof SourceLoader))
        {
            // 0: 普通失败, 1: 已取消, 2: 404
            int code = 0;

            // Checked before the 404 test, so a cancelled request whose response code is 404 is
            // still treated as a 404.
            if (this.currentDownload.isCancelRequested())
            {
                code = 1;
            }

            if (this.currentDownload.getResponseCode() == HttpStatus.SC_NOT_FOUND)
            {
                code = 2;
            }

            // Plain failures and 404s both skip to the next source while one remains; only
            // cancellation stops at once.
            if (code == 0 && this.index < this.sources.size() - 1)
            {
                this.index++;
                this.startLoading();
            }
            else if (code == 0 && this.index >= this.sources.size() - 1)
            {
                if (this.listener != null)
                {
                    this.listener.onFailure(null);
                }
            }
            else if (code == 1)
            {
                if (this.listener != null)
                {
                    this.listener.onFailure(null);
                }
            }
            else if (this.index < this.sources.size() - 1)
            {
                this.index++;
                this.startLoading();
            }
            else if (this.index >= this.sources.size() - 1)
            {
                if (this.listener != null)
                {
                    // Only a 404 on the last source reports SC_NOT_FOUND; other final failures
                    // pass null.
                    this.listener.onFailure(HttpStatus.SC_NOT_FOUND);
                }
            }
        }

    }

    @Override
    public final void onSuccess(Object result)
    {
             
    	// With no ImageCallback the result is ignored and the chain stops here.
    	if (callback != null)
        {
            if (this.index > this.sources.size() - 1)
            {
               
                if (this.listener != null)
                {
                    listener.onSuccess(null);
                }
            }
            else
            {
                if (result != null)
                {
                    // The download task's result is cast to its DownloadResult, which carries the
                    // size and data passed on below.
                    BytesDownloadTask.DownloadResult downloadResult = (BytesDownloadTask.DownloadResult) result;
                    this.callback.onImageReady(downloadResult.width,
                            downloadResult.height,
                            downloadResult.data);
                }

                // After the last source the listener gets onSuccess(null); otherwise the next
                // source is fetched.
                if (this.index >= this.sources.size() - 1)
                {
                	if(listener != null){
                		listener.onSuccess(null);
                	}
                }
                else
                {
                    this.index++;
                    this.startLoading();
                }
            }
        }
  
    }

    @Override
    public final void onProgress(Object userData, long downloaded, long total)
    {
        if(this.listener != null){
        	this.listener.onProgress(userData,downloaded,total);
        }
    }
}
