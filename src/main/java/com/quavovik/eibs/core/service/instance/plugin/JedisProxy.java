package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.frame.IRedisProxy;

import redis.clients.jedis.Jedis;

/**
 * redis 连接代理：JedisConnection 把打开的 Jedis 放入交易资源，RedisFilter 从这里取出使用。
 * 连接的关闭由 Context 的 JedisManager 负责。
 */
public class JedisProxy extends IRedisProxy {

	private Jedis jedis;

	public Jedis getJedis() {
		return jedis;
	}

	public void setJedis(Jedis jedis) {
		this.jedis = jedis;
	}
}
