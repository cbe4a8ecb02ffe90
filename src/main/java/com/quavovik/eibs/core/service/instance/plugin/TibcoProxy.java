/*
 * Sends and receives JMS text messages on one named destination over a QueueConnection supplied by
 * the caller. init must run first: it opens a non-transacted, auto-acknowledge session and
 * resolves the destination, which send and receive then reuse. Each send creates a producer
 * without a fixed destination. Each receive creates a consumer with an optional selector, starts
 * the connection and closes the consumer afterwards. close closes the whole connection.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.util.StringUtil;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class TibcoProxy extends AbsCloseConnection implements MessageListener {

    private Logger log;
    private QueueConnection connection;
    private String name;
    private QueueSession session;
    private Destination destination;
    private boolean useTopic;
    private String msg;

    public TibcoProxy(QueueConnection connection, String name,Logger log){

        this.connection = connection;
        this.name = name;
        this.log=log;
    }


    public void init() throws JMSException {
        session
                = connection.createQueueSession(
                false, Session.AUTO_ACKNOWLEDGE);
        // useTopic decides whether the name is resolved as a topic or as a queue.
        if (useTopic)
            destination = session.createTopic(name);
        else
            destination = session.createQueue(name);
    }

    public void send(String message) throws JMSException {
        send(message,null,null);
    }
    public void send(String message,String name,String value) throws JMSException {
        if (session == null && destination == null)
            throw new UnsupportedOperationException("Must be initialized");

        // The producer is created with no destination, so the destination is given on each send
        // call.
        MessageProducer msgProducer = session.createProducer(null);
        TextMessage msg = session.createTextMessage(message);
        // One string property is set only when name is non-empty; value is passed through as
        // given.
        if (!StringUtil.isEmpty(name)) {
            log.debug("send property " + name+" = "+value);
            msg.setStringProperty(name, value);
        }
        msgProducer.send(destination, msg);
    }

    public String receive() throws JMSException {

        return receive(0,null);

    }

    public String receive(long timeout,String selector) throws JMSException {
        if (session == null && connection == null && destination == null)
            throw new UnsupportedOperationException("Must be initialized");

        MessageConsumer msgConsumer = session.createConsumer(destination,selector);
        try {
        // A consumer receives nothing until the connection is started, so start is called on every
        // receive.
        connection.start();

        Message message = null;

        // A timeout of 0 blocks until a message arrives; any other value waits up to that many
        // milliseconds and returns null if nothing comes. A non-text message fails the TextMessage
        // cast.
        if (timeout == 0) {
            message = msgConsumer.receive();
        } else {
            message = msgConsumer.receive(timeout);
        }
        log.debug("selector = "+selector);
        return message == null ? null :  ((TextMessage) message).getText();
        } finally {
            // Closing in finally means no consumer outlives a receive, even when it fails.
            msgConsumer.close();
        }
    }

    public String receivewithtimeout(Long timeout) throws JMSException {
        return receive(timeout,null);
    }


    public QueueConnection getQueueConnection(){

        return connection;
    }

    @Override
    public void onMessage(Message message) {

    }

    public String getmsg()
    {
        return msg;
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }
}
