/*
 * Mutable static defaults: signedContent starts null and the other fields start at 0 or 1.
 */
package com.duanqu.aizhufu.application;

/**
 * 默认设置，首次启动时写入setting表
 */
public final class Setting {
	public static int signedOpen = 1;
	public static String signedContent = null;
	public static int browerModel = 0;
	public static int bindingOpen = 0;
}
