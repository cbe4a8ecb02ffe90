/*
 * Opens a Mina NIO socket client from the connection's properties and publishes it on the context
 * as a socket proxy. A MinaSocketClientAdaptor wraps the client, and the nested handler passes
 * each processed message to the adaptor and closes it on session errors, so replies reach whoever
 * reads the proxy.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.MinaSocketClientAdaptor;
import com.quavovik.eibs.extension.mina.client.MinaNioClient;
import com.quavovik.eibs.extension.mina.handle.NioProcessHandler;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * <p>Description: 使用mina的socket客户端</p>
 */
public class MinaClientConnection extends AbsConnection {
	
	private MinaNioClient client;
	private String charset;
	
	@Override
	public void execute(Context context) {
		charset = getPropertyValue("charset",Charset.defaultCharset().name());
		MinaSocketClientAdaptor adaptor = null;
		try {
			setTimeOut();
			context.setCurrentInstance(this);
			int port = getPropertyValueInt("port");
			logger.info(context, "socket port=" + port);
			String hostname = getPropertyValue("ip");
			logger.info(context, "socket hostname=" + hostname);
			Map<String,String> props = new HashMap<String,String>();
			// Every connection property is copied as a plain string for the client.
			for (Map.Entry<String, IPropertyDef> entry : connectionDef.getPropertyMap().entrySet()) {
				props.put(entry.getKey(), entry.getValue().getValue());
			}
			client = new MinaNioClient(hostname, port, props);
			client.init();
			// A zero connect or receive timeout falls back to 1000 or 2000.
			client.setTimeout(connectTimeout == 0 ? 1000 : connectTimeout);
			
			adaptor = new MinaSocketClientAdaptor(client, charset,
					receiveTimeout == 0 ? 2000 : receiveTimeout);
			// The handler is loaded before connect so the first reply reaches the adaptor, and the
			// session can only be handed over after connect.
			client.loadPloyHandler(new NioProxyHandler(adaptor));
			client.connect();
			adaptor.setSession(client.getSession());
			context.getResource().setSocketProxy(adaptor);
		} catch (Exception e) {
			// On any failure an adaptor already created is closed before the error is wrapped.
			if(adaptor != null){
				adaptor.close();
			}
			throw new InterfaceException("02102", e);
		}
	}
	
	private static class NioProxyHandler extends NioProcessHandler{
		
		private MinaSocketClientAdaptor adaptor;
		
		private NioProxyHandler(MinaSocketClientAdaptor adaptor){
			this.adaptor = adaptor;
		}
		
		@Override
		protected void process(IoSession session, Object message) {
			adaptor.setMessage(message);
		}
		
		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			super.exceptionCaught(session, cause);
			adaptor.close();
		}
	}
}
