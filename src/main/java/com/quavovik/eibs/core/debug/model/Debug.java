/*
 * One debug session: maps each definition to its adaptor and parks paused threads on a single lock
 * condition shared by every breakpoint of the session. A thread that reaches a set breakpoint
 * calls suspend and waits until resume signals, which wakes one waiting thread.
 */
package com.quavovik.eibs.core.debug.model;

import com.quavovik.eibs.core.debug.IDebug;
import com.quavovik.eibs.core.debug.IDebugAdaptor;
import com.quavovik.eibs.core.debug.adapor.AbstractDebugAdaptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Debug<E> implements IDebug<E> {

	private Lock lock = new ReentrantLock();

	private Condition condition = lock.newCondition();
	
	/**
	 * Keys use the definition's own equals and hashCode, so equal definitions share one adaptor.
	 */
	private Map<E, IDebugAdaptor<E>> adaptors = new ConcurrentHashMap<E, IDebugAdaptor<E>>();

	public IDebugAdaptor<E> getAdaptor(E e) {
		if( adaptors.containsKey(e) ){
			return adaptors.get(e);
		} else {
			return null;
		}
	}
	
	public IDebugAdaptor<E> addAdaptor(E e) {
		IDebugAdaptor<E> adaptor = this.getAdaptor(e);
		if( adaptor != null ){
			return adaptor;
		}else{
			adaptor = new AbstractDebugAdaptor<E>(e, new Breakpoint<E>(this));
			adaptors.put(e, adaptor);
			return adaptor;
		}
	}

	public void suspend() {
		lock.lock();
		try {
			// A signal sent while no thread is waiting is not remembered, so resume only frees a
			// thread that is already waiting here.
			condition.await();
		} catch (InterruptedException e) {
			// interrupted while waiting: stop suspending
			return;
		} finally {
			// Runs after both a normal wake-up and an interruption, releasing the lock that await
			// reacquired.
			lock.unlock();
		}
	}

	public void resume() {
		lock.lock();
		try {
			condition.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Threads already waiting stay blocked until resume is called; only flags and contexts are
	 * reset.
	 */
	public void turnOffAll() {
		for (Map.Entry<E, IDebugAdaptor<E>> entry : adaptors.entrySet()) {
			entry.getValue().turnOff();
		}
	}

}
