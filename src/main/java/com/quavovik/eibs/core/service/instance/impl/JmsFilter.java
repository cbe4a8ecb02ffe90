/*
 * Registers a listener on the MessageConsumer left as the context object, so the filter's
 * processing runs once for each received message rather than during execute. Each message body is
 * converted by JMS type and stored as the context object, and then handmessage runs the inherited
 * filter logic on it. JMS errors during registration or handling are printed and not rethrown.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class JmsFilter extends AbsFilter{
	 private MessageProducer producer;
	 
	@Override
	public void execute(Context context) {
		logger.info(context, "Running JmsFilter.");
		context.setCurrentInstance(this);
		// The previous step must leave a MessageConsumer here; any other object fails the cast.
		MessageConsumer comsumer = (MessageConsumer) context.getObject();
		try {
			comsumer.setMessageListener(new MessageListener(){
				@Override
				public void onMessage(Message m) {
					try {
						if(m instanceof TextMessage){
							TextMessage message = (TextMessage) m;
							context.setObject(message.getText());
						}else if(m instanceof MapMessage){
							MapMessage message = (MapMessage) m;
							context.setObject(message);
						}else if(m instanceof StreamMessage){
							StreamMessage message = (StreamMessage) m;
							context.setObject(message);
						}else if(m instanceof BytesMessage){
							BytesMessage message = (BytesMessage) m;
							// The array is sized from the body length so a single readBytes call
							// copies the whole body; the printed text uses the platform default
							// charset.
							byte[] b = new byte[(int) message.getBodyLength()];
							message.readBytes(b);
							System.out.println(new String(b));
							context.setObject(b);
						}else if(m instanceof ObjectMessage){
							ObjectMessage message = (ObjectMessage) m;
							context.setObject(message.getObject());
						}
						
						// Runs even when the message matched none of the types above, so the
						// previous context object is processed again.
						handmessage();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
					
			});
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}

	private boolean isSend(String type){
		return "out".equals(type);
	}
	public void handmessage() {
		super.execute(context);
		
	}
}
