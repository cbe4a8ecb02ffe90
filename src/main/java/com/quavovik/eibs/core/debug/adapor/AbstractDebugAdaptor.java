/*
 * Binds one definition to its Breakpoint and delegates switching, checking and suspending to it,
 * while holding the Context an execution stored before pausing.
 */
package com.quavovik.eibs.core.debug.adapor;

import com.quavovik.eibs.core.debug.IDebugAdaptor;
import com.quavovik.eibs.core.debug.model.Breakpoint;
import com.quavovik.eibs.core.service.Context;

public class AbstractDebugAdaptor<T> implements IDebugAdaptor<T>{
	private T t;
	
	private Breakpoint<T> point;

	private Context context;
	
	
	public AbstractDebugAdaptor(T t, Breakpoint<T> point){
		this.t = t;
		this.point = point;
	}

	public void turnOn() {
		point.set();
	}

	/**
	 * Clearing the context drops the reference to the last paused execution along with the
	 * breakpoint.
	 */
	public void turnOff() {
		point.cancel();
		context = null;
	}
	
	public void suspend() {
		point.suspend();
	}


	public boolean isBreak() {
		return point.isBreak();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
}
