/*
 * Takes data in chunks through write and hands back what it built through getResult.
 */
package com.duanqu.aizhufu.util;

public interface DataSink {
    public int write(byte[] data, int len);
    public Object getResult();
}
