package com.duanqu.aizhufu.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * writes to the file fileName in directory under the storage root, as openOutputStream opens it.
 * getResult is always null. close ends the writing.
 */
public final class FileSink implements DataSink, Closeable
{
    private String directory;
    private OutputStream output;

    public FileSink(String directory, String fileName)
    {
        this.directory = directory;
        this.output = StorageUtil.openOutputStream(directory, fileName);
    }

    @Override
    public final int write(byte[] bytes, int length)
    {
        // output is null when the file already existed or could not be created. Writes are then
        // dropped, write errors are only printed, and 0 is always returned.
        if (this.output != null)
        {
            try
            {
                this.output.write(bytes, 0, length);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return 0;
    }

    @Override
    public final Object getResult()
    {
        return null;
    }

    @Override
    public final void close() throws IOException
    {
        if (this.output != null)
        {
            this.output.close();
        }
    }
}
