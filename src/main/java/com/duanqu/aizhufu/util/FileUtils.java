/*
 * File helpers: a recursive copy between two paths and a read of a URI's content into memory. Both
 * report failure through their return value, 0 or null, and log the exception instead of throwing
 * it.
 */
package com.duanqu.aizhufu.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

	// returns 1 on success, 0 if the source is missing or copying a file failed
	public static int copyFileOrDir(String strPath, String strDestPath) {
		File srcFile = new File(strPath);
		File destFile = null;
		String oldPath;
		if (!srcFile.exists()) {
		    System.out.println(strPath + "  Not Exists. ");  
		    return 0;  
		}
		// Creates the destination's parent directory first, e.g. "/a/b/c.jpg" gives "/a/b"; a
		// destination with no "/" makes lastIndexOf return -1 and substring throw.
		oldPath = strDestPath.substring(0, strDestPath.lastIndexOf("/"));
		if (oldPath != null) {
			File oldFile = new File(oldPath);
			if (!oldFile.exists()) {
				oldFile.mkdirs();
			}
		}
		destFile = new File(strDestPath);
		try {
			// An empty destination file is created only when the source is a file; a directory
			// source is handled below.
			if (srcFile.isFile() && !destFile.exists()) {
				destFile.createNewFile();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (srcFile.isFile()) {
			// Copies in 10240-byte chunks until read returns -1.
			int length = 10240;
			byte[] buff = new byte[length];
			FileInputStream fin = null;
			FileOutputStream fout = null;
		    try {  
		    	fin = new FileInputStream(srcFile);
				fout = new FileOutputStream(destFile);
		        int size;
		        while ((size = fin.read(buff)) != -1) { 
		        	fout.write(buff, 0, size); 
		        }
		    } catch (IOException e) {
		       e.printStackTrace();
		       return 0;
		    } finally {
		    	try {
		    		if (fin != null) {
		    			fin.close();
		    		}
		    		if (fout != null) {
		    			fout.close();
		    		}
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}
		    }
		} else if (srcFile.isDirectory()) {
			// Each entry is copied recursively; one failed entry makes the result 0 but the
			// remaining entries are still copied.
			if (!destFile.exists()) {
				destFile.mkdirs();
			}
			String[] filelist = srcFile.list();
			int copied = 1;
			for (int i = 0; i < filelist.length; i++) {  
			    if (copyFileOrDir(strPath + "/" + filelist[i], strDestPath + "/" + filelist[i]) == 0) {
			    	copied = 0;
			    }
			}  
			return copied;
		}  
		return 1;
	}

	/**
	 * Returns the whole content as one array, or null on any exception or OutOfMemoryError while
	 * reading.
	 */
	public static byte[] readUriBytes(Context context, Uri uri) {
		// The cast needs an Activity; any other Context throws ClassCastException.
		ContentResolver cr = ((Activity) context).getContentResolver();
		ByteArrayOutputStream imgByIs = null;
		byte[] buffer = new byte[1024];
		InputStream input = null;
        imgByIs = new ByteArrayOutputStream();
        try {
            input = cr.openInputStream(uri);
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                imgByIs.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        } finally {
        	try {
        		if (input != null) {
        			input.close();
        		}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
		return imgByIs.toByteArray();
	}
}
