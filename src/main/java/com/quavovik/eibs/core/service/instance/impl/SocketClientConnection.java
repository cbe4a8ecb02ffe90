/*
 * Opens or reuses a socket proxy for the current interface call and stores it on the context
 * resource for later steps. execute reads the port, ip and alive properties. When alive is true it
 * looks up a proxy in the static aliveProxys cache by interface name, transaction name and
 * definition ref, and builds and caches a new SocketProxy when none is cached or the cached one is
 * disconnected. Otherwise it builds a fresh proxy on every call. Any failure closes the proxy
 * obtained so far and is rethrown as an InterfaceException: code 02101 for a socket timeout, 02102
 * for everything else.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.SocketProxy;
import com.quavovik.eibs.util.StringUtil;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Socket客户端连接,Instance的实现类
 *
 */
public class SocketClientConnection extends AbsConnection {
    /**
     * Static, so it is shared by every connection instance and thread. The ConcurrentHashMap
     * allows concurrent get and put, and a disconnected entry is overwritten with its replacement
     * under the same key.
     */
    public static Map<SocketIdentity,ISocketProxy> aliveProxys = new ConcurrentHashMap<SocketIdentity,ISocketProxy>();
    
    
	 /**
	  * Cache key for aliveProxys. equals and hashCode compare all three fields by reflection, so
	  * two identities match only when interfaceId, transactionName and ref are each equal, with
	  * null matching null.
	  */
	 private static class SocketIdentity {
				private String interfaceId;
				private String transactionName;
				private String ref;
				
				private SocketIdentity(String interfaceId,String transactionName,String ref) {
					this.interfaceId = interfaceId;
					this.transactionName = transactionName;
					this.ref = ref;
				}
				
				private static SocketIdentity bulid(String interfaceId,String transactionName,String ref) {
					return new SocketIdentity(interfaceId, transactionName,ref);
				}
				
				@Override
				public boolean equals(Object obj) {
					boolean b = EqualsBuilder.reflectionEquals(this, obj);
					return b;
				}
				
				@Override
				public int hashCode() {
					int code = HashCodeBuilder.reflectionHashCode(this);
					return code;
				}
			}

	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		ISocketProxy socketProxy = null;
		try {
			setTimeOut();

			int port = this.getPropertyValueInt("port");
			logger.info(context, "socket port=" + port);
			String ip = this.getPropertyValue("ip");
			logger.info(context, "socket ip=" + ip);
			String alive = this.getPropertyValue("alive", true);
			
			// The key is built on every call, even when alive is off, but it is only used in the
			// alive branch.
			SocketIdentity socketId = SocketIdentity.bulid(context.getResource().getInterfaceName(), context.getResource().getTransactionName(), getIDef().getRef());
			// Boolean.valueOf accepts only "true", ignoring case, so values such as "yes" or "1"
			// fall through to the per-call proxy branch.
			if(!StringUtil.isEmpty(alive) &&  Boolean.valueOf(alive)){
				// 长连接:复用已缓存且仍连接的代理,否则新建并缓存
				socketProxy = aliveProxys.get(socketId);
				if(socketProxy == null || !socketProxy.isConnected()){
					socketProxy = new SocketProxy(new InetSocketAddress(ip, port), connectTimeout,
							receiveTimeout, connectionDef.getEncoding(), context);
					aliveProxys.put(socketId, socketProxy);
				}
			}else if(socketProxy == null){
				socketProxy = new SocketProxy(new InetSocketAddress(ip, port), connectTimeout,
						receiveTimeout, connectionDef.getEncoding(), context);
			}
			
			context.getResource().setSocketProxy(socketProxy);
		} catch (SocketTimeoutException e) {
			// Timeouts are caught before the general Exception so that they get their own error
			// code, 02101.
			closeSocket(socketProxy);
			throw new InterfaceException("02101", e);
		} catch (Exception e) {
			closeSocket(socketProxy);
			throw new InterfaceException("02102", e);
		}

	}
	
	/**
	 * The null check is needed because the failure may occur before any proxy is assigned, for
	 * example when the port property fails to parse.
	 */
	private void closeSocket(ISocketProxy proxy){
		if (proxy != null)
			proxy.close();
	}


}
