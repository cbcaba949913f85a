/*
 * A concurrent queue of access units with a running sum of their durations, raised on add and
 * lowered on poll, read and updated under the queue's monitor.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AccessUnitQueue extends ConcurrentLinkedQueue<AccessUnit> {

	private static final long serialVersionUID = 3350983359951037321L;

	private int mDuration = 0;
	
	public synchronized int getDuration() {
		return mDuration;
	}
	
	@Override
	public boolean add(AccessUnit e) {
		if (super.add(e)) {
			addDuration(e.duration);
			return true;
		}
		return false;
	}
	
	@Override
	public AccessUnit poll() {
		AccessUnit au = super.poll();
		if (au != null) {
			subtractDuration(au.duration);
		}
		return au;
	}
	
	private synchronized void addDuration(int duration) {
		mDuration += duration;
	}
	
	private synchronized void subtractDuration(int duration) {
		mDuration -= duration;
	}
	
}
