/*
 * Watches one CronTask run: every second it compares the time elapsed since startTime with the
 * task's "timeout" property, given in milliseconds and defaulting to one hour. Once that limit is
 * exceeded, it stops the task's schedule and calls Server.startTask with the same definition.
 * CronTask calls setStop when its work finishes, which ends the watch.
 */
package com.quavovik.eibs.quartz;

import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.main.Server;

public class StopServerHandle extends Thread {

	private CronTask task;
	private long startTime;
	private long totalSleepTime = 0L;
	private boolean done = false;
	private boolean currentStop = false;
	
	
	public void setStop(){
		currentStop = true;
	}
	
	public StopServerHandle(CronTask task, long startTime, boolean done) {
		this.task = task;
		this.startTime = startTime;
		this.done = done;
	}

	public void run() {
		long threadTimeOut = 0L;

        IPropertyDef propertyDef = task.getTaskDef().getProperty("timeout");
        if(propertyDef ==null){
            threadTimeOut = 3600*1000;
        }else{
            threadTimeOut = Long.parseLong(propertyDef.getValue());
        }
		
		// Compared in whole seconds: with timeout 5000, elapsed seconds of 5 still pass the check,
		// so the stop happens once 6 seconds have elapsed.
		threadTimeOut /= 1000;
		
		while (!currentStop) {

			long endTime = System.currentTimeMillis();
			int result = (int) ((endTime - startTime) / 1000);

			if (result <= threadTimeOut) {
				try {
					Thread.sleep(1000);
					totalSleepTime += 1000;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("task break!!!");
				task.setStop();
				Server.startTask(task.getTaskDef());
				break;
			}
		}
		System.out.println("monitor finished ");
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTotalSleepTime() {
		return totalSleepTime;
	}

	public void setTotalSleepTime(long totalSleepTime) {
		this.totalSleepTime = totalSleepTime;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
