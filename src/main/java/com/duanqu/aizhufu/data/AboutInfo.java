/*
 * A bean holding one text value, with a getter and setter.
 */
package com.duanqu.aizhufu.data;

public class AboutInfo {
    private String text;

    public AboutInfo() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
