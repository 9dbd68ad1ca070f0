package com.duanqu.aizhufu.util;

/**
 * Download callbacks. BytesDownloadTask calls all of them on the UI thread.
 */
public interface DownloadListener
{
    public void onStart();

    public void onFailure(Object result);

    public void onSuccess(Object result);

    public void onProgress(Object userData, long downloaded, long total);
}
