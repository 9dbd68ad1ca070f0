/*
 * A serializable record of a timed SMS: an id, the recipients' names and numbers each as one
 * string, the message, a send time and a state. numberList, message and sendtime are public, so
 * they can be read or set directly as well as through the accessors.
 */
package com.duanqu.aizhufu.data;

import java.io.Serializable;

public class TimerSmsInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    /**
     * nameList and numberList each hold a whole list in a single string.
     */
    private String nameList;
    public String numberList;
    public String message;
    public long sendtime;
    private int state;

    public TimerSmsInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNameList() {
        return nameList;
    }

    public void setNameList(String nameList) {
        this.nameList = nameList;
    }

    public String getNumberList() {
        return numberList;
    }

    public void setNumberList(String numberList) {
        this.numberList = numberList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
