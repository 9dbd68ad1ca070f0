/*
 * Places app files under the external storage root held in rootDir, creating directories on
 * demand. saveStream copies a stream into a new file and records its path in currentFile.
 * openOutputStream only opens a file that did not exist before. Both go through ensureDirectory,
 * which joins the relative dir onto rootDir.
 */
package com.duanqu.aizhufu.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageUtil
{
    public static String rootDir = null;

    static
    {
        // Read once when the class loads; rootDir is public, so any later change comes only from
        // reassigning it.
        rootDir = Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Path of the last file chosen by saveStream, set even when the copy later fails.
     */
    private static String currentFile;

    public static String getCurrentFile()
    {
        return currentFile;
    }

    public static boolean isSdCardMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only mounts return false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Copies is into rootDir/dir/filename. Returns false when filename, dir or is is null, when the
     * directory or a new file cannot be made, or when copying throws.
     */
    public static boolean saveStream(String dir, String filename,
            InputStream is)
    {
        boolean result = false;

        if (filename != null && is != null)
        {
            if (dir == null || !ensureDirectory(dir))
            {
                result = false;
            }
            else
            {
                // 设置sd卡文件路径
                currentFile = rootDir + "/" + dir + "/" + filename;
                File tmp = new File(currentFile);

                // 检查文件是否存在
                result = tmp.exists();
                // An existing name is not overwritten: result stays true and the copy goes to the
                // same path with an underscore and the current millisecond count appended, so
                // a.jpg becomes a.jpg_ followed by that number.
                if (!result)
                {
                    try
                    {
                        // If createNewFile returns false or throws, result stays false and nothing
                        // is written.
                        result = tmp.createNewFile();
                    }
                    catch (IOException e)
                    {
                    }
                }
                else
                {
                    // 文件已存在使用毫秒数来重命名
                    currentFile += "_" + System.currentTimeMillis();
                    tmp = new File(currentFile);

                    // 检测是否存在
                    if (!tmp.exists())
                    {
                        try
                        {
                            tmp.createNewFile();
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }

                if (result)
                {
                    FileOutputStream fos = null;
                    try
                    {
                        fos = new FileOutputStream(tmp);
                        // Copies in 256-byte chunks; the loop ends when read returns 0 or -1.
                        byte[] buf = new byte[256];
                        int len = 0,
                                totalReadSize = 0;
                        // The input stream is left open on every path; the caller owns it.
                        while ((len = is.read(buf)) > 0)
                        {
                            totalReadSize += len;
                            fos.write(buf, 0, len);

                        }
                        Log.e("totalReadSize",totalReadSize+"");
                        fos.flush();
                        fos.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        return false;
                    }
                    catch (IOException e)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (IOException ex)
                        {
                        }
                        return false;
                    }
                }
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * 确保指定目录
     */
    public static boolean ensureDirectory(String dir)
    {
    	boolean isSuccess = true;
        String path = rootDir + "/" + dir;
        File file = new File(path);
        // An existing path returns true without creating anything.
        if (!file.exists())
        {
            isSuccess = file.mkdirs();
            Log.e("*======isSuccess",isSuccess+"");
        }

        return isSuccess;
    }

    /**
     * 获取相应文件流
     */
    public static OutputStream openOutputStream(String dir, String name)
    {
        OutputStream output = null;
        
        String dirPath = rootDir + "/" + dir;
        
        String path = dirPath+"/"+name;
        
        // Returns null when the directory cannot be made, when the file already exists or when
        // creation fails; an existing file is never reopened, so FileSink then writes nothing.
        if (ensureDirectory(dir))
        {
            File file = new File(path);
            if (!file.exists())
            {
                try
                {
                    if (file.createNewFile())
                    {
                        // The caller owns the stream and must close it, as FileSink.close does.
                        output = new FileOutputStream(file);
                    }
                }
                catch (IOException e)
                {

                }
            }
        }

        return output;
    }
}
