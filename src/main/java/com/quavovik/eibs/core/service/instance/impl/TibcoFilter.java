/*
 * Uses the TibcoProxy that TibcoConnection stored under "__TibcoProxy" and exposes send and
 * receive wrappers. Each wrapper converts any failure into InterfaceException. Field processing
 * runs only when a proxy is present. During that processing, a field whose tag evaluates to
 * "close" closes the proxy. The proxy field is shared by execute and all later calls.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.TibcoProxy;

/**
 * ClassName: TibcoFilter <br/>
 */
public class TibcoFilter extends AbsFilter {
	private TibcoProxy proxy;
	
	/*
	 * (non-Javadoc)
	 * @see com.quavovik.eibs.core.service.instance.IFilter#execute(com.quavovik.eibs.core.service.Context)
	 */
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		
		String type = this.getType();
		// The key must match the one TibcoConnection uses. When it is absent, proxy is null.
		proxy = (TibcoProxy) context.getResource().getResourceParameter("__TibcoProxy");
		// Without a proxy, field processing is skipped entirely.
		if (null != proxy)
			super.execute(context);
		isSend(type);
		
		logger.info(context, "############TibcoFilter has finished running############");
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) throws Exception {
		// String.valueOf turns a null expression result into "null", so a missing tag never equals
		// "close".
		String etag = String.valueOf(this.elParser.getExPression(context, fieldDef.getEtag(), null));
		try {
			// Only the exact tag "close" acts. This method always returns null.
			if (etag.equals("close")) {
				proxy.close();
			}
		} catch (Exception e) {
			throw new InterfaceException("Tibco receive error", e);
		}
		return null;
	}

	/**
	 * If execute found no proxy, the NullPointerException is caught and surfaces as
	 * InterfaceException.
	 */
	public void send(String message) {
		try{
			proxy.send(message);
		}catch(Exception e){
			throw new InterfaceException("Tibco send error", e);
		}
	}
	
	public void send(String message,String name, String value) {
		try{
			proxy.send(message,name,value);
		}catch(Exception e){
			throw new InterfaceException("Tibco send error", e);
		}
	}

	public String receive() {
		try{
			return proxy.receive();
		}catch(Exception e){
			throw new InterfaceException("Tibco receive error", e);
		}
	}
	
	/**
	 * The timeout and selector are passed straight to the proxy.
	 */
	public String receive(long timeout, String selector) {
		try{
			return proxy.receive(timeout, selector);
		}catch(Exception e){
			throw new InterfaceException("Tibco receive error", e);
		}
	}
	
	public String receivewithtimeout(Long timeout) {
		try{
			String rs =  proxy.receivewithtimeout(timeout);
			// The received text is logged at debug level before it is returned.
			logger.debug(context, rs);
			return rs;
		}catch(Exception e){
			logger.debug(context, "Tibco receive error");
			throw new InterfaceException("Tibco receive error", e);
		}
	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		// Same "close" rule as getFieldValue, but failures are reported as a send error.
		String etag = String.valueOf(this.elParser.getExPression(context, fieldDef.getEtag(), null));
		try {
			if (etag.equals("close")) {
				proxy.close();
			}
		} catch (Exception e) {
			throw new InterfaceException("Tibco send error", e);
		}
	}

	/**
	 * isSend:(判断是发送还是接收). <br/>
	 * @param type
	 * @return
	 */
	private boolean isSend(String type) {
		// True only for the exact, case-sensitive "out".
		if ("out".equals(type)) {
			return true;
		}
		return false;
	}
}
