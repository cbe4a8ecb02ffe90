/*
 * Builds an Alibaba Cloud ONS consumer from the service properties and subscribes it to one or
 * more topics. GroupId is required, along with either ONSAddr or NamesrvAddr; ONSAddr wins when
 * both are set. Thread count, retries, timeout and suspend time are passed with defaults of 5, 1,
 * 15 and 3000. topic and tag are parallel comma lists that checkTopicAndTag requires to have equal
 * counts. Topic i is subscribed with tag i through its own MessageListenerImpl, and the consumer
 * is started last. A failure while creating, subscribing or starting logs the error and shuts the
 * consumer down.
 */
package com.quavovik.eibs.server;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.util.StringUtil;

import java.util.Properties;

public class RocketMQServerOns extends AbsServer {

	private Consumer consumer = null;

	public RocketMQServerOns(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	@Override
	public void run() {
		logger.info(context, "############RocketMQOnsServer starting .############");

		//必须指定group
		String CONSUMER_ID = "";
		String ACCESS_KEY = "";
		String SECRET_KEY = "";
		
		String ONS_ADDR = "";
		String NAMESRV_ADDR = "";

		//必须指定topic(多个topic以逗号隔开),tag(多个tag用逗号隔开)
		String[] TOPIC=null;
		String[] TAG = null;

		final String interfaceName = getRequiredPropertyValue("interfaceName");
		final String transactionName = getRequiredPropertyValue("transactionName");

		CONSUMER_ID = getRequiredPropertyValue("GroupId");
		ACCESS_KEY = getPropertyValue("AccessKey");
		SECRET_KEY = getPropertyValue("SecretKey");
		ONS_ADDR = getPropertyValue("ONSAddr");
		NAMESRV_ADDR = getPropertyValue("NamesrvAddr");
		// split drops trailing empty entries, so "A,B," counts as two topics; "A,,B" with tag
		// "x,y,z" passes the count check and subscribes A to x and B to z.
		TOPIC = getRequiredPropertyValue("topic").split(",");
		TAG = getRequiredPropertyValue("tag").split(",");

		int CONSUME_THREAD_NUM = 0;
		int MAX_RECONSUME_TIMES = 0;
		int CONSUME_TIMEOUT = 0;
		int SUSPEND_TIME_MILLIS = 0;

		CONSUME_THREAD_NUM = getPropertyValue("ConsumeThreadNums", 5);
		MAX_RECONSUME_TIMES = getPropertyValue("MaxReconsumeTimes", 1);
		CONSUME_TIMEOUT = getPropertyValue("ConsumeTimeout", 15);
		SUSPEND_TIME_MILLIS = getPropertyValue("SuspendTimeMillis", 3000);


		//参数校验
		checkTopicAndTag(TOPIC, TAG);

		//设置属性
		Properties properties = new Properties();
		//您在控制台创建的 Group ID
		properties.put("GROUP_ID", CONSUMER_ID);
		// 鉴权用AccessKey
		properties.put("AccessKey", ACCESS_KEY);
		// 鉴权用SecretKey
		properties.put("SecretKey", SECRET_KEY);
		// ONSAddr is checked first, so NamesrvAddr is used only when ONSAddr is empty.
		if (!StringUtil.isEmpty(ONS_ADDR)){
			properties.put("ONSAddr", ONS_ADDR);
		} else if(!StringUtil.isEmpty(NAMESRV_ADDR)){
			properties.put("NAMESRV_ADDR", NAMESRV_ADDR);
		} else{
			logger.error(context, "############不支持的接入方式.############");
			// This is thrown before the try and before any consumer exists, so it leaves run
			// without calling close.
			throw new IllegalAccessError("不支持的接入方式.");
		}

		//线程数，决定同时可以处理多少条消息，消息处理的速度
		properties.put("ConsumeThreadNums", CONSUME_THREAD_NUM);
		//最大重试次数
		properties.put("maxReconsumeTimes", MAX_RECONSUME_TIMES);
		//消息消费超时
		properties.put("consumeTimeout", CONSUME_TIMEOUT);
		//限流时间
		properties.put("suspendTimeMillis", SUSPEND_TIME_MILLIS);

		try{

			logger.info(context, "开始创建Consumer...");
			consumer = ONSFactory.createConsumer(properties);

			for(int i=0;i<TOPIC.length;i++){
				String tp = TOPIC[i];
				String tg = TAG[i];
				// Empty topic entries still count in the length check but are skipped here, along
				// with the tag at the same index.
				if(StringUtil.isEmpty(tp)){
					continue;
				}
				logger.info(context, "订阅的Topic" + i + "："+tp);
				logger.info(context, "订阅的Tag" + i + "："+tg);
				// Each subscription gets its own listener, but every listener calls the same
				// interface and transaction.
				consumer.subscribe(tp, tg, new MessageListenerImpl(interfaceName, transactionName, context, logger));
			}

			// 启动消息监听
			consumer.start();

		}catch(Exception e){
			logger.error(context, "############RocketMQOnsServer error.############", e);
			close();
		}

		logger.info(context, "############RocketMQOnsServer is finished.############");

	}

	/**
	 * Topic与Tag校验
	 */
	private void checkTopicAndTag(String[] topic, String[] tag) {
		// Counts after splitting must match, e.g. topics "A,B" with the single tag "x" are
		// rejected before any consumer is built.
		if(topic.length != tag.length){
			 throw new IllegalArgumentException("消息主题【TOPIC】和消息标签【TAG】数量不一致!消息主题有"+topic.length+"个，消息标签有"+tag.length);
		}
	}

	@Override
	public void close() {
		// consumer is null if creation failed or run was never called, so close does nothing in
		// those cases.
		if(consumer!=null){
			consumer.shutdown();
		}
	}
}
