/*
 * Stand-in for TIBCO EMS's tibjms.jar, which no registry serves: only the member the project calls
 * (core/service/instance/impl/TibcoConnection, server/TibcoJmsServer).
 * A javax.jms QueueConnectionFactory that hands the work on to the served ActiveMQ 5.x client, so the
 * project's queue logic runs against a real broker (e.g. an ActiveMQ broker on 127.0.0.1).
 * EMS server URLs are mapped to ActiveMQ broker URLs:
 *   "tcp://host:port" / "ssl://host:port"  -> used as they are
 *   "host:port"                             -> "tcp://host:port"
 *   "tcp://a:7222,tcp://b:7222" (EMS fault-tolerant pair) -> "failover:(tcp://a:7222,tcp://b:7222)"
 *   null or empty                           -> "tcp://localhost:7222" (the EMS default server)
 * createQueueConnection(user, password) is ActiveMQ's own.
 */
package com.tibco.tibjms;

import javax.jms.QueueConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsQueueConnectionFactory extends ActiveMQConnectionFactory implements QueueConnectionFactory {

	private static final String DEFAULT_SERVER_URL = "tcp://localhost:7222";

	public TibjmsQueueConnectionFactory(String serverUrl) {
		super(toBrokerUrl(serverUrl));
	}

	static String toBrokerUrl(String serverUrl) {
		if (serverUrl == null || serverUrl.trim().length() == 0) {
			return DEFAULT_SERVER_URL;
		}
		String[] urls = serverUrl.trim().split("\\s*,\\s*");
		StringBuilder sb = new StringBuilder();
		for (String url : urls) {
			if (url.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(url.contains("://") ? url : "tcp://" + url);
		}
		return urls.length > 1 ? "failover:(" + sb + ")" : sb.toString();
	}
}
