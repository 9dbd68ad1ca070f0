/*
 * Holds the number, desc and url text; each stays null when absent.
 */
package com.duanqu.aizhufu.data;

public class Version {
    public String number;
    public String desc;
    public String url;
}
