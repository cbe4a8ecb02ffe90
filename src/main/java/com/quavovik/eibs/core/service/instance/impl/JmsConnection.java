/*
 * Reads the url and queue properties, logs both at debug level, and then calls getType, discarding
 * its result.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.service.Context;

public class JmsConnection extends AbsConnection {

	@Override
	public void  execute(Context context) {
		
		String url = getPropertyValue("url");
		logger.debug(context, url);
		String queuename=getPropertyValue("queue");
		logger.debug(context, queuename);
		getType();
		
	}
	
	private boolean isSend(String type){
		return "out".equals(type);
	}
}
