/*
 * Fetches one page of blessings for a subject from the server and parses the XML reply. It also
 * queues missing blessing icons into a SourceLoader. fetchBlesses leaves the server time of a
 * first-page request in the public systemTime field, for callers to read after it returns.
 * preloadIcons fills the loader on a background thread and starts it on the UI thread.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.duanqu.aizhufu.data.BlessInfo;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class BlessLoader {
    /**
     * Reset to 0 at the start of every fetch and set only when a first page (lastBlessId 0)
     * parses. Reading it after a later page or after a failed request gives 0.
     */
    public static long systemTime = 0;

    private static int	totalCount = 0;

    /**
     * Returns the parsed list on HTTP 200 and null for any other status. Any exception during the
     * request or parsing also yields null. The client's connection manager is shut down in every
     * case.
     */
    public static List<BlessInfo> fetchBlesses(Context context, int subjectId, int lastBlessId) {
        systemTime = 0;

        // 解析xml
        BlessXmlHandler handler = new BlessXmlHandler();

        HttpClient httpClient = new HttpClientFactory().createHttpClient(context);
        String getUrl = ApiUrls.getInstance().subjectContentUrl(subjectId, lastBlessId);
        HttpGet getRequest = new HttpGet(getUrl);
        try {
            HttpResponse getResponse = httpClient.execute(getRequest);
            int statusCode = getResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                InputStream inputStream = getResponse.getEntity().getContent();
                XmlParserHelper.getInstance().parse(inputStream, handler);

                totalCount = handler.getTotalCount();

                if (lastBlessId == 0) {
                    systemTime = handler.getSysDateTime();
                    Log.e("sysDateTime_first", systemTime + "");
                }

                return handler.getBlesses();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Cancels whatever the loader was doing. Then, on a background thread, it adds each blessing
     * that has an icon URI but no icon yet, with 0 as the third argument. startLoading runs in
     * onPostExecute, so it always follows the queueing.
     */
    public static void preloadIcons(final List<BlessInfo> blessList, final SourceLoader loader) {
        loader.cancel();

        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {

                for (int i = 0; i < blessList.size(); i++) {
                    BlessInfo blessInfo = blessList.get(i);
                    if (blessInfo.getIconUri() != null
                            && blessInfo.getIcon() == null) {
                        loader.addSource(blessInfo.getIconUri(), blessInfo.getId(), 0);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                loader.startLoading();
            }

        }.execute();
    }

}
