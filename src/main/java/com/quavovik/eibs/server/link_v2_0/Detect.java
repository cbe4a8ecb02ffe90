/*
 * Base for periodic tasks that run process() on their own thread once the deadline in
 * nextExecutionTime has passed. The deadline starts at the start of run plus interval. Subclasses
 * move it forward after their work, and other threads can move it to postpone the task. The
 * interrupted flag starts true, so run returns at once unless setInterrupted(false) is called
 * first.
 */
package com.quavovik.eibs.server.link_v2_0;

public abstract class Detect implements Runnable {
	/**
	 * 间隔毫秒数
	 */
	protected long interval;
	/**
	 * 下次执行时间
	 */
	private long nextExecutionTime;
	/**
	 * client终止标记
	 */
	private boolean isInterrupted = true;

	@SuppressWarnings("unused")
	private Detect() {
	}

	public Detect(long interval) {
		this.interval = interval;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		setNextExecutionTime(System.currentTimeMillis());
		while (!isInterrupted) {
			// If process does not advance the deadline, the remaining time stays at or below zero
			// and process repeats with no delay.
			if (isExecutionTime())
				process();
		}
	}

	/**
	 * 具体执行的逻辑
	 */
	abstract void process();
	
	/**
	 * 判断是否是任务的执行时间，并且休眠相应的时间直到执行时间为止
	 * 
	 * @return boolean
	 */
	private boolean isExecutionTime() {
		// Sleeps until the deadline as read now, then returns false so the loop reads it again;
		// with interval 5000, a reset at 3000 ms moves the deadline 3000 ms past the wake-up, so
		// the loop sleeps again instead of firing.
		long interval = nextExecutionTime - System.currentTimeMillis();
		try {
			if (interval > 0) {
				Thread.sleep(interval);
			}
		} catch (InterruptedException e) {
			// A thread interrupt stops the loop after this call returns false.
			interrupted();
		}
		if (interval <= 0)
			return true;
		return false;
	}

	void setNextExecutionTime(long now) {
		nextExecutionTime = now + interval;
	}

	boolean isInterrupted() {
		return isInterrupted;
	}

	void interrupted() {
		isInterrupted = true;
	}

	public void setInterrupted(boolean isInterrupted) {
		this.isInterrupted = isInterrupted;
	}

}
