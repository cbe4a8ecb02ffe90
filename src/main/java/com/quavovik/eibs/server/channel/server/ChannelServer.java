/*
 * Contract for a server that starts accepting connections, exposes the shared list of live
 * channels and can be closed.
 */
package com.quavovik.eibs.server.channel.server;

import com.quavovik.eibs.server.channel.model.Channel;

import java.io.IOException;
import java.util.List;

/**
 * 通道服务接口
 */
public interface ChannelServer {
	public void startup() throws IOException;

	public void close();

	/**
	 * Channels remove themselves from this list when they stop.
	 */
	public List<Channel> getPool();
}
