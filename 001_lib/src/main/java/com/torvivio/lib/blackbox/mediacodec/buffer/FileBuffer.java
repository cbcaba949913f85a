/*
 * A concurrent queue of entries, each pairing an access unit with an optional file path. put keeps
 * the unit in memory or writes it through the native buffer to a uniquely named temp file under
 * the root directory. get polls an entry and rebuilds file-backed units, and add and poll keep a
 * running sum of unit durations.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileBuffer extends ConcurrentLinkedQueue<FileBuffer.BufferInfo> {

	private static final long serialVersionUID = -5445774387747074897L;
	private static final SimpleDateFormat mSimpleDateFormant = new SimpleDateFormat("MMddHHmmssSSS", Locale.getDefault());
	private static int mSequence = 0;

	private final String mRootDir;
	
	private int mDuration = 0;
	private NativeBuffer mNativeBuffer;

	public FileBuffer() {
		mRootDir = null;
		init();
	}
	
	public FileBuffer(String dir) {
		mRootDir = dir;
		init();
	}

	protected BufferInfo put(AccessUnit au, boolean isReuse) {
		// Reuse stores the unit in memory with no path, even when a root directory exists. Without
		// a root directory, or when the native write fails, nothing is queued and null is
		// returned.
		if (isReuse) {
			au.isReused = true;
			BufferInfo info = new BufferInfo(au, null);
			add(info);
			return info;
		} else if (mRootDir != null) {
			// The name comes from the unit timestamp to the millisecond plus a running number, so
			// two units started in the same millisecond get their own paths. The formatter is
			// shared by all buffers, so it is used under its lock.
			final String path;
			synchronized (mSimpleDateFormant) {
				path = mRootDir + File.separator + mSimpleDateFormant.format(au.timestamp) + "-" + mSequence++ + ".tmp";
			}
			if (mNativeBuffer.putAccessUnit(au, path)) {
				au.path = path;
				BufferInfo info = new BufferInfo(au, path);
				add(info);
				return info;
			}
		}
		return null;
	}
	
	protected AccessUnit get() {
		BufferInfo info = poll();
		if (info != null) {
			// In-memory entries are returned as they are; file-backed ones are rebuilt by the
			// native buffer from the stored unit and its path.
			if (info.path == null) {
				return info.au;
			} else {
				return mNativeBuffer.newAccessUnit(info.au, info.path);
			}
		}
		return null;
	}
	
	@Override
	public boolean add(BufferInfo e) {
		if (super.add(e)) {
			// Entries without a unit are queued but add nothing to the sum.
			if (e.au != null) {
				addDuration(e.au.duration);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public BufferInfo poll() {
		BufferInfo info = super.poll();
		if (info != null && info.au != null) {	
			subtractDuration(info.au.duration);
		}
		return info;
	}
	
	public synchronized int getDuration() {
		return mDuration;
	}
	
	private synchronized void addDuration(int duration) {
		mDuration += duration;
	}
	
	private synchronized void subtractDuration(int duration) {
		mDuration -= duration;
	}
	
	private void init() {
		mNativeBuffer = NativeBuffer.getInstance();
		
	}
	
	static class BufferInfo {

		public AccessUnit au;
		public String path;
		
		private BufferInfo(AccessUnit au, String path) {
			this.au = au;
			this.path = path;
		}
		
		/**
		 * The end entry holds an empty in-memory unit with duration 0, so queuing it leaves the
		 * sum unchanged.
		 */
		static BufferInfo getEof() {
			AccessUnit unit = new AccessUnit(0);
			unit.isEOF = true;
			return new BufferInfo(unit, null);
		}
	}
}
