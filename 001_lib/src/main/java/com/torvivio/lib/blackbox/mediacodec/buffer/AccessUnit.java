/*
 * Groups consecutive encoded frames into one unit with a start timestamp, a running sum of frame
 * intervals, and flags for event, end of stream and in-memory reuse; cloning deep-copies every
 * frame.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import java.util.Iterator;
import java.util.LinkedList;

public class AccessUnit extends LinkedList<FrameBuffer> {

	private static final long serialVersionUID = -8983598619223025938L;

	protected final long timestamp;

	protected int duration;

	public boolean hasEvent;

	public boolean isEOF;

	public boolean isReused;

	public String path;

	public AccessUnit(long milliseconds) {
		timestamp = milliseconds;
		duration = 0;
	}

    private AccessUnit(AccessUnit au) {
        timestamp = au.timestamp;
        hasEvent = au.hasEvent;
        isEOF = au.isEOF;
        Iterator<FrameBuffer> itr = au.iterator();
        while (itr.hasNext()) {
            add(itr.next().clone());
        }
    }

	@Override
	public boolean add(FrameBuffer frameBuffer) {
		// Duration is the sum of the added frames' intervals, so three frames of 33 give 99; the
		// copy constructor rebuilds it through this same method.
		duration += frameBuffer.interval;
		if (frameBuffer.hasEvent) {
			hasEvent = true;
		}
		return super.add(frameBuffer);
	}

    @Override
    public AccessUnit clone() {
        return new AccessUnit(this);
    }

	public long getTimestamp() {
		return timestamp;
	}
}
