package com.quavovik.eibs.server.socket.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.threadpool.ThreadPoolFactory;
import com.quavovik.eibs.main.client.ShortSocketHandle;
import com.quavovik.eibs.main.client.SocketClient;
import com.quavovik.eibs.server.socket.IServerMode;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.StringUtil;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * SocketServer的一种实现方式.
 */
public class SocketServerMode implements IServerMode {
	
	/**
	 * 受信IP列表.
	 */
	private List<String> trustlist = new ArrayList<String>();
		
	/**
	 * 服务类型.
	 */
	private String mode = "";
	
	/**
	 * 是否打开.
	 */
	private boolean isOpen = true;

	/**
	 * 覆写Socket的Server对象.
	 */
	private ServerSocket serverSocket;
	
	/**
	 * 覆写Socket的类.
	 */
	private Socket socket;
	
	/**
	 * 构造方法->受信IP列表.
	 */
	private String trustips;
	
	/**
	 * 构造方法->端口.
	 */
	private int port;
	
	/**
	 * 构造方法->队列.
	 */
	private int queueLen;
	
	/**
	 * 构造方法->线程数.
	 */
	private int size;
	
	/**
	 * 构造方法->延迟时间.
	 */
	private String delayTime;
	
	/**
	 * 构造方法->接口名称.
	 */
	private String interfaceName;

	/**
	 * 构造方法->交易名称.
	 */
	private String transName;
	
	/**
	 * 构造方法->超时时间.
	 */
	private int timeout;
	
	/**
	 * 构造方法->EL表达式.
	 */
	private String expression;

	/**
	 * 构造方法->args.
	 */
	private Object[] args;
	
	/**
	 * 构造方法->Server.
	 */
	private String serverId;
	
	/**
	 * 构造方法->logger.
	 */
	private Logger logger;
	
	/**
	 * 是否有报文头.
	 */
	private boolean has_head = true;
	
	/**
	 * 报文头描述存储方式(2进制 or ASCII).
	 */
	private String head_len_type = "10";
	
	/**
	 * 报文头长度.
	 */
	private int head_len = 0 ;
	
	/**
	 * 头长度是否包含头长度.
	 */
	private boolean is_contain_head_len = false;
	
	/**
	 * 固定尾长度.
	 */
	private int fill_len = 0;
	
	/**
	 * 变长交易的尾长时，尾长度是否包含尾长度.
	 */
	private boolean is_contain_fill_len = false;
	
	/**
	 * 报文体起始位置.
	 */
	private int body_offset = 0 ;
	
	/**
	 * 字符编码格式.
	 */
	private String encoding = "UTF-8";

	/**
	 * 构造方法.
	 * @param mode			服务类型
	 * @param trustips		受信IP列表 	[* | ip1,ip2…]
	 * @param port			端口号
	 * @param queueLen		队列长度
	 * @param size			线程池线程个数
	 * @param delayTime		接收到客户端连接后的延迟时间
	 * @param interfaceName	接口名称
	 * @param transName		交易名称
	 * @param timeout		超时时间
	 * @param expression    交易监控EL表达式
	 * @param args 			args交易Args
	 * @param serverId		服务Id号
	 * @param logger		日志打印
	 * @param has_head		是否有报文头
	 * @param head_len_type	报文头描述存储方式
	 * @param head_len		报文头长度
	 * @param is_contain_head_len	头长度是否包含头长度
	 * @param fill_len		固定尾长度
	 * @param is_contain_fill_len	变长交易的尾长时，尾长度是否包含尾长度
	 * @param body_offset	报文体起始位置
	 * @param encoding		字符集（GBK or UTF-8...）
	 */
	public SocketServerMode(
			String mode,
			String trustips, 
			int port, 
			int queueLen, 
			int size,
			String delayTime, 
			String interfaceName, 
			String transName,
			int timeout,
			String expression,
			Object[] args,
			String serverId,
			Logger logger,
			boolean has_head,
			String head_len_type,
			int head_len,
			boolean is_contain_head_len,
			int fill_len,
			boolean is_contain_fill_len,
			int body_offset,
			String encoding) {
		
		this.mode = mode;
		this.trustips = trustips;
		this.port = port;
		this.queueLen = queueLen;
		this.size = size;
		this.delayTime = delayTime;
		this.interfaceName = interfaceName;
		this.transName = transName;
		this.timeout = timeout;
		this.expression = expression;
		this.args = args;
		this.serverId = serverId;
		this.logger = logger;
		this.has_head = has_head;
		this.head_len_type = head_len_type;
		this.head_len = head_len;
		this.is_contain_head_len = is_contain_head_len;
		this.fill_len = fill_len;
		this.is_contain_fill_len = is_contain_fill_len;
		this.body_offset = body_offset;
		this.encoding = encoding;
	}
	
