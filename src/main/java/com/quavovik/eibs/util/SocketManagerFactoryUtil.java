/*
 * A process-wide registry of ISocketProxy by name over a ConcurrentHashMap. Each method is one map
 * call and atomic on its own, but a check followed by an action, such as existProxy then
 * addSocketProxy, is not; adding or removing never touches the proxy's connection.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.core.frame.ISocketProxy;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 具名socket代理的登记表：交易之间按名称共享已建立的socket连接（EL函数 addSocketProxy/getSocketProxyofManager 等）。
 */
public class SocketManagerFactoryUtil {

	private static final Map<String, ISocketProxy> socketProxyMap = new ConcurrentHashMap<String, ISocketProxy>();

	/**
	 * 登记代理，同名的旧代理被替换（旧代理不关闭）
	 */
	public static void addSocketProxy(String proxyname, ISocketProxy socketproxy) {
		// ConcurrentHashMap rejects null, so a null name or proxy throws NullPointerException
		// here, as does a null name in get, remove or containsKey.
		socketProxyMap.put(proxyname, socketproxy);
	}

	/**
	 * 取登记的代理，不存在时返回null
	 */
	public static ISocketProxy getSocketProxyofManager(String proxyname) {
		return socketProxyMap.get(proxyname);
	}

	/**
	 * 登记表本身（线程安全的Map，可修改）
	 */
	public static Map<String, ISocketProxy> getSocketProxyMap() throws IOException {
		return socketProxyMap;
	}

	/**
	 * 移除代理（不关闭其socket）
	 */
	public static void removeProxy(String code) {
		socketProxyMap.remove(code);
	}

	/**
	 * 是否已登记该名称的代理
	 */
	public static boolean existProxy(String proxyname) {
		return socketProxyMap.containsKey(proxyname);
	}

	/**
	 * 该名称的代理已登记且其socket处于连接状态
	 */
	public static boolean isalive(String proxyname) {
		ISocketProxy proxy = socketProxyMap.get(proxyname);
		return proxy != null && proxy.isConnected();
	}
}
