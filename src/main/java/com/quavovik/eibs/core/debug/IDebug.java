/*
 * Debug session holding per-definition adaptors and the suspend and resume of paused threads.
 */
package com.quavovik.eibs.core.debug;

public interface IDebug<E> {
	
	public void suspend();
	
	public void resume();
	
	public IDebugAdaptor<E> getAdaptor(E e);
	
	public IDebugAdaptor<E> addAdaptor(E e);
	
	public void turnOffAll();
	

}
