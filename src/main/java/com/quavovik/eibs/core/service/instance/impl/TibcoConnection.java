/*
 * Opens a queue connection to a TIBCO EMS server from the configured URL and credentials. It wraps
 * the connection in a TibcoProxy and stores it on the context resource under "__TibcoProxy", where
 * TibcoFilter reads it back. Connection factories are cached per server URL in a static map shared
 * by all instances. Each execute still opens its own connection.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.TibcoProxy;
import com.quavovik.eibs.util.StringUtil;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * ClassName: TibcoConnection <br/>
 */
public class TibcoConnection extends AbsConnection {
	private static final String SERVER_URL_SYMBOL = "server_url";
	private static final String USER_NAME_SYMBOL = "user_name";
	private static final String PASSWORD_SYMBOL = "password";
	private static final String QUEUE_SYMBOL = "queue";
	private static final String TOPIC_SYMBOL = "topic";
	
	/**
	 * Static, so all instances share it. Access goes through the synchronized
	 * getConnectionFactory.
	 */
	private static final Map<String, TibjmsQueueConnectionFactory> factories = new HashMap<String, TibjmsQueueConnectionFactory>();
	
	// One shared factory per server URL
	public static synchronized TibjmsQueueConnectionFactory getConnectionFactory(String serverUrl){
        // The lookup and the insert happen under one lock, so concurrent callers with the same URL
        // get the same factory instead of creating two.
        TibjmsQueueConnectionFactory factory = factories.get(serverUrl);
        if (factory == null) {
        	factory = new TibjmsQueueConnectionFactory(serverUrl);
        	factories.put(serverUrl, factory);
        }
        return factory;
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.quavovik.eibs.core.service.instance.IPlugin#execute(com.quavovik.eibs.core.service.Context)
	 */
	@Override
	public void execute(Context context) {
		String serverUrl = getPropertyValue(SERVER_URL_SYMBOL);
		TibjmsQueueConnectionFactory factory = getConnectionFactory(serverUrl);
		String userName = getPropertyValue(USER_NAME_SYMBOL);
		String password = getPropertyValue(PASSWORD_SYMBOL);
		
		String queue = getPropertyValue(QUEUE_SYMBOL, true);
		String topic = getPropertyValue(TOPIC_SYMBOL, true);
		// A non-empty topic takes precedence over the queue as the destination handed to the
		// proxy.
		boolean useTopic = !StringUtil.isEmpty(topic);
		try {
			QueueConnection connection = factory.createQueueConnection(userName, password);
			TibcoProxy proxy = new TibcoProxy(connection, useTopic ? topic : queue, BeaLogFactory.getBeaLog(context));
			// init runs before the proxy is published, so later steps only see a proxy that has
			// been initialised.
			proxy.init();
			context.getResource().addResourceParameter("__TibcoProxy", proxy);
		} catch (JMSException e) {
			// Only JMSException is wrapped, with the cause kept.
			throw new InterfaceException("Create TibcoConnection failed", e);
		}
	}

}
