/*
 * Writes chunks passed to write into a private app file that the constructor opens for overwrite
 * and close releases.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * writes received data to a private file in the app's files directory, replacing its content. The
 * previous content is first read into existingData. close ends the writing
 */
public final class FileDataSink implements DataSink, Closeable {
	private byte[] existingData = null;
	private FileOutputStream fileOut;
	private Context context;
	private String fileName;

	public FileDataSink(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
		try {
			File file = new File(this.context.getFilesDir() + "/" + this.fileName);
			Log.e("getPath", file.getPath());
			if (file.exists()) {
				FileInputStream fileIn = this.context.openFileInput(this.fileName);
				// The array is sized from available() and filled by a single read call.
				existingData = new byte[fileIn.available()];
				fileIn.read(existingData);
				fileIn.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Opening with MODE_PRIVATE replaces the old content, so the old bytes have to be read
			// before this line.
			fileOut = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int write(byte[] data, int size) {
		try {
			fileOut.write(data, 0, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Object getResult() {
		// Returns null in every case.
		return null;
	}

	@Override
	public void close() throws IOException {
		if (fileOut != null) {
			fileOut.close();
		}
	}
	
}
