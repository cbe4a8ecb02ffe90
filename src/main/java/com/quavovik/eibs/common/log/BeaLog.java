package com.quavovik.eibs.common.log;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <pre>
 *
 * Description: BEA产品部分日志。
 * 产品部件（解析器、服务、连接池、客户端等）使用的 log4j 日志：
 * 优先使用交易或服务给出的日志（上下文中的 __LOG），
 * 没有给出时使用以构造参数命名的日志（名称为空时为根日志），保证部件总能得到可用的日志。
 *
 * </pre>
 */
public class BeaLog {

	private final String name;

	/**
	 * @param name 缺省日志名称，为空时使用根日志
	 */
	public BeaLog(String name) {
		this.name = name;
	}

	/**
	 * 获取日志
	 * @param log 交易或服务给出的日志，可以为空
	 * @return log 不为空时返回 log，否则返回缺省日志
	 */
	public Logger getLogger(Logger log) {
		if (log != null) {
			return log;
		}
		return StringUtils.isBlank(name) ? Logger.getRootLogger() : Logger.getLogger(name);
	}
}
