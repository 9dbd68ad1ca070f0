/*
 * Single callback through which a proxy's host and port are handed over.
 */
package com.duanqu.aizhufu.util;

/**
 * Takes the proxy found by NetworkUtil.loadProxy; host is null for none.
 */
public interface ProxyReceiver {
	void setProxy(String host, int port);
}
