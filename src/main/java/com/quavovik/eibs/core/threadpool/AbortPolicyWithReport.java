/*
 * Replaces the pool's plain rejection with one that first logs a snapshot of the pool's size, task
 * counts, queue length and shutdown state under the pool's name, then throws.
 */
package com.quavovik.eibs.core.threadpool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * <pre>
 *
 * Description: 线程池拒绝策略，拒绝任务前把线程池当前状态写入日志，然后抛出 RejectedExecutionException
 *
 * </pre>
 */
public class AbortPolicyWithReport extends ThreadPoolExecutor.AbortPolicy {

	private static final Logger logger = Logger.getLogger(AbortPolicyWithReport.class);

	private final String threadName;

	/**
	 * @param threadName 线程池名称（与 NamedThreadFactory 的前缀相同）
	 */
	public AbortPolicyWithReport(String threadName) {
		this.threadName = threadName;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
		// Each figure is read by a separate call while the pool keeps running, so the numbers may
		// not match one single instant.
		String msg = String.format("Thread pool is EXHAUSTED!"
				+ " Thread Name: %s, Pool Size: %d (active: %d, core: %d, max: %d, largest: %d),"
				+ " Task: %d (completed: %d), Queue: %d, Executor status:(isShutdown:%s, isTerminated:%s, isTerminating:%s)",
				threadName, e.getPoolSize(), e.getActiveCount(), e.getCorePoolSize(), e.getMaximumPoolSize(),
				e.getLargestPoolSize(), e.getTaskCount(), e.getCompletedTaskCount(), e.getQueue().size(),
				e.isShutdown(), e.isTerminated(), e.isTerminating());
		logger.warn(msg);
		// Throws directly rather than calling the parent, so the caller of execute gets the same
		// exception type with the logged text as its message.
		throw new RejectedExecutionException(msg);
	}
}
