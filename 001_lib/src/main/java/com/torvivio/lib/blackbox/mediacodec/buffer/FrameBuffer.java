package com.torvivio.lib.blackbox.mediacodec.buffer;

import android.annotation.TargetApi;

import java.util.Arrays;

/**
 * A frame held either as a byte array or as a native pointer plus size.
 */
public class FrameBuffer {

	public byte[] frame;
	public int ptr;
	public boolean isIdr;
	public long ts;
	public int interval = 0;
	public final long currentTimeMillis;
	public int size;
	public boolean hasEvent;

	/**
	 * The duration argument is stored as the timestamp ts.
	 */
	public FrameBuffer(byte[] frame, long duration) {
		currentTimeMillis = System.currentTimeMillis();
		this.frame = frame;
		ts = duration;
		isIdr = false;
	}

	public FrameBuffer(byte[] frame, long duration, boolean isI) {
		currentTimeMillis = System.currentTimeMillis();
		this.frame = frame;
		ts = duration;
		isIdr = isI;
	}

	public FrameBuffer(int allocated, int length, long duration, boolean isI) {
		currentTimeMillis = System.currentTimeMillis();
		ptr = allocated;
		size = length;
		ts = duration;
		isIdr = isI;
	}
	
    @TargetApi(9)
    private FrameBuffer(FrameBuffer fb) {
        currentTimeMillis = fb.currentTimeMillis;
        ts = fb.ts;
        interval = fb.interval;
        isIdr = fb.isIdr;
        if (fb.frame != null) {
            frame = Arrays.copyOf(fb.frame, fb.frame.length);
        }
        ptr = fb.ptr;
        size = fb.size;
        hasEvent = fb.hasEvent;
    }
    
    @Override
    public FrameBuffer clone() {
        return new FrameBuffer(this);
    }
}
