/*
 * Keeps a name-keyed map of Redis connections that callers fill through the getter or setter, and
 * closes every still-connected entry in one call, skipping null values.
 */
package com.quavovik.eibs.jedis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class JedisManager {
	
	private Map<String, Jedis> jediss = new HashMap<String, Jedis>();
	
	public Map<String, Jedis> getJediss() {
		return jediss;
	}

	public void setJediss(Map<String, Jedis> jediss) {
		this.jediss = jediss;
	}
	
	public void closeJedis()
	{
		Iterator<String> it = jediss.keySet().iterator();
		while(it.hasNext())
		{
			Jedis jedis = jediss.get(it.next());
			if(jedis != null && jedis.isConnected())
				jedis.close();
		}
	}
	
}
