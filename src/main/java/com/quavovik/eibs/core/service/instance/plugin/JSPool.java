/*
 * Hands out Redis connections for a connection definition. Pooled definitions share one lazily
 * built JedisPool or JedisSentinelPool per definition id, kept for the life of the class. Unpooled
 * definitions get a fresh Jedis on ip and port at every call.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.util.Pool;

public class JSPool {
	/**
	 * Keyed by connection definition id; this class adds each pool once and never replaces or
	 * closes it.
	 */
	private static Map<String, Pool> jsPool = new ConcurrentHashMap<String, Pool>();

	/**
	 * The pool is looked up without locking first, then rechecked under the class lock, so
	 * concurrent first callers build only one pool per id. Each pooled call borrows a resource,
	 * and each unpooled call returns a new Jedis held only by the caller.
	 */
	@SuppressWarnings("static-access")
	public static Jedis getConnection(IConnectionDef connectionDefintiion,
			Logger logger) {
		String id = connectionDefintiion.getId();
		if (connectionDefintiion.isPooled()) {
			Pool js = jsPool.get(id);
			if (js != null) {
				return  (Jedis) js.getResource();
			}
			synchronized (JSPool.class) {
				js = jsPool.get(id);
				if (js != null) {
					return  (Jedis) js.getResource();
				}
				js = initPool(connectionDefintiion, logger);
				jsPool.put(id, js);
			}
			return  (Jedis) js.getResource();
		} else {
			return new Jedis(connectionDefintiion.getProperty("ip").getValue(),
					Integer.valueOf(connectionDefintiion.getProperty("port")
							.getValue()));
		}

	}

	/**
	 * maxActive, maxIdle and maxWait must hold numbers, since Integer.valueOf and Long.valueOf
	 * throw on null or text. numTestsPerEvictionRun and timeBetweenEvictionRunsMillis apply only
	 * when present. Boolean.valueOf yields false for a missing testOnBorrow, testOnReturn or
	 * isSentinel.
	 */
	private static Pool initPool(IConnectionDef connectionDefintiion,
			Logger logger) {
		logger.info("###########创建连接池##########");
		JedisPoolConfig config = new JedisPoolConfig();
		// 最大连接数
		config.setMaxTotal(Integer.valueOf(connectionDefintiion
				.getPoolSetting().getProperty("maxActive")));
		// 最大空闲数
		config.setMaxIdle(Integer.valueOf(connectionDefintiion.getPoolSetting()
				.getProperty("maxIdle")));
		// 最大等待时间
		config.setMaxWaitMillis(Long.valueOf(connectionDefintiion
				.getPoolSetting().getProperty("maxWait")));
		String numTestsPerEvictionRun = connectionDefintiion.getPoolSetting()
				.getProperty("numTestsPerEvictionRun");
		if (!StringUtil.isEmpty(numTestsPerEvictionRun)) {
			config.setNumTestsPerEvictionRun(Integer
					.valueOf(numTestsPerEvictionRun));
		}
		String timeBetweenEvictionRunsMillis = connectionDefintiion
				.getPoolSetting().getProperty("timeBetweenEvictionRunsMillis");
		if (!StringUtil.isEmpty(timeBetweenEvictionRunsMillis)) {
			config.setTimeBetweenEvictionRunsMillis(Long
					.valueOf(timeBetweenEvictionRunsMillis));
		}
		config.setTestOnBorrow(Boolean.valueOf(connectionDefintiion
				.getPoolSetting().getProperty("testOnBorrow")));
		config.setTestOnReturn(Boolean.valueOf(connectionDefintiion
				.getPoolSetting().getProperty("testOnReturn")));
		boolean isSentinel = Boolean.valueOf(connectionDefintiion
				.getPoolSetting().getProperty("isSentinel"));
		if (isSentinel) {
			String masterName = connectionDefintiion.getPoolSetting()
					.getProperty("masterName");
			String s_sentinels = connectionDefintiion.getPoolSetting()
					.getProperty("sentinels");
			// Splitting on commas into a set collapses duplicates, and an empty setting leaves the
			// set null; a missing timeout becomes 0.
			Set<String> sentinels = null;
			if (!StringUtil.isEmpty(s_sentinels)) {
				String[] sentinelsArray = s_sentinels.split(",");
				sentinels = new HashSet<String>(Arrays.asList(sentinelsArray));
			}
			String s_timeout = connectionDefintiion.getPoolSetting()
					.getProperty("timeout");
			int timeout = StringUtil.isEmpty(s_timeout) ? 0 : Integer.valueOf(s_timeout);

			return new JedisSentinelPool(masterName, sentinels, config, timeout);
		} else {
			return new JedisPool(config, connectionDefintiion.getProperty("ip")
					.getValue(), Integer.valueOf(connectionDefintiion
					.getProperty("port").getValue()));
		}

	}

}
