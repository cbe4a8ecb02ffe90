/*
 * On/off flag for one definition. suspend blocks through the owning Debug only while the flag is
 * set, and resume wakes a thread paused on that Debug.
 */
package com.quavovik.eibs.core.debug.model;

import com.quavovik.eibs.core.debug.IDebug;

public class Breakpoint<E> {

	private boolean isBreak = false;

	private IDebug<E> debug;

	Breakpoint(IDebug<E> debug) {
		this.debug = debug;
	}

	public void set() {
		isBreak = true;
	}

	public void cancel() {
		isBreak = false;
	}

	public boolean isBreak() {
		return isBreak;
	}

	public void resume() {
		debug.resume();
	}

	public void suspend() {
		if (isBreak) {
			debug.suspend();
		}
	}

}
