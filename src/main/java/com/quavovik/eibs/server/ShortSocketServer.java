/*
 * Starts a socket server for a service definition, reading its port, queue length, thread pool
 * size, timeout, interface and transaction names and message framing options from the definition's
 * properties. run stores these in fields and then picks a transport: a MINA-based mode when type
 * is "mina", and otherwise a SocketServerMode that also gets the framing settings. The chosen mode
 * is kept in a field so close can shut it down.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.server.socket.IServerMode;
import com.quavovik.eibs.server.socket.impl.MinaNioMode;
import com.quavovik.eibs.server.socket.impl.SocketServerMode;

public class ShortSocketServer extends AbsServer {

	private int port;
	private int queueLen;
	private int size;
	private String delayTime;
	private String interfaceName;
	private String transName;
	private int timeout;
	private IServerMode mode;
	private boolean has_head = true;//默认存在Head
	private String head_len_type = "10";//默认10进制
	private int head_len = 0;//默认从第0位开始
	private boolean is_contain_head_len = false;//报文长度是否包含包头,默认不包含
	private int fill_len = 0;//Head长度
	private boolean is_contain_fill_len = false;//填充数据是否包含Head长度,默认不包含
	private int body_offset = 0;
	private String encoding = "UTF-8";//报文解码及编码

	public ShortSocketServer(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	public void run() {

		logger.info(context, "############SocketServer starting .############");
		// Required numbers are parsed with Integer.valueOf, so a non-numeric value throws
		// NumberFormatException and stops startup before any mode is built.
		port = Integer.valueOf(getRequiredPropertyValue("port"));
		logger.info(context, "socketserver port=" + port);
		queueLen = Integer.valueOf(getRequiredPropertyValue("request_queue_len"));
		size = Integer.valueOf(getRequiredPropertyValue("thread_pool_size"));
		String trustips = getPropertyValue("trust_ip");
		delayTime = getPropertyValue("delay_time");
		String type = getPropertyValue("type");
		interfaceName = getRequiredPropertyValue("interfaceName");
		transName = getRequiredPropertyValue("transactionName");
		timeout = Integer.valueOf(getRequiredPropertyValue("receive_timeout"));

		// Each framing option is optional and falls back to the same default as its field
		// initializer, so a missing key leaves the initial value unchanged.
		has_head = getPropertyValue("has_head", true);
		head_len_type = getPropertyValue("head_len_type", "10");
		head_len = getPropertyValue("head_len", 0);
		is_contain_head_len = getPropertyValue("is_contain_head_len", false);
		fill_len = getPropertyValue("fill_len", 0);
		is_contain_fill_len = getPropertyValue("is_contain_fill_len", false);
		body_offset = getPropertyValue("body_offset", 0);
		encoding = getPropertyValue("encoding", "UTF-8");

		// The literal comes first, so a missing type (null) does not throw and selects the socket
		// mode.
		if ("mina".equals(type)) {
			//mina mode
			mode = new MinaNioMode.Builder(port, queueLen)
					.setProps(serviceDef.getPropertyMap())
					.setInterfaceName(interfaceName)
					.setServerId(serviceDef.getId())
					.setTimeout(timeout)
					.setTransName(transName)
					.setTrustips(trustips)
					.setLogger(BeaLogFactory.getBeaLog(context)).build();
		} else {
			// Only this branch uses thread_pool_size, delay_time, the expression, args and the
			// framing options; the MINA builder receives none of them.
			mode = new SocketServerMode("short_socket", trustips, port, queueLen,
					size, delayTime, interfaceName, transName, timeout,
					serviceDef.getExpression(), args, serviceDef.getId(), BeaLogFactory.getBeaLog(context),
					has_head, head_len_type, head_len, is_contain_head_len, fill_len, is_contain_fill_len, body_offset, encoding);
		}
		mode.startup();
		logger.info(context, "############SocketServer is finished.############");
	}

	public void close() {
		// Relies on run having assigned mode first.
		mode.close();
	}
}
