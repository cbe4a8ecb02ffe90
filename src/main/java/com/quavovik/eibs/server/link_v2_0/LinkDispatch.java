/*
 * Reads framed packets from a Link and hands each to a LinkClient on a cached thread pool. A frame
 * is a decimal length header headTagLen bytes wide followed by that many bytes. A header equal to
 * the heartbeat bytes is skipped, and a body equal to fin makes the dispatcher send fin back and
 * stop. run() builds the link first, sleeps while it is not ready, and resets ReceiveDetect's
 * timer on each header. interrupted() both ends the loop and shuts down the link.
 */
package com.quavovik.eibs.server.link_v2_0;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.ArrayUtils;

public class LinkDispatch implements Runnable {
	private boolean isInterrupted = false;

	/**
	 * Milliseconds to sleep between readiness checks while the link is not ready.
	 */
	private long interval = 5000;
	private Link link;
	/**
	 * 头标记的长度
	 */
	private int headTagLen;
	/**
	 * 请求结束标记
	 */
	private byte[] fin;
	/**
	 * 接口名
	 */
	private String interfaceName;
	/**
	 * 交易名
	 */
	private String transcationId;
	/**
	 * 是否需要返回
	 */
	private boolean isReturn;

	public int getHeadTagLen() {
		return headTagLen;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getTranscationId() {
		return transcationId;
	}

	@SuppressWarnings("unused")
	private LinkDispatch() {
	}

	public LinkDispatch(Link link, String interfaceName, String transcationId) {
		// Replies are enabled by default.
		this(link, interfaceName, transcationId, true);
	}

	public LinkDispatch(Link link, String interfaceName, String transcationId,
			boolean isReturn) {
		this.link = link;
		this.interfaceName = interfaceName;
		this.transcationId = transcationId;
		this.isReturn = isReturn;
	}

	public Link getLink() {
		return this.link;
	}

	public void setHeadTagLen(int headTagLen) {
		this.headTagLen = headTagLen;
	}

	public void setFin(byte[] fin) {
		this.fin = fin;
	}

	/**
	 * 建立链接
	 */
	public void buildLink() {
		try {
			link.build();
		} catch (IOException e) {
			this.interrupted();
		} catch (InterruptedException e) {
			this.interrupted();
		}
	}

	public boolean isReturn() {
		return isReturn;
	}

	/**
	 * 发送结束信息
	 */
	private void sendFin() {
		// Sends nothing unless the link is ready and fin is set; with headTagLen 4 and a 3-byte
		// fin it writes "0003" followed by fin, then stops whether or not the write worked.
		if (link != null && link.isReady() && fin != null) {
			int len = fin.length;
			String s = String.format("%0" + headTagLen + "d", len);
			byte[] result = ArrayUtils.addAll(s.getBytes(), fin);
			try {
				link.write(result);
			} catch (IOException e) {
			} finally {
				this.interrupted();
			}
		}
	}

	@Override
	public void run() {
		// 链接的建立
		buildLink();
		// 建立线程池
		ExecutorService executorService = Executors.newCachedThreadPool();
		// 处理过程
		while (!isInterrupted) {
			if (!link.isReady()) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					this.interrupted();
				}
				continue;
			}
			try {
				// 读取数据准备提交线程池
				Detect receiveDetect = link.getReceiveDetect();
				Heartbeat heartbeat = link.getHeartbeat();
				// A header counts as a heartbeat only if it equals the heartbeat bytes exactly, so
				// the heartbeat must be headTagLen bytes long; with no heartbeat, hbeat is null
				// and never matches.
				byte[] b = link.read(headTagLen);
				// Receiving any header counts as activity and postpones ReceiveDetect's rebuild.
				if (receiveDetect != null)
					receiveDetect.setNextExecutionTime(System
							.currentTimeMillis());
				byte[] hbeat = null;
				if (heartbeat != null)
					hbeat = heartbeat.getHeartbeat();
				if (Arrays.equals(b, hbeat))
					continue;
				// Header "0025" gives a 25-byte body read.
				int len = Integer.valueOf(new String(b));
				byte[] request = link.read(len);
				if (Arrays.equals(request, fin)) {
					// 收到结束标记时回送结束信息并中断
					sendFin();
					// Also stops the loop when sendFin skipped sending because the link was not
					// ready.
					this.interrupted();
					continue;
				}
				// Packets are handled concurrently, so replies can leave in a different order than
				// their requests arrived.
				executorService.submit(new LinkClient(this, request));
			} catch (IOException e) {
				// 未就绪时链路正由检测线程重建
				if (link.isReady())
					rebuild();
			}
		}
		// 关闭线程池
		executorService.shutdown();
	}

	/**
	 * 重建链接
	 */
	private void rebuild() {
		// Skips the rebuild once the dispatcher has stopped.
		if (!isInterrupted) {
			try {
				link.rebuild();
			} catch (IOException e1) {
				// 重建链接失败，则中断
				this.interrupted();
			} catch (InterruptedException e1) {
				this.interrupted();
			}
		}
	}

	public void response(byte[] content) {
		Lock lock = link.getLock();
		// Holding the link lock keeps this reply from interleaving with a heartbeat or another
		// reply.
		lock.lock();
		Detect heartbeat = link.getHeartbeat();
		String len = String.format("%0" + headTagLen + "d", content.length);
		byte[] response = ArrayUtils.addAll(len.getBytes(), content);
		try {
			link.write(response);
			// A successful reply counts as traffic, so the next heartbeat is postponed by a full
			// interval.
			if (heartbeat != null)
				heartbeat.setNextExecutionTime(System.currentTimeMillis());
		} catch (IOException e) {
			// 对于异常处理，一般不外传异常
			rebuild();
		} finally {
			lock.unlock();
		}
	}

	public void interrupted() {
		isInterrupted = true;
		// Several paths call this, so the link can be shut down more than once.
		link.shutdown();
	}
}
