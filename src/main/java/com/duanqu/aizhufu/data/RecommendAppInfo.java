/*
 * A bean for one recommended app: its icon, title and content as ints, and a download URL string.
 */
package com.duanqu.aizhufu.data;

public class RecommendAppInfo {
    /**
     * icon, title and content are ints, so they hold no text or image data themselves.
     */
    private int icon;
    private int title;
    private int content;
    private String downloadUrl;

    public RecommendAppInfo() {
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public int getContent() {
        return content;
    }

    public void setContent(int content) {
        this.content = content;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
