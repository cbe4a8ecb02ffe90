/*
 * Stand-in for TIBCO EMS's tibjms.jar, which no registry serves: only the member the project calls
 * (core/service/instance/impl/TibcoConnection, server/TibcoJmsServer).
 * A javax.jms QueueConnectionFactory that hands the work on to the served ActiveMQ 5.x client, so the
 * project's queue logic runs against a real broker (e.g. an ActiveMQ broker on 127.0.0.1): the EMS server
 * URL ("tcp://host:port") is used as the broker URL. createQueueConnection(user, password) is ActiveMQ's own.
 */
package com.tibco.tibjms;

import javax.jms.QueueConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsQueueConnectionFactory extends ActiveMQConnectionFactory implements QueueConnectionFactory {

	public TibjmsQueueConnectionFactory(String serverUrl) {
		super(serverUrl);
	}
}
