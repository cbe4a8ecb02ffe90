package com.quavovik.eibs.server.terminal;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 终端池：以服务id登记正在运行的终端
 */
public class TerminalPool {
	private static Map<String, Terminal> pool = new ConcurrentHashMap<String, Terminal>();

	public static void addTerminal(String key, Terminal terminal) {
		pool.put(key, terminal);
	}

	public static Terminal getTerminal(String key) {
		if (key == null)
			return null;
		return pool.get(key);
	}

	/**
	 * 移除终端（按对象移除，同一终端登记在多个key下时全部移除）
	 * 
	 * @param terminal
	 */
	public static void removeTerminal(Terminal terminal) {
		for (Iterator<Terminal> it = pool.values().iterator(); it.hasNext();) {
			if (it.next() == terminal)
				it.remove();
		}
	}
}
