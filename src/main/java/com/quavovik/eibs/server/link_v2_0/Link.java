package com.quavovik.eibs.server.link_v2_0;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * A framed link; a frame is a zero-padded decimal length header followed by the body.
 */
public interface Link {
	/**
	 * 向链接另一端写入数据
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void write(byte[] data) throws IOException;

	/**
	 * 从链接的输入流中读取指定长度的数据
	 * 
	 * @return
	 */
	public byte[] read(int len) throws IOException;

	/**
	 * 建立链接
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void build() throws IOException, InterruptedException;

	/**
	 * 重建链接
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void rebuild() throws IOException, InterruptedException;

	/**
	 * 关闭链接
	 */
	public void close();

	/**
	 * 判断链接是否已准备好
	 * 
	 * @return
	 */
	public boolean isReady();

	/**
	 * 设置超时时间
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout);

	/**
	 * 设置重连的间隔时间
	 * 
	 * @param interval
	 */
	public void setInterval(long interval);

	/**
	 * At most one heartbeat and one receive detect per link; the dispatcher resets their deadlines
	 * on traffic.
	 */
	public Heartbeat getHeartbeat();

	public void setHeartbeat(Heartbeat heartbeat);

	public void setReceiveDetect(ReceiveDetect receiveDetect);

	public ReceiveDetect getReceiveDetect();

	/**
	 * 得到链路的锁
	 * @return
	 */
	public Lock getLock();

	/**
	 * 得到记录器
	 * @return
	 */
	public Logger getLogger();

	/**
	 * 关闭链接
	 */
	public void shutdown();
}
