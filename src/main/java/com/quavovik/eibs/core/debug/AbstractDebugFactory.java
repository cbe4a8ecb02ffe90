/*
 * Process-wide registry of debug sessions keyed by host, interface and transaction id. createDebug
 * registers or reuses a session, getDebbug finds one for a running context's identity, and clear
 * turns off every breakpoint in the sessions of one host.
 */
package com.quavovik.eibs.core.debug;

import com.quavovik.eibs.core.debug.model.Debug;
import com.quavovik.eibs.core.debug.model.DebugIdentity;
import com.quavovik.eibs.core.frame.IIdentity;
import com.quavovik.eibs.core.model.impl.AbsDef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AbstractDebugFactory {
	
	private static Map<DebugIdentity, IDebug<? extends AbsDef>> debugs = new ConcurrentHashMap<DebugIdentity, IDebug<? extends AbsDef>>();
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <E extends AbsDef> IDebug<E> createDebug(String hostname, String interfaceName, String transactionId) {
		DebugIdentity identity = new DebugIdentity(hostname, interfaceName, transactionId);
		
		if( debugs.containsKey(identity) ){
			return (IDebug<E>) debugs.get(identity);
		} else {
			IDebug<E> debug = new Debug<E>();
			debugs.put(identity, debug);
			return debug;
		}
		 
	}
	
	@SuppressWarnings("unchecked")
	public static <E extends AbsDef> IDebug<E> getDebbug(IIdentity identity){
		if( identity == null ){
			return null;
		}
		
		// Only an identity equal to a registered DebugIdentity key matches; anything else yields
		// null.
		if( debugs.containsKey(identity) ){
			return (IDebug<E>) debugs.get(identity);
		}else{
			return null;
		}
	}
	
	/**
	 * Sessions stay registered; only their breakpoints are cancelled and their stored contexts
	 * cleared.
	 */
	public static void clear(String hostname) {
		for (Map.Entry<DebugIdentity, IDebug<? extends AbsDef>> entry : debugs.entrySet()) {
			DebugIdentity identity = entry.getKey();
			if (identity.getHostname().equals(hostname)) {
				entry.getValue().turnOffAll();
			}
		}
	}
	
	
}
