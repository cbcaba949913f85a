/*
 * Bridges Java frame objects to the native_buffer library. H.264 frames are copied into native
 * memory identified by int handles, and the frames of an access unit are written to a file or read
 * back from one through native stream handles. A handle of 0 is treated as failure both for frame
 * copies and for opened streams. One shared instance, made on the first getInstance call, does all
 * this work.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class NativeBuffer {
	/**
	 * Created on the first getInstance call; the constructor is private, so this is the only
	 * instance.
	 */
	private static NativeBuffer INSTANCE;

	public static NativeBuffer getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NativeBuffer();
		}
		return INSTANCE;
	}

	static {
		// Runs once when the class is initialized, so every native method below depends on this
		// load succeeding first.
		System.loadLibrary("native_buffer");
	}

	protected FrameBuffer newH264FrameBuffer(ByteBuffer src, int offset, int size, long timestamp, boolean iframe) {
		// A returned handle of 0 means the frame was not stored natively, and the caller gets null
		// instead of a FrameBuffer.
		int ptr = putH264Frame(src, offset, size);		
		if( 0 != ptr)
			return new FrameBuffer(ptr, size, timestamp, iframe);
		else
			return null;
	}

	protected AccessUnit newAccessUnit(AccessUnit src, String path) {
		if (path != null) {
			int stream = openRead(path);
			if (stream != 0) {
				AccessUnit dst = new AccessUnit(src.timestamp);
				Iterator<FrameBuffer> itr = src.iterator();
				while (itr.hasNext()) {
					FrameBuffer buffer = itr.next();
					FrameBuffer b = buffer.clone();
					// Each clone gets a new handle holding b.size bytes read from the file, so
					// frame sizes and their order come from src, not from the file.
					b.ptr = read(b.size, stream);
					dst.add(b);
				}
				// The stream is closed before returning; a 0 stream or null path returns null with
				// nothing opened.
				close(stream);
				return dst;
			}
		}
		return null;
	}

	public boolean putAccessUnit(AccessUnit unit, String path) {
		int stream = openWrite(path);
		if (stream != 0) {
			FrameBuffer b = null;
			Iterator<FrameBuffer> itr = unit.iterator();
			while (itr.hasNext()) {
				b = itr.next();
				// Frames go out in iteration order, which newAccessUnit relies on when it reads
				// them back with the same sizes.
				write(b.ptr, b.size, stream);
			}
			close(stream);
			return true;
		}
		return false;
	}

	public boolean delete(String path) {
		if (path != null) {
			File f = new File(path);
			// Result is File.delete's: false if nothing was removed, and null paths also give
			// false.
			return f.delete();
		}
		return false;
	}

	private NativeBuffer() {

	}

	private native int putH264Frame(ByteBuffer src, int offset, int length);
	
	private native int putFrame(ByteBuffer src, int offset, int length);

	protected native byte[] getFrame(int ptr, int size);

	public native void remove(int ptr);

	protected native int openWrite(String path);

	protected native int openRead(String path);
	
	protected native boolean close(int stream);

	protected native int write(int ptr, int size, int dst);

	protected native int read(int size, int src);	
	
	public native byte[] getData(int ptr, int size);
	
	public native boolean nativeCopy(byte[] dst, int ptr, int size);
	
	public native boolean nativeCopyNew(ByteBuffer src, int size, int dst);
}
