/*
 * Static registry mapping service ids to running terminals, shared by every caller in the JVM and
 * backed by a ConcurrentHashMap for concurrent access.
 */
package com.quavovik.eibs.server.terminal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 终端池：以服务id登记正在运行的终端
 */
public class TerminalPool {
	private static Map<String, Terminal> pool = new ConcurrentHashMap<String, Terminal>();

	public static void addTerminal(String key, Terminal terminal) {
		// put replaces any terminal already registered under the same key.
		pool.put(key, terminal);
	}

	public static Terminal getTerminal(String key) {
		return pool.get(key);
	}

	public static void removeTerminal(Terminal terminal) {
		// Removal goes by value through the map's value view, dropping one entry whose terminal
		// equals the given one.
		pool.values().remove(terminal);
	}
}
