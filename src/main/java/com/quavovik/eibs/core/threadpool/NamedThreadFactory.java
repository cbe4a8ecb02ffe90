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

	private static final AtomicInteger POOL_SEQ = new AtomicInteger(1);

	private final AtomicInteger threadNum = new AtomicInteger(1);

	private final String prefix;

	private final boolean daemon;

	private final ThreadGroup group;

	/**
	 * @param prefix 线程名前缀，为空时使用 pool-序号
	 * @param daemon 是否为守护线程
	 */
	public NamedThreadFactory(String prefix, boolean daemon) {
		if (prefix == null || prefix.trim().length() == 0) {
			prefix = "pool-" + POOL_SEQ.getAndIncrement();
		}
		this.prefix = prefix + "-thread-";
		this.daemon = daemon;
		SecurityManager s = System.getSecurityManager();
		this.group = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
	}

	@Override
	public Thread newThread(Runnable runnable) {
		String name = prefix + threadNum.getAndIncrement();
		Thread thread = new Thread(group, runnable, name, 0);
		thread.setDaemon(daemon);
		if (thread.getPriority() != Thread.NORM_PRIORITY) {
			thread.setPriority(Thread.NORM_PRIORITY);
		}
		return thread;
	}
}
