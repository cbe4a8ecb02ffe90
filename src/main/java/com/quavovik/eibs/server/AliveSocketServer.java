/*
 * Accepts client connections on a ServerSocket taken from the context and hands each trusted
 * socket to a SocketClient on a fixed-size pool. The pool size, trust list and receive timeout
 * come from context variables, and the interface and transaction names come from required
 * properties. close clears isOpen and closes the socket. A blocked accept then throws, and run
 * wraps that exception as InterfaceException 00017 before its finally block runs.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.main.client.SocketClient;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class AliveSocketServer extends AbsServer {
    private boolean isOpen = true;

	/**
	 * Static, so one count is kept across all instances; it rises after each accepted socket is
	 * submitted.
	 */
	private static int connCount = 0;

	private ServerSocket serverSocket;

	List<String> trustips = new ArrayList<String>();

	public AliveSocketServer(Context context, IServiceDef serviceDef, ApacheEL elParser){
		super(context, serviceDef, elParser);
	}
	
	public synchronized void incConnectionCount(){
		connCount++;
		logger.info(this.context, "Connection count: " + connCount);
	}
	
	public synchronized void decConnectionCount(){
		connCount--;
		logger.info(this.context, "Connection count: " + connCount);
	}
	
	public void run(){
		//获取server socket.
		logger.info(this.context, "Running SocketClientConnection.");
		try{
			
			serverSocket = (ServerSocket) context.getObject();
			// Without an open server socket in the context, run returns at once and accepts
			// nothing.
			if(serverSocket == null || serverSocket.isClosed()){
				return;
			}
			// thread_pool_size is stored as a String; a missing or non-numeric value fails here
			// and is wrapped by the catch below.
			int size = Integer.valueOf((String)context.getVariable("thread_pool_size"));
			String trustips = (String)context.getVariable("trust_ip");
			ExecutorService executorService = Executors.newFixedThreadPool(size);
			Socket socket = null;
			// Unlike the other variables, receive_timeout must be stored as an Integer.
			int timeout = (Integer)context.getVariable("receive_timeout");
			String interfaceName = this.getRequiredPropertyValue("interfaceName");
			String transName = this.getRequiredPropertyValue("transactionName");
			getTrustIp(trustips);
			while(isOpen){
				socket = serverSocket.accept();
			    socket.setSoTimeout(timeout);
			    String ip = socket.getInetAddress().getHostAddress();
			    logger.debug(this.context,
			    		"Client socket from " + socket.getInetAddress() + " : " +socket.getPort()
			    		+ ", timeout=" + timeout);
			    // A trust_ip of "*" admits every address; otherwise the client address must equal
			    // one comma-separated entry exactly, since entries are not trimmed.
			    if(!"*".equals(trustips) && !this.trustips.contains(ip)){
			    	logger.debug(this.context, "[" + ip + "] is not trusted ip. ");
			    	// An untrusted socket is closed before any data is read, and the loop goes
			    	// back to accept.
			    	IOUtils.closeQuietly(socket);
			    	continue;
			    }
			    	
				executorService.submit(new SocketClient(interfaceName, transName, socket));
				incConnectionCount();
			}	
		}catch(Exception e){
			throw new InterfaceException("00017", "SocketServerFilter exception occurs.", e);
		}finally{
		    // Closes the socket on any exit from run unless close has already done so.
		    if(serverSocket != null && !serverSocket.isClosed()){
			    close();
		    }
		}
	}

	private void getTrustIp(String trustips) {
		String[] trusts = trustips.split(",");
		for(String trust : trusts){
			this.trustips.add(trust);
		}
	}


	/**
	 * Only the connect timeout is set; nothing in this class calls it.
	 */
	protected void setTimeOut(){
		setConnectTimeOut();
	}

	protected void setConnectTimeOut(){
		String connect_timeout = this.getPropertyValue("connect_timeout");
		if (connect_timeout != null){
			int connectTimeout = Integer.valueOf(connect_timeout);
			// A value of 0 leaves the previous connect timeout in place; the debug line below is
			// logged only when the property exists.
			if (connectTimeout != 0){
				this.connectTimeout = connectTimeout;
			}
			logger.debug(this.context, "connect timeout = " + this.connectTimeout);
		}
	}

	@Override
	public void close() {
		isOpen = false;
		try {
			IOUtils.closeQuietly(serverSocket);
		} catch (Exception e) {
			logger.error(this.context, "Close ServerSocket exception occurs.", e);
		}
	}

}
