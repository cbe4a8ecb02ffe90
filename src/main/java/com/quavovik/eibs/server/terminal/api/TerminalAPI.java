package com.quavovik.eibs.server.terminal.api;

import com.quavovik.eibs.server.terminal.Terminal;
import com.quavovik.eibs.server.terminal.TerminalPool;

/**
 * 终端对外接口（供表达式函数terminalIsConnected/terminalSend调用）
 */
public class TerminalAPI {

	/**
	 * 终端是否连接
	 * 
	 * @param key 终端服务id
	 * @return boolean
	 */
	public static boolean isConnected(String key) {
		Terminal terminal = TerminalPool.getTerminal(key);
		return terminal != null && terminal.isConnected();
	}

	/**
	 * 通过终端发送数据
	 * 
	 * @param key 终端服务id
	 * @param data
	 * @return 终端不存在、未连接或发送失败时返回false
	 */
	public static boolean send(String key, byte[] data) {
		Terminal terminal = TerminalPool.getTerminal(key);
		return terminal != null && terminal.send(data);
	}
}
