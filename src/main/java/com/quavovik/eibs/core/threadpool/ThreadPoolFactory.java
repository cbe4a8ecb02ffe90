/*
 * Creates thread pools and keeps the fixed-size ones in a static concurrent map keyed by name, so
 * every caller asking for the same name shares one pool. An empty name falls back to the default
 * name. A pool is built only on the first request for a name, so later requests get the existing
 * pool whatever thread count they pass. Calling shutdown stops a pool and drops it from the map,
 * which lets the same name be created again. getCachedThreadPool builds a new pool on each call
 * and does not put it in the map.
 */
package com.quavovik.eibs.core.threadpool;

import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {
	
	private static String DEFAULT_THREAD_NAME="eibs";
	private static Map<String,ExecutorService> excutorServiceMap=new ConcurrentHashMap<String,ExecutorService>();
	
	/**
	 * Returns the live map itself, so changes made through it affect which pools later lookups
	 * find.
	 */
	public static Map<String,ExecutorService> getExcutorInfo(){
		return excutorServiceMap;
	}

	public static ExecutorService getSingleExecutor(String name) {

		return getFixedExecutor(1,name);

	}
	
	/**
	 * Synchronized together with shutdown, so the contains-then-put check cannot create two pools
	 * for one name at the same time.
	 */
	public synchronized static ExecutorService getFixedExecutor(int threads,String name) {
		
		name = StringUtil.isEmpty(name)?DEFAULT_THREAD_NAME:name;

		if (!excutorServiceMap.containsKey(name)) {
			ExecutorService es = new ThreadPoolExecutor(threads, threads,
					0, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue(),
					new NamedThreadFactory(name, true),
					new AbortPolicyWithReport(name)
					);
			excutorServiceMap.put(name, es);
		}

		return excutorServiceMap.get(name);


	}
	
	public synchronized static void shutdown(String name) {

		ExecutorService es = excutorServiceMap.get(name);
		if (es != null) {
			es.shutdown();
			excutorServiceMap.remove(name);
		}

	}
	
	/**
	 * With an unbounded LinkedBlockingQueue, tasks queue once corePoolSize threads are busy, so
	 * threads beyond the core count are not started; the 60-second keep-alive applies only to
	 * those extra threads.
	 */
	public static Executor getCachedThreadPool(int corePoolSize,int mamximumPoolSize,String name,Context context) {
		return new ThreadPoolExecutor(corePoolSize, mamximumPoolSize,
									60 * 1000, TimeUnit.MILLISECONDS,
									new LinkedBlockingQueue(),
									new NamedThreadFactory(name, true),
									new AbortPolicyWithReport(name)
									);

	}
}
