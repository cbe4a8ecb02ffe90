/*
 * Runnable loop that keeps calling handle() until interrupted() is called or handle throws
 * IOException, which goes to exception(). interrupted() sets the flag and runs close() on the
 * caller's thread. The loop checks the flag only between handle calls, so a blocked handle
 * continues until it returns or throws.
 */
package com.quavovik.eibs.server.connection;

import java.io.IOException;

public abstract class Detect implements Runnable {
	private boolean isInterrupted = false;

	public boolean isInterrupted() {
		return isInterrupted;
	}

	public void reset() {
		isInterrupted = false;
	}

	public void interrupted() {
		isInterrupted = true;
		this.close();
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted)
				this.handle();
		} catch (IOException e) {
			this.exception();
		}
	}

	protected abstract void exception();

	/**
	 * 检测
	 */
	protected abstract void handle() throws IOException;

	/**
	 * 关闭后关闭连接
	 */
	protected abstract void close();
}
