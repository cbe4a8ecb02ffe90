/*
 * Declares factories for hot-deploy Watchdog listeners and a query for hot-deploy state.
 */
package com.quavovik.eibs.factory.parser;

import com.quavovik.eibs.listener.helpers.Watchdog;

public interface IHotDeployParser {

	public Watchdog createHotDeployListener();
	
	public Watchdog createBDHotDeployListener();
	
	public String getHotDeployState();
	
}
