/*
 * A mutable bean for one bless entry: its id, content text, an icon held as a URI, a file URI and
 * raw bytes, and a parentId pointing to a parent record. Every field keeps its Java default, zero
 * or null, until a setter runs.
 */
package com.duanqu.aizhufu.data;

public class BlessInfo {
    private int id;
    private String content;
    private String iconUri;
    private String iconFileUri;
    /**
     * getIcon and setIcon pass the same array reference in and out, so changes through either show
     * in this object.
     */
    private byte[] icon;
    private int parentId;

    public BlessInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public String getIconFileUri() {
        return iconFileUri;
    }

    public void setIconFileUri(String iconFileUri) {
        this.iconFileUri = iconFileUri;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
