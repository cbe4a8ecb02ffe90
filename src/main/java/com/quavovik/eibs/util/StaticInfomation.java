/*
 * Holds one process-wide code-table cache behind a volatile reference to a synchronized map.
 */
package com.quavovik.eibs.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 进程内共享的静态信息：动态码表缓存（码表名 -> 键值表）。<br>
 * Context 首次取码表时放入静态码表，动态(sql)码表查询一次后也缓存在这里；Server 关闭全部服务时清空。
 */
public class StaticInfomation {

	private static volatile Map<String, Map<String, String>> dynamicCodeTabe = Collections
			.synchronizedMap(new HashMap<String, Map<String, String>>());

	/**
	 * 码表缓存（线程安全的Map，不为null）
	 */
	public static Map<String, Map<String, String>> getDynamicCodeTabe() {
		return dynamicCodeTabe;
	}

	/**
	 * 以给定码表的副本替换缓存
	 */
	public static void setDynamicCodeTabe(Map<String, Map<String, String>> codeTable) {
		// The table is copied into a new map and the reference swapped: later changes to codeTable
		// do not reach the cache, the inner maps stay shared, and maps fetched earlier keep the
		// old contents.
		dynamicCodeTabe = Collections.synchronizedMap(new HashMap<String, Map<String, String>>(codeTable));
	}

	/**
	 * 清空缓存
	 */
	public static void clear() {
		dynamicCodeTabe.clear();
	}
}
