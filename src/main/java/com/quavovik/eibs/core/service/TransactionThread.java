package com.quavovik.eibs.core.service;

import com.quavovik.eibs.main.Client;

/**
 * 调用交易线程类
 *
 */
public class TransactionThread implements Runnable{
	
	private String interfaceName;
	private String transactionName;
	private String pre;
	private Object[] args;

	/**
	 * Delegates with pre set to null.
	 */
	public TransactionThread(String interfaceName,String transactionName,Object[] args){
		this(interfaceName,transactionName,args,null);
	}

	public  TransactionThread(String interfaceName,String transactionName,Object[] args,String pre){
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
		this.args = args;
		this.pre = pre;
	}
	
	/**
	 * @return the interfaceName
	 */
	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * @param interfaceName the interfaceName to set
	 */
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	/**
	 * @return the transactionName
	 */
	public String getTransactionName() {
		return transactionName;
	}

	/**
	 * @param transactionName the transactionName to set
	 */
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	/**
	 * @return the args
	 */
	public Object[] getArgs() {
		return args;
	}

	/**
	 * @param args the args to set
	 */
	public void setArgs(Object[] args) {
		this.args = args;
	}

	/**
	 * Each run creates a fresh Client and passes the fields as they stand at that moment, with pre
	 * possibly null and the fourth argument always false. Anything Client.call throws leaves run
	 * unhandled.
	 */
	public void run() {
		new Client().call(interfaceName, transactionName,pre,false, args);	
	}
	
}
