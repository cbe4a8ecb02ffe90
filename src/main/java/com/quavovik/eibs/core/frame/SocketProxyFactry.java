/*
 * Builds a socket proxy by delegating entirely to the supplied builder, and exposes three type
 * name constants.
 */
package com.quavovik.eibs.core.frame;

import java.io.IOException;

/**
 * SocketProxyFactry
 */
public class SocketProxyFactry {

	public static final String MINA_TYPE = "mina";
	public static final String SHORT_SOCKET_TYPE = "short_socket";
	public static final String ORG_SOCKET_TYPE = "socket";

	/**
	 * 创建SocketProxy类实例
	 * @param builder
	 * @throws IOException
	 */
	public static ISocketProxy getProxy(ISocketProxyBuilder builder) throws IOException {
		// A null builder throws NullPointerException, and any IOException from the builder
		// propagates.
		return builder.buildSocketProxy();
	}
}
