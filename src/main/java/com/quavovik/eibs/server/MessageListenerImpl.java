/*
 * Passes each delivered ONS message to Client.call, along with its body and message id. The
 * interface and transaction names are fixed when the listener is built. A normal return commits
 * the message; any exception is logged and answered with ReconsumeLater.
 */
package com.quavovik.eibs.server;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.main.Client;

class MessageListenerImpl implements MessageListener {

	private String interfaceName;
	private String transactionName;
	private Context context;
	private ILog logger;

	public MessageListenerImpl(String interfaceName, String transactionName, Context context, ILog logger) {
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
		this.context = context;
		this.logger = logger;
	}

	public Action consume(Message message, ConsumeContext ctx) {

		String topicTagStr = "";
		String msgId = message.getMsgID();
		try {
			topicTagStr = message.getTopic() + "," + message.getTag();
			logger.info(context, new StringBuilder("msgId=").append(msgId).append("当前Topic+Tag=").append(topicTagStr).toString());

			Client client = new Client();
			client.call(interfaceName,transactionName, message.getBody(),msgId);
		} catch (Exception e) {
			logger.error(context, "查询消息监听类异常:", e);
			// ReconsumeLater asks the broker to deliver the message again; RocketMQServerOns caps
			// these retries with maxReconsumeTimes.
			return Action.ReconsumeLater;
		}
		return Action.CommitMessage;
	}
}
