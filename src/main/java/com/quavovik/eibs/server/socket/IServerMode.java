/*
 * Lifecycle contract for a socket server: start it, then close it.
 */
package com.quavovik.eibs.server.socket;

public interface IServerMode {
	void startup() ;
	void close() ;
}
