/*
 * Marker type for connection executables; adds nothing to IExecutableInstance.
 */
package com.quavovik.eibs.core.service.instance;

public interface IConnectionInstance extends IExecutableInstance {

}
