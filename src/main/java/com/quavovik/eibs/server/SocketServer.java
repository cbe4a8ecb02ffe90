/*
 * Reads a socket listener's port, queue length, thread pool size, trust list, delay, target
 * interface and transaction, and receive timeout from the service definition, then builds and
 * starts a server mode with them. The optional type property picks the mode. "mina" builds a
 * MinaNioMode through its builder, which also receives the whole property map. Any other value,
 * including an absent one, builds a SocketServerMode labelled "socket". close delegates to
 * whichever mode run built.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.server.socket.IServerMode;
import com.quavovik.eibs.server.socket.impl.MinaNioMode;
import com.quavovik.eibs.server.socket.impl.SocketServerMode;

public class SocketServer extends AbsServer {

	private int port;
	private int queueLen;
	private int size;
	private String delayTime;
	private String interfaceName;
	private String transName;
	private int timeout;
	private IServerMode mode;

	public SocketServer(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	public void run() {

		logger.info(context, "############SocketServer starting .############");
		port = Integer.valueOf(getRequiredPropertyValue("port"));
		logger.info(context, "socketserver port=" + port);
		queueLen = Integer.valueOf(getRequiredPropertyValue("request_queue_len"));
		// thread_pool_size and delay_time feed only the SocketServerMode branch; the Mina builder
		// is given neither.
		size = Integer.valueOf(getRequiredPropertyValue("thread_pool_size"));
		String trustips = getPropertyValue("trust_ip");
		delayTime = getPropertyValue("delay_time");
		String type = getPropertyValue("type");
		interfaceName = getRequiredPropertyValue("interfaceName");
		transName = getRequiredPropertyValue("transactionName");
		timeout = Integer.valueOf(getRequiredPropertyValue("receive_timeout"));

		if ("mina".equals(type)) {
            mode = new MinaNioMode.Builder(port, queueLen)
                    .setProps(serviceDef.getPropertyMap())
                    .setInterfaceName(interfaceName)
                    .setServerId(serviceDef.getId())
                    .setTimeout(timeout)
                    .setTransName(transName)
                    .setTrustips(trustips)
                    .setLogger(BeaLogFactory.getBeaLog(context)).build();
		} else {
			// No framing arguments are passed, unlike in ShortSocketServer, so this is the shorter
			// SocketServerMode constructor overload.
			mode = new SocketServerMode("socket", trustips, port, queueLen,
					size, delayTime, interfaceName, transName, timeout,
					serviceDef.getExpression(), args, serviceDef.getId(), BeaLogFactory.getBeaLog(context));
		}
		mode.startup();
		logger.info(context, "############SocketServer is finished.############");
	}

	/**
	 * Must follow run, because mode is only assigned there.
	 */
	public void close() {
		mode.close();
	}
}
