/*
 * Periodic task that rebuilds its link after interval milliseconds pass with nothing received.
 * LinkDispatch postpones it each time a header arrives, so it fires only after silence. The
 * rebuild runs under the link lock, so no heartbeat or reply is written at the same time, and a
 * failed rebuild stops the detector.
 */
package com.quavovik.eibs.server.link_v2_0;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

public class ReceiveDetect extends Detect {
	// ReceiveDetect与Link一对一
	private Link link;

	public ReceiveDetect(long interval, Link link) {
		super(interval);
		this.link = link;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	@Override
	void process() {
		Lock lock = link.getLock();
		lock.lock();
		try {
			link.getLogger().debug(
					"Data is not received within " + interval + " msec...");
			link.rebuild();
			// The timer restarts only after a successful rebuild, giving the new link a full
			// interval to receive data.
			this.setNextExecutionTime(System.currentTimeMillis());
		} catch (IOException e1) {
			this.interrupted();
		} catch (InterruptedException e1) {
			this.interrupted();
		} finally {
			lock.unlock();
		}
	}
}
