package com.quavovik.eibs.listener.helpers;

import org.apache.log4j.Logger;

/**
 * Thread that sleeps for delay milliseconds (default 5000) and then calls checkAndConfigure,
 * repeating until interrupted.
 */
public abstract class Watchdog extends Thread {
	private static final long DEFAULT_DELAY = 5000;
	
    protected Logger log;
	
	private long delay = DEFAULT_DELAY;
	
	boolean interrupted = false;
	
	public Watchdog(Logger log){
		this.log = log;
	}

	public void run(){
		
		log.info("Startup file listener thread.");
		
		while(!interrupted)
		{
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				log.error("File listener thread abort.", e);
				interrupted = true;
				break;
			}
			
			checkAndConfigure();
		}
		
		log.info("File listener thread ends.");

	}
	
	/**
	 * Runs one check on the caller's thread, with no sleep and no loop.
	 */
	public void esbrun(){
	
		log.info("Startup file listener thread.");
		
		checkAndConfigure();
		
		log.info("File listener thread ends.");

	}

	/**
	 * @param delay
	 *                   - the delay to set
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}

	/**
	 * Subclasses of <code>Watchdog</code> must implement this method
	 * to define the specific action of this class.
	 */
	abstract public void checkAndConfigure();
}
