/*
 * Closes sessions whose remote IP address is not in a fixed list. The check runs on every received
 * and every sent message. A null or empty list admits everyone.
 */
package com.quavovik.eibs.extension.mina.filter;

import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

/**
 * Mina白名单过滤器<br/>
 * Mina 请求必须在白名单之内,否则会断开Session<br>
 * 白名单为空时,允许所有连接<br>
 */
public class WhitelistFilter extends IoFilterAdapter {

	/**
	 * Entries are compared by exact string equality with getHostAddress, so they must be literal
	 * IP text; host names never match.
	 */
	private String[] whitelist;

	public WhitelistFilter(String[] whitelist) {
		this.whitelist = whitelist;
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		if (isTrust(session)) {
			nextFilter.messageReceived(session, message);
		} else {
			blockSession(session);
		}
	}

	/**
	 * session请求的主机是否在白名单中
	 * @param session 当前Session
	 * @return 是否为信任
	 */
	private boolean isTrust(IoSession session) {
		// The cast assumes a socket transport; the address is looked up before the empty-list
		// shortcut, so it is read on every call.
		InetSocketAddress isa = (InetSocketAddress) session.getRemoteAddress();

		String hostname = isa.getAddress().getHostAddress();

		// Null or zero-length list means no restriction.
		if (null == this.whitelist || this.whitelist.length == 0) {
			return true;
		}

		for (String ip : this.whitelist) {
			if (hostname.equals(ip)) {
				return true;
			}
		}

		return false;
	}


	@Override
	public void messageSent(NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) throws Exception {
		// Outgoing traffic gets the same check, but the message has already been written, so
		// failing it only closes the session.
		if (isTrust(session)) {
			nextFilter.messageSent(session, writeRequest);
		} else {
			blockSession(session);
		}
	}

	/**
	 * 关闭Session连接
	 */
	private void blockSession(IoSession session) {
		session.closeNow();
	}

}
