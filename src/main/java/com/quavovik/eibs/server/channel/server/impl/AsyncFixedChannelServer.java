/*
 * Relays fixed-width, length-prefixed messages and can pass each body through a service call. For
 * every accepted pair, createChannel builds a new FilterChain. It adds a request TransFilter only
 * when both request names are non-empty, and a response TransFilter only when both response names
 * are non-empty. It then wraps the pair in an AsyncFixedChannel. With no filters, bodies pass
 * unchanged but still get a new length header.
 */
package com.quavovik.eibs.server.channel.server.impl;

import com.quavovik.eibs.server.channel.model.Channel;
import com.quavovik.eibs.server.channel.model.impl.AsyncFixedChannel;
import com.quavovik.eibs.server.connection.Connection;
import com.quavovik.eibs.server.connection.FilterChain;
import com.quavovik.eibs.server.connection.impl.TransFilter;
import com.quavovik.eibs.util.StringUtil;

/**
 * 异步固定通道的创建
 */
public class AsyncFixedChannelServer extends AsyncChannelServer {

	/**
	 * Width in bytes of the decimal length header, passed to every channel created.
	 */
	private int length;
	// 请求接口的名字
	private String requestInterfaceName;
	// 请求交易的名字
	private String requestTransactionName;
	// 响应接口的名字
	private String responseInterfaceName;
	// 响应交易的名字
	private String responseTransactionName;

	public AsyncFixedChannelServer(int port, int destPort, String destIP,
			int length, String requestInterfaceName,
			String requestTransactionName, String responseInterfaceName,
			String responseTransactionName) {
		super(port, destPort, destIP);
		this.length = length;
		this.requestInterfaceName = requestInterfaceName;
		this.requestTransactionName = requestTransactionName;
		this.responseInterfaceName = responseInterfaceName;
		this.responseTransactionName = responseTransactionName;
	}

	@Override
	protected Channel createChannel(Connection in, Connection out) {
		// A new chain is built for each connection pair, so no filter instance is shared between
		// channels.
		FilterChain chain = new FilterChain();
		// If only one of the two request names is set, requests pass through unfiltered; the same
		// rule applies to the response names below.
		if (!StringUtil.isEmpty(requestInterfaceName)
				&& !StringUtil.isEmpty(requestTransactionName))
			chain.addRequestFilter(new TransFilter(requestInterfaceName,
					requestTransactionName));
		if (!StringUtil.isEmpty(responseInterfaceName)
				&& !StringUtil.isEmpty(responseTransactionName))
			chain.addResponseFilter(new TransFilter(responseInterfaceName,
					responseTransactionName));
		return new AsyncFixedChannel(in, out, this, length, chain);
	}
}
