/*
 * Per-definition breakpoint handle that switches the breakpoint, pauses the calling thread and
 * holds the paused execution's context.
 */
package com.quavovik.eibs.core.debug;

import com.quavovik.eibs.core.service.Context;

public interface IDebugAdaptor<T> {

	public void turnOn();

	public void turnOff();
	
	public void suspend();
		
	public boolean isBreak();
	
	public Context getContext();
	
	public void setContext(Context context);
	
}
