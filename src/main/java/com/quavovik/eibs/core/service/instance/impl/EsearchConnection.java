/*
 * Runs the base connection's execute, then stores an ElasticSearchHandler built for the ip
 * property as the context object for later steps to use.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.esearch.ElasticSearchHandler;

public class EsearchConnection extends AbsConnection
{

	@Override
	public void execute(Context context)
	{
		context.setCurrentInstance(this);
		super.execute(context);
		String ip = getPropertyValue("ip");
		ElasticSearchHandler es = new ElasticSearchHandler(ip, BeaLogFactory.getBeaLog(context));
		context.setObject(es);
	}

}
