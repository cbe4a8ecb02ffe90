/*
 * Subscribes an Apache RocketMQ push consumer to one topic, using subExpression with "*" passed as
 * its default. Each delivered batch goes to Client.call for the configured interface and
 * transaction. run returns once the consumer has started, and later deliveries run on the
 * consumer's own threads. If setup fails, run logs the error and shuts down whatever consumer was
 * created.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.main.Client;

import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;

public class RocketMQServer extends AbsServer {
	
	private DefaultMQPushConsumer consumer;
	
	public RocketMQServer(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	@Override
	public void run() {
		logger.info(context, "############RocketMQServer starting .############");
		
		final String interfaceName = getRequiredPropertyValue("interfaceName");
		final String transactionName = getRequiredPropertyValue("transactionName");
		String groupName = getRequiredPropertyValue("groupName");
		String serverAddress = getRequiredPropertyValue("serverAddress");
		String topic = getRequiredPropertyValue("topic");
		String subExpression = getPropertyValue("subExpression", "*");
		
		try {
			
			consumer = new DefaultMQPushConsumer(groupName);
			consumer.setNamesrvAddr(serverAddress);
			consumer.subscribe(topic, subExpression);
			
			consumer.registerMessageListener(new MessageListenerConcurrently() {

				@Override
				public ConsumeConcurrentlyStatus consumeMessage(
						List<MessageExt> msgs,
						ConsumeConcurrentlyContext context) {
					Client client = new Client();
					// The whole batch goes to Client.call in one call, not message by message.
					client.call(interfaceName, transactionName, msgs);
					// Success is reported whenever Client.call returns normally, whatever it did
					// with the messages.
					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
				}
			});
			
			consumer.start();
			
		} catch (MQClientException e) {
			logger.error(context, "############RocketMQServer error.############", e);
			// The consumer may exist by the time subscribe or start fails, so close shuts it down.
			close();
		}

		logger.info(context, "############RocketMQServer is finished.############");

	}

	@Override
	public void close() {
		if(consumer!=null){
			consumer.shutdown();
		}
	}

}
