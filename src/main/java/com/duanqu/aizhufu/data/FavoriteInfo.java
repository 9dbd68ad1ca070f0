/*
 * A mutable bean for one saved favorite: an id, its text content, and an image held as raw bytes,
 * as a URI and as a file URI.
 */
package com.duanqu.aizhufu.data;

public class FavoriteInfo {
    private int id;
    private String content;
    /**
     * getImage returns the stored array itself, so writes through it change this object.
     */
    private byte[] image;
    private String imageUri;
    private String imageFileUri;

    public FavoriteInfo() {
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

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getImageFileUri() {
        return imageFileUri;
    }

    public void setImageFileUri(String imageFileUri) {
        this.imageFileUri = imageFileUri;
    }
}
