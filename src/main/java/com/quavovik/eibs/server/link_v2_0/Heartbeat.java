/*
 * Periodic task that writes the heartbeat bytes to the link while holding the link lock, then
 * restarts its timer. LinkDispatch.response takes the same lock, so heartbeats and replies never
 * interleave on the wire. If a write fails, the task rebuilds the link, and it stops if the
 * rebuild fails.
 */
package com.quavovik.eibs.server.link_v2_0;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

public class Heartbeat extends Detect {
	/**
	 * 心跳包记录
	 */
	private byte[] heartbeat;
	/**
	 * 对应的链接
	 */
	private Link link;

	/**
	 * 构造方法
	 * 
	 * @param interval
	 * @param heartbeat
	 * @param link
	 */
	public Heartbeat(long interval, byte[] heartbeat, Link link) {
		super(interval);
		this.heartbeat = heartbeat;
		this.link = link;
	}

	/**
	 * LinkDispatch compares incoming headers with these bytes to skip heartbeats.
	 */
	public byte[] getHeartbeat() {
		return heartbeat;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	@Override
	void process() {
		Lock lock = link.getLock();
		lock.lock();
		try {
			link.getLogger().debug("Send heartbeat...");
			link.write(heartbeat);
			// The timer restarts only after a successful write; after a write failure followed by
			// a successful rebuild, the deadline stays in the past and the next heartbeat goes out
			// at once.
			this.setNextExecutionTime(System.currentTimeMillis());
		} catch (IOException e) {
			try {
				link.rebuild();
			} catch (IOException e1) {
				this.interrupted();
			} catch (InterruptedException e1) {
				this.interrupted();
			}
		} finally {
			lock.unlock();
		}
	}
}
