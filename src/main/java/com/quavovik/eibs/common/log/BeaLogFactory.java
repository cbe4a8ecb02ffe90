package com.quavovik.eibs.common.log;

import com.quavovik.eibs.core.service.Context;

import org.apache.log4j.Logger;

/**
 * <pre>
 *
 * Description: BEA产品部分日志
 * 
 * </pre>
 * 
 */
public class BeaLogFactory {
	/**
	 * logger：获取全局日志线程日志
	 * @param context
	 * @return
	 */
	public static Logger getBeaLog(Context context) {
		// The context must hold a Logger under "__LOG".
		return new BeaLog("").getLogger((Logger)context.getVariable("__LOG"));
	}
	
	/**
	 * log: 给与缺省logger，创建一个logger
	 * @param log
	 * @return
	 */
	public static Logger getBeaLog(Logger log) {
		// Wraps the given logger in a fresh Context so it goes through the same lookup as the
		// Context overload.
		Context context = new Context();
		context.addVariable("transaction", "__LOG", log);
		return new BeaLog("").getLogger((Logger)context.getVariable("__LOG"));
	}
}
