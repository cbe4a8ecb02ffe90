/*
 * Puts a Redis client on the context's Jedis proxy, reusing the client cached in the context's
 * Jedis manager under the connection id, or taking a new one from JSPool and caching it on first
 * use.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.JSPool;

import redis.clients.jedis.Jedis;

public class JedisConnection extends AbsConnection {
	
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		super.execute(context);
		Jedis jedis = null;
		jedis = createConnection(connectionDef);

		context.getResource().getJedisProxy().setJedis(jedis);
	}

	private Jedis createConnection(IConnectionDef connectionDefintion) {
		String id = connectionDefintion.getId();
		Jedis jedis = context.getJedisManager().getJediss().get(id);
		// Only a missing entry triggers a new client; a cached one is returned without any state
		// check.
		if (jedis == null) {
			jedis = JSPool.getConnection(connectionDefintion, BeaLogFactory.getBeaLog(context));
			context.getJedisManager().getJediss().put(id, jedis);
			
		}
		return jedis;
		
	}
}
