/*
 * Element names VersionHandler compares without regard to case, plus a marker meaning no element
 * is open, which matches none of them.
 */
package com.duanqu.aizhufu.data;

public class XMLTarget {

    /**
     * 非法属性
     */
    public static final String XMLTARGET_INVALID = "000000";

    /**
     * 版本属性
     */
    public static final String XMLTARGET_VERSION_NUMBER = "number";
    /**
     * 描述属性
     */
    public static final String XMLTARGET_VERSION_DESC = "desc";
    /**
     * 下载地址属性
     */
    public static final String XMLTARGET_VERSION_URL = "url";
}
