/*
 * Base type whose subclasses supply a close that may throw anything.
 */
package com.quavovik.eibs.core.service.instance.plugin;

public abstract class AbsCloseConnection {
    protected AbsCloseConnection() {
    }

    public abstract void close() throws Exception;
}
