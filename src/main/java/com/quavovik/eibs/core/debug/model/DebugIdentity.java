/*
 * Value key for a debug session built from host, interface and transaction id. equals and hashCode
 * use reflection over all fields, so two instances with the same three strings are equal and can
 * be used interchangeably as map keys.
 */
package com.quavovik.eibs.core.debug.model;

import com.quavovik.eibs.core.frame.IIdentity;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DebugIdentity implements IIdentity {


	private String hostname;
	
	private String interfaceName;
	
	private String transactionId;
	
	public DebugIdentity(String hostname, String interfaceName, String transactionId){
		this.hostname = hostname;
		this.interfaceName = interfaceName;
		this.transactionId = transactionId;
	}
	
	public boolean equals(Object obj) {
		boolean b = EqualsBuilder.reflectionEquals(this, obj);
		return b;
	}
	
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
	
	public String getHostname() {
		return hostname;
	}

	public String getInterfaceName() {
		return interfaceName;
	}
	
	public String getTransactionId() {
		return transactionId;
	}
	
}
