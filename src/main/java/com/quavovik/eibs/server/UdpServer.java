/*
 * Listens for UDP datagrams on a configured port. For each one it starts a new UdpHandle thread,
 * given the interface and transaction names, a copy of the received bytes, the packet and the
 * shared socket. The loop runs while isOpen holds. close clears the flag and closes the socket,
 * which makes a blocked receive throw; that exception leaves run as an InterfaceException with
 * code 03001.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.main.UdpHandle;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpServer extends AbsServer {

	private boolean isOpen = true;
	private DatagramSocket server;

	public UdpServer(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef,
				elParser);
	}

	public void run() {
		DatagramPacket dataPacket;
		logger.info(context, "############UdpServer starting .############");
		try {

			int port = Integer.valueOf(getRequiredPropertyValue("port"));// 获得端口号
			int buffersize = Integer.valueOf(getRequiredPropertyValue("buffersize"));// 获得缓冲区大小
			logger.info(context, "socketserver port=" + port);
			String interfaceName = getRequiredPropertyValue("interfaceName");
			String transName = getRequiredPropertyValue("transactionName");
			server = new DatagramSocket(port);
			logger.info(context, "server start at port: " + port);

			while (isOpen) {
				dataPacket = null;
				// A fresh buffer per datagram keeps each handler's packet from sharing bytes with
				// the next receive; a datagram longer than buffersize is truncated to it.
				byte[] buffer = new byte[buffersize];// 创建接收包裹

				dataPacket = new DatagramPacket(buffer, buffer.length);

				server.receive(dataPacket);

				// new String without a charset uses the platform default; this string is only
				// logged.
				String revs = new String(buffer, 0, dataPacket.getLength());
				logger.info(context, "dataPackegt.length=" + dataPacket.getLength());
				logger.info(context, "server recive:" + revs);
				// data holds exactly the received length, e.g. a 40-byte datagram in a 1024-byte
				// buffer yields a 40-element array.
				byte[] data = new byte[dataPacket.getLength()];
				
				System.arraycopy(buffer, 0, data, 0, dataPacket.getLength());
				// One thread is started per datagram with no pool, so a burst of N datagrams
				// starts N threads.
				new Thread(new UdpHandle(interfaceName, transName,data, dataPacket,
						server)).start();
			}
			close();
		} catch (Exception e) {
			throw new InterfaceException("03001", e);
		}
		logger.info(context, "############UdpServer is finished.############");
	}

	public void close() {
		isOpen = false;
		if (server != null)
			server.close();
	}

}
