/*
 * Holds one encoded frame, either as a byte array or as a native pointer and length. It also keeps
 * the frame's timestamp, key-frame flag, interval from the previous frame, creation wall-clock
 * time and event flag.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Arrays;

public class FrameBuffer {

	public byte[] frame;
	public int ptr;
	public boolean isIdr;
	public long ts;
	public int interval = 0;
	public final long currentTimeMillis;
	public int size;
	public boolean hasEvent;

	public FrameBuffer(byte[] frame, long timestamp) {
		// The wall-clock time taken here becomes the access unit's timestamp when the frame is an
		// IDR frame.
		currentTimeMillis = System.currentTimeMillis();
		this.frame = frame;
		ts = timestamp;
		isIdr = false;
	}

	public FrameBuffer(byte[] frame, long timestamp, boolean isIdr) {
		currentTimeMillis = System.currentTimeMillis();
		this.frame = frame;
		ts = timestamp;
		this.isIdr = isIdr;
	}

	public FrameBuffer(int ptr, int length, long timestamp, boolean isIdr) {
		currentTimeMillis = System.currentTimeMillis();
		this.ptr = ptr;
		size = length;
		ts = timestamp;
		this.isIdr = isIdr;
	}
	
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private FrameBuffer(FrameBuffer fb) {
        currentTimeMillis = fb.currentTimeMillis;
        ts = fb.ts;
        interval = fb.interval;
        isIdr = fb.isIdr;
        if (fb.frame != null) {
            frame = Arrays.copyOf(fb.frame, fb.frame.length);
        }
        // The array is copied but the pointer value is not, so a clone and its original refer to
        // the same native buffer.
        ptr = fb.ptr;
        size = fb.size;
        hasEvent = fb.hasEvent;
    }
    
    @Override
    public FrameBuffer clone() {
        return new FrameBuffer(this);
    }
}
