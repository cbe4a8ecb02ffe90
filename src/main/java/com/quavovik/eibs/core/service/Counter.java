package com.quavovik.eibs.core.service;

/**
 * connection counter.
 */
public class Counter {

	private int connCount = 0;
	
	/**
	 * Increment and decrement lock on this instance; getConnCount and setConnCount take no lock.
	 */
	public synchronized void incConnectionCount() {
		connCount++;
	}

	public synchronized void decConnectionCount() {
		connCount--;
	}
	
	/**
	 * @return the connCount
	 */
	public int getConnCount() {
		return connCount;
	}
	/**
	 * @param connCount the connCount to set
	 */
	public void setConnCount(int connCount) {
		this.connCount = connCount;
	}	
}
