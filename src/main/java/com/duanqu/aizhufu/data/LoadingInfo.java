/*
 * A bean pairing an icon URI with an int flag, both set only through the setters.
 */
package com.duanqu.aizhufu.data;

public class LoadingInfo {
    private String iconUri;
    private int flag;

    public LoadingInfo() {
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
