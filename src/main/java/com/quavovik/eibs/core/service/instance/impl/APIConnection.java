/*
 * Connection step that only marks itself as the context's current instance between two log lines;
 * it makes no connection.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.service.Context;

public class APIConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		logger.info(context, "############APIConnection is running.");
		
		context.setCurrentInstance(this);
		
		
		logger.info(context, "############APIConnection has finished to run.");
	}

}
