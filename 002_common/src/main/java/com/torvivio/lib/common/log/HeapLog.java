/*
 * Samples system memory and this process's heap on a background thread, appending one CSV row per
 * interval to a log file, with values in megabytes. start spawns a thread that executes run, and
 * stop interrupts it and waits up to two seconds. The header row is written only when the file is
 * empty, so repeated sessions append to one table.
 */
package com.torvivio.lib.common.log;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.torvivio.lib.common.util.SdkUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HeapLog implements Runnable {
	private ActivityManager mAm;
	private final File mLogFile;
	private final int mInterval;
	private Thread mThread;
	
	/**
	 * @param interval in milliseconds
	 */
	public HeapLog(Context context, File logFile, int interval) {
		mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mLogFile = logFile;
		mInterval = interval;
	}
	
	public void start() {
		mThread = new Thread(this);
		mThread.start();
	}
	
	public void stop() {
		if (mThread != null) {
			mThread.interrupt();
			try {
				// The bounded wait keeps stop from blocking the caller more than two seconds; the
				// reference is cleared even if the thread is still finishing.
				mThread.join(2000);
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void run() {
		final float MB = 1024f * 1024f;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.KOREAN);
		
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(mLogFile, true), true);
			// A length below one byte means a new or empty file, so the header goes in first.
			if (mLogFile.length() < 1) {
				writer.printf("time,sys_total,sys_th,sys_free,heap_max,heap_total,heap_free,heap_used\n");
			}
		} catch (IOException e) {
		}
		
		while (!Thread.interrupted()) {
			try {
				Thread.sleep(mInterval);
			} catch (InterruptedException e) {
				// An interrupt during sleep clears the interrupted flag, so breaking here is what
				// ends the loop.
				break;
			}
			
			mAm.getMemoryInfo(memInfo);
			// A value of -1 marks total memory as unavailable before Jelly Bean, where totalMem
			// cannot be read.
			float systemMemTotal = -1;
			if (SdkUtils.isJellyBeanSupported()) {
				systemMemTotal = memInfo.totalMem / MB;
			} 
			float systemMemThreshold = memInfo.threshold / MB;
			float systemMemAvailable = memInfo.availMem / MB;
			
			Runtime rt = Runtime.getRuntime();
			float heapMax = rt.maxMemory() / MB;
			float heapTotal = rt.totalMemory() / MB;
			float heapFree = rt.freeMemory() / MB;
			float heapUsed = heapTotal - heapFree;
			
			// If opening the file failed, sampling continues but no rows are written.
			if (writer != null) {
				writer.printf("%s,%f,%f,%f,%f,%f,%f,%f\n", format.format(new Date()),
						systemMemTotal, systemMemThreshold, systemMemAvailable, 
						heapMax, heapTotal, heapFree, heapUsed);
			}
		}
		
		if (writer != null)
			writer.close();
	}

}
