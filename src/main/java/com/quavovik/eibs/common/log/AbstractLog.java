/*
 * Writes transaction log messages to a log4j Logger stored in a Context under "__LOG", filtered by
 * a level name read from the same Context under "__LOG_LEVEL". Subclasses call getTrnLogLever to
 * decide whether a message passes, then call print to emit it at a fixed log4j level. Levels are
 * ordered integers from trace 0 to error 4, and the static name map turns the configured string
 * into that number.
 */
package com.quavovik.eibs.common.log;

import com.quavovik.eibs.core.service.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <pre>
 *
 * Description: 对log4j的包装抽象类，AbstractLog
 * 
 * </pre>
 * 
 */
public abstract class AbstractLog implements ILog {
	/**
	 * Runtime class name handed to log4j so that the reported caller location skips this logger's
	 * own frames.
	 */
	final String FQCN = getClass().getName();
	
	protected final static int TRACE_LOG = 0;
	protected final static int DEBUG_LOG = 1; 
	protected final static int INFO_LOG = 2; 
	protected final static int WARN_LOG = 3; 
	protected final static int ERROR_LOG = 4;
	
	
	protected static Map<String, Integer> map = new HashMap<String, Integer>();
	static {
		map.put("trace", TRACE_LOG);
		map.put("debug", DEBUG_LOG);
		map.put("info", INFO_LOG);
		map.put("warn", WARN_LOG);
		map.put("error", ERROR_LOG);
	}
	/**
	 * A null context yields trace (0), so subclass filters let everything through, and print then
	 * drops the message because the context is null. A missing or empty level means debug.
	 */
	public int getTrnLogLever(Context ctx) {
		if (ctx == null) { 
			return 0;
		}
		Object level = ctx.getVariable("__LOG_LEVEL");
		if (level == null || level.equals("")) {
			return DEBUG_LOG;
		} else {
			// Names must match exactly: "warn" gives 3, while "WARN" or "verbose" gives null and
			// so falls back to debug.
			Integer currentLevel = map.get(level.toString());
			return currentLevel == null ? DEBUG_LOG : currentLevel;
		}
	}
	
	/**
	 * A single message element is logged without a throwable. With two or more elements, the
	 * second is cast to Throwable and any later ones are ignored. A level number outside 0 to 4
	 * logs nothing.
	 */
	public void print(int level,Context ctx, Object... message) {
		if (message == null || ctx == null) 
			return;

		if (level == TRACE_LOG) {
			if( message.length == 1){
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.TRACE, message[0], null);
			}else
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.TRACE, message[0], (Throwable)message[1]);
		} else if (level == DEBUG_LOG) {
			if( message.length == 1){
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.DEBUG, message[0], null);
			}else
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.DEBUG, message[0], (Throwable)message[1]);
			
		} else if (level == INFO_LOG) {
			if( message.length == 1){
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.INFO, message[0], null);
			}else
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.INFO, message[0], (Throwable)message[1]);
			
		} else if (level == WARN_LOG) {
			if( message.length == 1){
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.WARN, message[0], null);
			}else
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.WARN, message[0], (Throwable)message[1]);
		
		} else if (level == ERROR_LOG) {
			if( message.length == 1){
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.ERROR, message[0], null);
			}else
				((Logger)ctx.getVariable("__LOG")).log(FQCN, Level.ERROR, message[0], (Throwable)message[1]);
			
		} 
		
	}

	public String getLineInfo() {
		// Index 0 is this method, so index 3 is three calls further out; the result looks like
		// "(Foo.java:42)".
		StackTraceElement ste = new Throwable().getStackTrace()[3];
		return new StringBuilder().append("(").append(ste.getFileName()).append(":")
				.append(ste.getLineNumber()).append(")").toString();
	}
	
}
