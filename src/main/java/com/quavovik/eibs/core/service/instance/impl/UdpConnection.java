/*
 * Moves one UDP datagram between the network and the context object, and the connection
 * definition's type picks the direction. For "in" it blocks on the socket of the resource's
 * UdpProxy, decodes the bytes it receives with the definition's encoding and stores the string as
 * the context object. For "out" it encodes the context object, or takes it as raw bytes, and sends
 * it through the proxy's socket when the proxy holds a data packet. Otherwise it sends to the
 * configured ip and port through a new socket.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.UdpProxy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		logger.info(context, "############UdpConnection is running.");
		context.setCurrentInstance(this);
		String type = this.connectionDef.getType();

		try {
			if (type.equals("in")) {

				String buffersize = connectionDef.getProperty("buffersize")
						.getValue();
				// The buffersize property limits the size of one datagram: with "1024", receive
				// cuts a longer datagram down to 1024 bytes.
				byte[] recvbuffer = new byte[Integer.parseInt(buffersize)];
				DatagramPacket packet = new DatagramPacket(recvbuffer,
						recvbuffer.length);
				context.getResource().getUdpProxy().getSocket()
						.receive(packet);
				// Only packet.getLength() bytes are decoded, so unused buffer space never turns
				// into trailing characters.
				String revstr = new String(recvbuffer, 0, packet.getLength(),
						this.connectionDef.getEncoding());
				context.setObject(revstr);
			} else if (type.equals("out")) {

				Object obj = (Object) context.getObject();
				byte[] b = null;
				if (obj instanceof String) {
					b = ((String) obj).getBytes(this.connectionDef
							.getEncoding());
				} else if (obj instanceof byte[]) {
					b = (byte[]) obj;
				}

				UdpProxy udpProxy = context.getResource().getUdpProxy();
				// The stored data packet supplies the reply address and port, and the reply goes
				// out on the proxy's own socket.
				if (udpProxy != null && udpProxy.getDataPacket() != null) {
					DatagramPacket dataPacket = udpProxy.getDataPacket();
					udpProxy.getSocket().send(
							new DatagramPacket(b, b.length, dataPacket
									.getAddress(), dataPacket.getPort()));
				} else {

					String url = connectionDef.getProperty("ip").getValue();
					int port = Integer.parseInt(getPropertyValue("port"));
					DatagramSocket socket;

					socket = new DatagramSocket();
					DatagramPacket p = new DatagramPacket(b, b.length,
							InetAddress.getByName(url), port);

					socket.send(p);
					// The new socket is kept on the resource wrapped in a UdpProxy.
					UdpProxy udpProxyClient = new UdpProxy(null, socket);
					context.getResource().setUdpProxy(udpProxyClient);
				}

			}
		} catch (UnsupportedEncodingException e) {
            // This catch has to come before the IOException catch because
            // UnsupportedEncodingException is a subclass of IOException.
            throw new InterfaceException("03002","enconding not supported of udp",e);
		} catch (IOException e) {
			throw new InterfaceException("03003","io exception of udp",e);
		}
		logger.info(context, "############UdpConnection has finished to run.");
	}

}
