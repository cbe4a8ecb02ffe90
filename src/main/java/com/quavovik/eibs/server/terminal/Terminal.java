package com.quavovik.eibs.server.terminal;

/**
 * 终端：本方主动连接到对方的长连接
 */
public interface Terminal {
	/**
	 * 启动终端：连接对方并接收数据，直到终端被关闭
	 */
	public void startup();

	/**
	 * 终端当前是否已连接
	 * 
	 * @return boolean
	 */
	public boolean isConnected();

	/**
	 * 向对方发送数据
	 * 
	 * @param bytes
	 * @return 发送成功返回true
	 */
	public boolean send(byte[] bytes);

	/**
	 * 关闭终端
	 */
	public void close();
}
