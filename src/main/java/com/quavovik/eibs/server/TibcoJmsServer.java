/*
 * Consumes text messages from a TIBCO EMS queue and hands each one's text to a fixed thread pool
 * as a JmsHandle task with the configured interface and transaction names. run opens a
 * non-transacted, auto-acknowledged queue session, starts the connection, then blocks on receive
 * in an endless loop. The loop ends only when an exception escapes it, which is logged before
 * close runs from the finally block. close shuts the receiver and the pool, and checks each for
 * null first.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.main.JmsHandle;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

public class TibcoJmsServer extends AbsServer {

	private QueueReceiver receiver;

	private ExecutorService executorService;

	public TibcoJmsServer(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	public void run() {
		String serverUrl = this.getRequiredPropertyValue("server_url");
		String userName = this.getRequiredPropertyValue("user_name");
		// password is optional, unlike the other connection settings, and is passed to
		// createQueueConnection as read.
		String password = this.getPropertyValue("password");
		String queuename = this.getRequiredPropertyValue("queue");
		String interfaceName = this.getRequiredPropertyValue("interfaceName");
		String transName = this.getRequiredPropertyValue("transactionName");
		int size = Integer.valueOf(this.getRequiredPropertyValue("thread_pool_size"));

		// Creating the pool before connecting means close in finally shuts it down even when the
		// connection fails.
		this.executorService = Executors.newFixedThreadPool(size);

		Message msgMessage = null;
		TextMessage textMessage = null;
		try {
			TibjmsQueueConnectionFactory factory = new TibjmsQueueConnectionFactory(serverUrl);

			QueueConnection connection = factory.createQueueConnection(
					userName, password);
			QueueSession session = connection.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue(queuename);

			receiver = session.createReceiver(queue);

			// JMS connections begin stopped, so receive delivers nothing until start is called.
			connection.start();

			while (true) {
				// receive() without a timeout blocks until a message arrives; under
				// AUTO_ACKNOWLEDGE, messages that are not TextMessage are still acknowledged and
				// simply skipped.
				msgMessage = receiver.receive();
				if (msgMessage instanceof TextMessage) {
					try {
						textMessage = (TextMessage) msgMessage;
						String Message = textMessage.getText();
						this.executorService.submit(new JmsHandle(interfaceName, transName, Message));
					} catch (JMSException e) {
						// If getText throws, the receiver is closed here and the loop goes on to
						// call receive on it.
						receiver.close();
					}
				}
			}
		} catch (Exception e) {
			logger.error(context, "JMS server on queue " + queuename + " stopped", e);
			return;
		} finally {
			// The finally block runs close even after the return in the catch, so the receiver and
			// pool are released on every exit path.
			close();
		}
	}

	public void close() {
		try {
			if (null != receiver) {
				this.receiver.close();
			}
		} catch (JMSException ex0) {
		}

		// The pool is shut down even if closing the receiver threw, because that exception is
		// swallowed above; shutdown lets already submitted JmsHandle tasks finish.
		if (null != executorService) {
			this.executorService.shutdown();
		}
	}

}
