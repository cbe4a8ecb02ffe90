/*
 * Relays bytes one way between two sockets taken from the context resource, reading the first
 * until end of stream and writing each chunk to the second, then closing both.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.SocketProxy;
import com.quavovik.eibs.util.SocketManagerFactoryUtil;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class ProxyFilter extends AbsFilter{
	SocketProxy socketp = null;
	SocketProxy midsp = null;
	public void execute(Context context)  {
		logger.info(context, "############ProxyFilter is running############");
		context.setCurrentInstance(this);
		this.run();	
		logger.info(context, "############ProxyFilter has finished running############");
		
	}
	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
	}
	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
	public void run() {
		// The resource must be an array whose first two entries are SocketProxy objects, index 0
		// read and index 1 written; with no resource nothing is touched.
		Object[] obj = (Object[]) context.getResource().getObject();
		if(obj == null){
			return;
		}
		socketp = (SocketProxy) obj[0];
		Socket socket = socketp.getSocket();
		midsp = (SocketProxy) obj[1];
		Socket mids = midsp.getSocket();
		try {
			byte[] buffer = new byte[1024];
			int readCount = -1;
			logger.info(context, "proxyFilter belongs to "+context.getVariable("transactionName"));
			// Each chunk of up to 1024 bytes is flushed at once, so data moves as it arrives, not
			// when the stream ends.
			while ((readCount = socket.getInputStream().read(buffer)) != -1) {
				mids.getOutputStream().write(buffer, 0, readCount);
				mids.getOutputStream().flush();
			}
			
		} catch (Exception e) {
			logger.error(context, "socket error:", e);
			throw new InterfaceException("02201");
		}finally{
			logger.info(context, "[" + context.getVariable("transactionName") + "]" + "sokcet is closed nomally");
			// Both sockets close on normal end and on error alike.
			IOUtils.closeQuietly(socket);
			IOUtils.closeQuietly(mids);
			try {
				logger.info(context, "socketProxy Map:"+SocketManagerFactoryUtil.getSocketProxyMap());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
