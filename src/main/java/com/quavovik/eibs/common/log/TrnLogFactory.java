package com.quavovik.eibs.common.log;

/**
 * Hands out one shared TrnLog, created once when the class loads.
 */
public class TrnLogFactory {
	private static ILog cbppTrnLog = new TrnLog();
	public static ILog getTrnLog() {
		return cbppTrnLog;
	}
}
