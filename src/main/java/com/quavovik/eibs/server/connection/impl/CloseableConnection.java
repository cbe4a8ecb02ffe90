/*
 * Base for connections that keeps a closed flag for isClosed(); the flag is protected so
 * subclasses can set it.
 */
package com.quavovik.eibs.server.connection.impl;

import com.quavovik.eibs.server.connection.Connection;

public abstract class CloseableConnection implements Connection {
	protected boolean isClosed=false;

	@Override
	public boolean isClosed() {
		return isClosed;
	}
	
}
