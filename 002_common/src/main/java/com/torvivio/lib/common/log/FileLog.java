/*
 * Wraps an auto-flushing PrintWriter over a file so callers can print formatted text. open returns
 * null instead of throwing when the file cannot be opened, and close accepts that null; every
 * other method forwards straight to the writer.
 */
package com.torvivio.lib.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileLog {
	
	private final PrintWriter mWriter;
	
	private FileLog(File f, boolean append) throws IOException {
		// With auto-flush on, println and printf flush on each call, while the plain write calls
		// stay buffered until flush or close.
		mWriter = new PrintWriter(new FileWriter(f, append), true);
	}
	
	public static FileLog open(File f, boolean append) {
		try {
			return new FileLog(f, append);
		} catch (IOException e) {
			// Callers must null-check the result before printing.
			return null;
		}
	}
	
	public static void close(FileLog log) {
		if (log != null && log.mWriter != null) {
			log.mWriter.flush();
			log.mWriter.close();
		}
	}
	
	public void printf(String format, Object... args) {
		mWriter.printf(format, args);
	}
	
	public void println() {
		mWriter.println();
	}
	
	public void write(char buf[], int offset, int count) {
		mWriter.write(buf, offset, count);
	}
	
	public void write(char[] buf) {
		mWriter.write(buf);
	}
	
	public void write(String str, int offset, int count) {
		mWriter.write(str, offset, count);
	}
	
	public void write(String str) {
		mWriter.write(str);
	}
	
	public void flush() {
		mWriter.flush();
	}
}
