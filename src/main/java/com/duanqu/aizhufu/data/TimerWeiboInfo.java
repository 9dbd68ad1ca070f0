/*
 * A serializable record of a timed Weibo post: an id, its message, an image as bytes, a file URI
 * and a URI, a send time and a state. Unlike TimerSmsInfo, every field is private and reached only
 * through the accessors.
 */
package com.duanqu.aizhufu.data;

import java.io.Serializable;

public class TimerWeiboInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String message;
    /**
     * Serialized with the object, so the image bytes travel with every copy; getImage returns this
     * same array, not a copy.
     */
    private byte[] image;
    private String imageFileUri;
    private String imageUri;
    /**
     * A long changed only through setSendtime.
     */
    private long sendtime;
    private int state;

    public TimerWeiboInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getImageFileUri() {
        return imageFileUri;
    }

    public void setImageFileUri(String imageFileUri) {
        this.imageFileUri = imageFileUri;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public long getSendtime() {
        return sendtime;
    }

    public void setSendtime(long sendtime) {
        this.sendtime = sendtime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
