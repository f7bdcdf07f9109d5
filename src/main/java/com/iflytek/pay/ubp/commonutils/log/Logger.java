package com.iflytek.pay.ubp.commonutils.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs to logcat; a logger from log2File also appends each line to name.log in the cache dir.
 */
public class Logger {
	private static final String TAG = "WeixinPay";
	private static final Logger LOGCAT = new Logger(null);
	private final File file;

	private Logger(File file) {
		this.file = file;
	}

	public static Logger log() {
		return LOGCAT;
	}

	public static Logger log2File(String name) {
		// Android sets java.io.tmpdir to the app's cache dir.
		return new Logger(new File(System.getProperty("java.io.tmpdir"), name + ".log"));
	}

	public void d(String msg) {
		Log.d(TAG, msg);
		write("D " + msg);
	}

	public void e(String msg) {
		Log.e(TAG, msg);
		write("E " + msg);
	}

	public void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
		write("E " + msg + " " + t);
	}

	/**
	 * Opens, appends and closes the file on every call. A failed write is only logged to logcat
	 * and never thrown, so logging can't break the caller.
	 */
	private void write(String line) {
		if (file == null) return;
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(line + "\n");
		} catch (IOException e) {
			Log.e(TAG, "write " + file, e);
		}
	}
}
