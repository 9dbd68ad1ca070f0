/*
 * A serializable bean for one subject: its id, name, display order and visibility, an icon as a
 * URI and as bytes, a total count, two update times and three int flags. Each field is a plain
 * value set through its setter; none is checked or derived from another.
 */
package com.duanqu.aizhufu.data;

import java.io.Serializable;

public class SubjectInfo implements Serializable {
    /**
     * Fixed at 1, so serialized copies still match this class as long as its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    /**
     * lastUpdateTime and contentLastUpdateTime are separate longs, so the subject and its content
     * each keep their own time.
     */
    private long lastUpdateTime;
    private String iconUri;
    private int flag;
    private int blessUpdateFlag;
    /**
     * Serialized with the object, so a copy sent in an Intent carries the whole icon array.
     */
    private byte[] icon;
    private int totalCount;
    private long contentLastUpdateTime;
    private int orderNo;
    /**
     * An int rather than a boolean; whatever value the setter receives is kept.
     */
    private int isShow;
    private int updateFlag;

    public SubjectInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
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

    public int getBlessUpdateFlag() {
        return blessUpdateFlag;
    }

    public void setBlessUpdateFlag(int blessUpdateFlag) {
        this.blessUpdateFlag = blessUpdateFlag;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public long getContentLastUpdateTime() {
        return contentLastUpdateTime;
    }

    public void setContentLastUpdateTime(long contentLastUpdateTime) {
        this.contentLastUpdateTime = contentLastUpdateTime;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        this.updateFlag = updateFlag;
    }
}
