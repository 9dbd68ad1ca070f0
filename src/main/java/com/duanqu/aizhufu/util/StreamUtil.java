/*
 * Reads an input stream fully into a byte array.
 */
package com.duanqu.aizhufu.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil
{
	/**
	 * 读取输入流的所有字节
	 */
    public static byte[] readAll(InputStream is)
    {
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int len = 0;

            // Reading stops at end of stream or at a zero-length read; the stream is closed on
            // success and failure alike, and an IOException yields null.
            while ((len = is.read(buf)) > 0)
            {
                output.write(buf, 0, len);
            }
            is.close();

            byte[] arr = output.toByteArray();
            output.close();

            return arr;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                is.close();
            }
            catch (IOException ex)
            {
            }
        }

        return null;
    }
}
