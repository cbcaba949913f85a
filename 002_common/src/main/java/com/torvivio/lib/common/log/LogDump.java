/*
 * Writes a system dump, service dump or logcat snapshot to a file. It feeds a shell redirect
 * command to a spawned sh process through its standard input, and exec writes each command line,
 * closes input and waits for the shell to exit.
 */
package com.torvivio.lib.common.log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class LogDump {

	public static void dumpstate(File file) {
		String[] commands = { 
			"dumpstate > " + file.getAbsolutePath() 
		};
		exec(commands);
	}
	
	public static void dumpsys(File file) {
		String[] commands = { 
			"dumpsys > " + file.getAbsolutePath() 
		};
		exec(commands);
	}
	
	/**
	 * -d dumps the current buffer and exits instead of streaming, which lets the shell finish.
	 */
	public static void logcat(File file) {
		String[] commands = { 
			"logcat -d -v time > " + file.getAbsolutePath()
		};
		exec(commands);
	}
	
	private static void exec(String[] commands) {
		Process p;
		try {
			p = Runtime.getRuntime().exec("/system/bin/sh -");
			DataOutputStream out = new DataOutputStream(p.getOutputStream());
			for (String command : commands) {
				out.writeBytes(command + "\n"); 
		    }
			out.close();
			// The shell exits once stdin is closed and its commands have run; waiting reaps it.
			p.waitFor();
		} catch (IOException e) {
			// I/O failures are only printed, so the caller gets no signal that the dump is
			// missing.
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Restores the interrupt status that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}
}
