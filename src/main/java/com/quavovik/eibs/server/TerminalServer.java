/*
 * Connects a socket terminal, built with the configured ip, port and length, and registers it in
 * the shared TerminalPool under the service id. A daemon thread logs the terminal's connection
 * status at a fixed interval. Responses pass through a filter chain whose TransFilter carries the
 * configured interface and transaction names. close stops the status listener, closes the terminal
 * and removes it from the pool, so it relies on run having created both.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.server.connection.Detect;
import com.quavovik.eibs.server.connection.FilterChain;
import com.quavovik.eibs.server.connection.impl.TransFilter;
import com.quavovik.eibs.server.terminal.Terminal;
import com.quavovik.eibs.server.terminal.TerminalPool;
import com.quavovik.eibs.server.terminal.impl.AsyncFixedSocketTerminal;

import java.io.IOException;

public class TerminalServer extends AbsServer {

	private Terminal terminal;
	private TerminalListner listener;

	public TerminalServer(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	public void run() {
		logger.info(context, "############TerminalServer starting .############");
		int port = Integer.valueOf(getRequiredPropertyValue("port"));
		String ip = getRequiredPropertyValue("ip");
		String interfaceName = getRequiredPropertyValue("interfaceName");
		String transactionId = getRequiredPropertyValue("transactionName");
		int length = Integer.valueOf(getRequiredPropertyValue("length"));

		FilterChain chain = new FilterChain();
		chain.addResponseFilter(new TransFilter(interfaceName, transactionId));
		terminal = new AsyncFixedSocketTerminal(ip, port, length, chain);
		// Registration happens before terminal.startup() is called, so other code looking up this
		// service id finds the terminal from that point on.
		TerminalPool.addTerminal(serviceDef.getId(), terminal);

        listener = new TerminalListner();
        Thread listenerThread = new Thread(listener);
        listenerThread.setName("Asynchronous Terminal '" + serviceDef.getId()
                + "' Server Listener");
        // As a daemon, the status thread does not keep the JVM alive on its own.
        listenerThread.setDaemon(true);
        listenerThread.start();
		// The listener starts before the terminal, so its first status line appears one interval
		// later, 60000 ms with the default constructor.
		terminal.startup();

		logger.info(context, "############TerminalServer is finished.############");
	}

	public void close() {
		// interrupted() is inherited from Detect; the terminal is then closed and removed from the
		// pool by instance.
		listener.interrupted();
		this.terminal.close();
		TerminalPool.removeTerminal(this.terminal);
	}

	private class TerminalListner extends Detect {

		/**
		 * Sleep between status lines in milliseconds; 60000 is one minute unless the second
		 * constructor supplies another value.
		 */
		private long interval = 60000;

		private TerminalListner() {
		}

		private TerminalListner(long interval) {
			this.interval = interval;
		}

		/**
		 * Reacts by calling the same interrupted() that the outer close uses.
		 */
		protected void exception() {
			this.interrupted();
		}

		/**
		 * Each call sleeps for interval and then logs terminal.isConnected(); an interrupt during
		 * the sleep is logged as an error and the call returns without a status line.
		 */
		protected void handle() throws IOException {
			try {
				Thread.sleep(interval);
				logger.info(context, "[" + serviceDef.getId()
						+ "] terminal status : "
						+ terminal.isConnected());
			} catch (InterruptedException e) {
                logger.error(context, e);
			}
		}

		protected void close() {
			logger.info(context, "TerminalListner of [" + serviceDef.getId()
					+ "] terminal is closed.");
		}
	}
}
