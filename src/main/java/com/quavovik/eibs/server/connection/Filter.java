package com.quavovik.eibs.server.connection;

/**
 * 过滤器接口， 所有transfer业务可以是对数据的过滤
 * 
 */
public interface Filter {

	/**
	 * 根据传入的数据选择相应的功能处理
	 * 
	 * @param bytes
	 * @return
	 */
	public byte[] filter(byte[] bytes);
}
