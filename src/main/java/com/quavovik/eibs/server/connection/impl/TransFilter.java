/*
 * Filter that sends the whole byte array as the only argument of a service call named by an
 * interface and a transaction, then returns the call's content as bytes.
 */
package com.quavovik.eibs.server.connection.impl;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.server.connection.Filter;

public class TransFilter implements Filter {
	private String interfaceName;
	private String transactionName;

	public TransFilter(String interfaceName, String transactionName) {
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
	}

	@Override
	public byte[] filter(byte[] bytes) {
		// A new Client is created for every filtered message.
		Client client = new Client();
		ResultMsg msg = client.call(interfaceName, transactionName, new Object[] { bytes });
		Object content = msg.getContent();
		// Null content becomes an empty array, so a zero-length body is forwarded.
		if (content == null)
			return new byte[0];
		// String content is encoded with the platform default charset; any type other than byte[]
		// or String throws ClassCastException.
		if (content instanceof byte[])
			return (byte[]) content;
		else
			return ((String) content).getBytes();
	}
}
