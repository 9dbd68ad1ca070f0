/*
 * Collects written bytes in memory and returns them as one byte array.
 */
package com.duanqu.aizhufu.util;

import java.io.ByteArrayOutputStream;

public final class ByteArraySink
    implements DataSink
{
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Appends the first size bytes and always returns 0.
     */
    public int write(byte[] buffer, int size) {
        this.buffer.write(buffer, 0, size);

        return 0;
    }

    public Object getResult() {
        return buffer.toByteArray();
    }
}
