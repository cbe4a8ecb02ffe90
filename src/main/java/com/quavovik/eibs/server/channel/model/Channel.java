package com.quavovik.eibs.server.channel.model;

/**
 * 通道
 */
public interface Channel {
	/**
	 * 传递数据
	 */
	public void transfer();

	/**
	 * 关闭连接
	 */
	public void shutdown();
}
