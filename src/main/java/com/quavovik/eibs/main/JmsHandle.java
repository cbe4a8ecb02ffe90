/*
 * Runs one transaction on its own thread with the received string as its only varargs argument;
 * the ResultMsg is discarded.
 */
package com.quavovik.eibs.main;

public class JmsHandle extends Client implements Runnable{
	private String interfaceName, transactionName, revStr;
	public JmsHandle(String interfaceName,String transactionName, String revStr){
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
		this.revStr = revStr;
		
		
	}
	@Override	
	public void run() {
		call(interfaceName, transactionName, revStr);
	}
}
