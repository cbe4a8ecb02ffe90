/*
 * Shaped like a generated JAX-WS client for the echo endpoint. The constructor fetches the WSDL
 * from address plus "?wsdl", so address must be set before any instance is made. Both getters
 * return a proxy for EchoImplPort.
 */
package com.quavovik.eibs.conn;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/** 测试用: 生成的 web service 客户端的样子 (WsConnection 调 get&lt;服务类名&gt;HttpPort 或 get&lt;portType&gt;) */
public class EchoService extends Service {

	static final String NS = "http://conn.eibs.quavovik.com/";
	/** 服务地址 (测试发布后设置) */
	static volatile String address;

	public EchoService() throws Exception {
		super(new URL(address + "?wsdl"), new QName(NS, "EchoImplService"));
	}

	public WebConnectionTest.Echo getEchoServiceHttpPort() {
		return getPort(new QName(NS, "EchoImplPort"), WebConnectionTest.Echo.class);
	}

	public WebConnectionTest.Echo getEchoPort() {
		return getEchoServiceHttpPort();
	}
}
