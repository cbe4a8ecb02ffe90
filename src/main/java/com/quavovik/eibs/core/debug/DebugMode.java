/*
 * Lazily created singleton holding a global status string. Debugging is on only while the
 * registered status equals "DEBUG" ignoring case, so "debug" enables it and null does not.
 */
package com.quavovik.eibs.core.debug;

public class DebugMode {

	private static DebugMode instance;
	
	public static final String DEBUG_STATUS = "DEBUG";
	
	private String status;
	
	public synchronized static DebugMode singleInstance() {
		if( instance == null ){
			instance = new DebugMode();
		} 
		
		return instance;
	}
	
	public void register(String status) {
		this.status = status;
	}

	public boolean isDebug() {
		if( DEBUG_STATUS.equalsIgnoreCase(this.status) ){
			return true;
		}else{
			return false;
		}
	}
	
	
}
