/*
 * Sends the context object, as a String, through an AliveClient obtained for the configured ip and
 * port, with an optional heartbeat string. Only the connect timeout is read from properties. Any
 * exception in the send sequence is wrapped in InterfaceException code 00014.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.lsocket.AliveClient;

/**
 * <p>说明：建立一个Socket连接，连接上对方之后，发送一段字符串给对方。</p>
 */

public class AliveSocketConnection extends AbsConnection {

	
	@Override
	public void execute(Context context) {
		logger.info(context, "Running SocketClientConnection.");
		
		context.setCurrentInstance(this);
		super.execute(context);
		
		setTimeOut();
		
		AliveClient aclient = null;
		
		try {
			setTimeOut();
			String ip = getPropertyValue("ip");
			int port = getPropertyValueInt("port");
			String heartbeat = getPropertyValue("heartbeat",true);

			// The context object must be a String; any other type fails the cast and surfaces as
			// code 00014.
			String content = (String)context.getObject();
			aclient = AliveClient.getInstance(ip, port, this.connectTimeout, BeaLogFactory.getBeaLog(context));			
			aclient.setHeartbeart(heartbeat);
			aclient.put(content);
	
			
		} catch (Exception e) {			
			throw new InterfaceException("00014", "SocketClientConnection exception occurs.", e);
			
		} 
		
		logger.info(context, "SocketClientConnection is finished.");
	}
	
	
	/**
	 * Narrowed to the connect timeout, the only timeout passed to AliveClient.
	 */
	@Override
	protected void setTimeOut() {
		setConnectTimeOut();
	}
	
	@Override
	protected void setConnectTimeOut() {
		int connectTimeout = getPropertyValueInt("connect_timeout", true);
		
		if (connectTimeout != 0) {
			this.connectTimeout = connectTimeout;
		}
		logger.debug(context, "Connect timeout = " + this.connectTimeout);
	}
	
}
