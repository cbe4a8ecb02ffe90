/*
 * Declares one method that creates an ISocketProxy and may throw IOException.
 */
package com.quavovik.eibs.core.frame;

import java.io.IOException;

/**
 * ISocketProxyBuilder
 */
public interface ISocketProxyBuilder {

	public abstract ISocketProxy buildSocketProxy() throws IOException;

}
