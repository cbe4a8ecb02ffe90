/*
 * Creates threads named from a fixed prefix and a per-factory counter, each with the same daemon
 * flag.
 */
package com.quavovik.eibs.core.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <pre>
 *
 * Description: 带名称的线程工厂，线程名为 前缀-thread-序号，便于在日志与线程栈中识别线程池
 *
 * </pre>
 */
public class NamedThreadFactory implements ThreadFactory {

	private final AtomicInteger threadNum = new AtomicInteger(1);

	private final String prefix;

	private final boolean daemon;

	/**
	 * @param prefix 线程名前缀
	 * @param daemon 是否为守护线程
	 */
	public NamedThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix + "-thread-";
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// getAndIncrement gives each call a distinct number even across threads; prefix pool gives
		// pool-thread-1, pool-thread-2 and so on.
		Thread thread = new Thread(runnable, prefix + threadNum.getAndIncrement());
		thread.setDaemon(daemon);
		return thread;
	}
}