	/**
	 * 扩展构造方法.
	 * @param mode			服务类型
	 * @param trustips		受信IP列表 	[* | ip1,ip2…]
	 * @param port			端口号
	 * @param queueLen		队列长度
	 * @param size			线程池线程个数
	 * @param delayTime		接收到客户端连接后的延迟时间
	 * @param interfaceName	接口名称
	 * @param transName		交易名称
	 * @param timeout		超时时间
	 * @param expression    交易监控EL表达式
	 * @param args 			args交易Args
	 * @param serverId		服务Id号
	 * @param logger		日志打印
	 */
	public SocketServerMode(
			String mode,
			String trustips, 
			int port, 
			int queueLen,
			int size,
			String delayTime,
			String interfaceName, 
			String transName,
			int timeout,
			String expression,
			Object[] args,
			String serverId,
			Logger logger){
		
		// This constructor keeps the header defaults: has_head true, head_len_type "10", head_len
		// 0, no fill, body_offset 0, UTF-8.
		this.mode = mode;
		this.trustips = trustips;
		this.port = port;
		this.queueLen = queueLen;
		this.size = size;
		this.delayTime = delayTime;
		this.interfaceName = interfaceName;
		this.transName = transName;
		this.timeout = timeout;
		this.expression = expression;
		this.args = args;
		this.serverId = serverId;
		this.logger = logger;
	}
	
	/**
	 * 开启SocketServer服务.
	 */
	public void startup(){
		// Blocks the calling thread in the accept loop until close() stops it.
		try {
			// 构建ServerSocket对象.
			serverSocket = new ServerSocket(port, queueLen);
			logger.info("############SocketServer started .############");

			String name = "socketServer-" + interfaceName + "-" + transName ;
			// A fixed pool of size threads, named after the interface and the transaction.
			ExecutorService executorService = ThreadPoolFactory.getFixedExecutor(size,name);

			logger.info("server start at port: " + port);
			// isOpen is checked only between accepts, so close() must also close serverSocket to
			// wake a blocked accept().
			while (isOpen) {
				// 侦听并接受到此套接字的连接
				socket = serverSocket.accept();
				// 设置接收超时
				socket.setSoTimeout(timeout);
				// The read timeout set just before is in milliseconds, and 0 means reads never
				// time out.
				String ip = socket.getInetAddress().getHostAddress();
				logger.debug("Client socket from " + socket.getInetAddress() + " : " + socket.getPort() + ", timeout=" + timeout );
				
				// delayTime is in milliseconds and runs on the accept thread, so it also delays
				// the next client; a non-numeric value throws NumberFormatException and ends the
				// loop.
				if(!StringUtil.isEmpty(delayTime)){
					Thread.sleep(Long.parseLong(delayTime));
				}

				// The list is rebuilt for every connection; entries must match the client address
				// text exactly, with no spaces after the commas.
				getTrustIp(trustips);

				// 是否是受信IP
				if ("*".equals(trustips) || trustlist.contains(ip)) {
					// "socket" mode hands off to SocketClient only while
					// DateUtil.isDateValid(expression) holds; every other mode uses
					// ShortSocketHandle with the header settings.
					if(mode.equals("socket")) {
						if (DateUtil.isDateValid(expression)) {
							executorService.submit(new SocketClient(interfaceName, transName, socket, args));
						} else {
							logger.debug("time is invalid.");
							// Rejected connections are closed at once, so the client sees the
							// connection end.
							IOUtils.closeQuietly(socket);
						}
					
					} else {
						executorService.submit(new ShortSocketHandle(socket, interfaceName, transName, has_head, head_len_type, head_len,is_contain_head_len,fill_len, is_contain_fill_len,body_offset, args, encoding, logger));
					}
				} else {
					logger.debug("[" + ip + "] is not trusted ip. ");
					// 关闭
					IOUtils.closeQuietly(socket);
				}
			}
			// Reached only when isOpen turns false between accepts.
			this.close();
		} catch (Exception e) {
			// A SocketException with message "socket closed" ends startup quietly as a normal
			// stop; other failures are wrapped with code 02301.
			if(e instanceof SocketException && e.getMessage().equals("socket closed")){
				return ;
			}
			throw new InterfaceException("02301",e);
		} finally {
			if (socket != null && !socket.isClosed()) {
				IOUtils.closeQuietly(socket);
			}
		}
	}
	
	/**
	 * 关闭SocketServer服务.
	 */
	public void close(){
		// Set first, so the accept loop exits once accept() is woken by the close.
		this.isOpen = false;

		try {
			if (serverSocket != null && !serverSocket.isClosed()) {
				IOUtils.closeQuietly(serverSocket);
				logger.info("SocketServer[id:" + serverId + "] is closed.");
			}
		} catch (Exception e) {
			throw new InterfaceException("02303",e);
		}
	}

	/**
	 * 将受信IP字符串转为列表.[xx.xx.xx.xx,xx.xx.xx.xy]=>[xx.xx.xx.xx,xx.xx.xx.xy]
	 * @param trustips [xx.xx.xx.xx,xx.xx.xx.xy]
	 */
	private void getTrustIp(String trustips) {
		// "*" also passes through here as a one-entry list, but the accept loop matches "*" before
		// the list is consulted.
		String []trusts = trustips.split(",");
		trustlist.clear();
		for(String trust:trusts){
			trustlist.add(trust);
		}
	}
}
