/*
 * Publishes the context object as one message to a topic and tag through the ONS client, then
 * records SEND_OK or SEND_FAILED in the context. GroupId, topic and tag must be set, along with
 * either an ONS address or a name server address. A producer is created, started and shut down
 * inside each call. A null context object skips all of this, and the context is left unchanged.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.util.Date;
import java.util.Properties;

public class RocketMQOpsProducerConnection extends AbsConnection {


    @Override
    public void execute(Context context) {
        logger.info(context, "############RocketMQOpsProducerConnection is Running.############");
        context.setCurrentInstance(this);

        Object obj = context.getObject();
        if (obj != null) {

            Properties producerProperties = new Properties();
            Producer producer = null;

            String Producer_ID = "";
            String ACCESS_KEY = "";
            String SECRET_KEY = "";
            String ONS_ADDR = "";
            String NAMESRV_ADDR = "";

            String charset = getPropertyValue("charset", "utf-8");

            Producer_ID = getPropertyValue("GroupId");

            String TOPIC = getPropertyValue("topic");
            String TAG = getPropertyValue("tag");

            // These checks run before any connection is made. The IllegalArgumentException they
            // throw reaches the caller without being wrapped in InterfaceException.
            if (StringUtil.isEmpty(Producer_ID) || StringUtil.isEmpty(TOPIC) || StringUtil.isEmpty(TAG)) { //判空
                throw new IllegalArgumentException("[GroupId],[topic],[tag]三个属性必须配置");
            }

            ACCESS_KEY = getPropertyValue("AccessKey");
            SECRET_KEY = getPropertyValue("SecretKey");
            ONS_ADDR = getPropertyValue("ONSAddr", "");
            NAMESRV_ADDR = getPropertyValue("NamesrvAddr", "");

            producerProperties.setProperty("GROUP_ID", Producer_ID);
            producerProperties.setProperty("AccessKey", ACCESS_KEY);
            producerProperties.setProperty("SecretKey", SECRET_KEY);
            //AliMQ环境: 与NAMESRV_ADDR只需要设置一个
            if (!StringUtil.isEmpty(ONS_ADDR)) {
                producerProperties.put("ONSAddr", ONS_ADDR);
            } else if (!StringUtil.isEmpty(NAMESRV_ADDR)) {
                //RocketMQ环境: 与ONSAddr只需要设置一个
                producerProperties.put("NAMESRV_ADDR", NAMESRV_ADDR);
            } else {
                logger.error(context, "############不支持的接入方式.############");
                throw new IllegalAccessError("不支持的接入方式.");
            }

            try {
                producer = ONSFactory.createProducer(producerProperties);
                producer.start();
                //发送消息
                Message message = new Message(TOPIC, TAG, obj.toString().getBytes(charset));
                SendResult sendResult = producer.send(message);
                // The assert is checked only when assertions are enabled. Otherwise a null result
                // throws at getMessageId in the log line, and the catch then overwrites SEND_OK
                // with SEND_FAILED.
                assert sendResult != null;
                context.setObject("SEND_OK");

                logger.info(context, new Date() + " Send mq message success! Topic is:" + TOPIC + " Tag is: " + TAG + " msgId is: " + sendResult.getMessageId());
            } catch (Exception e) {
                logger.error(context, new Date() + " Send mq message failed! Topic is:" + TOPIC + " Tag is: " + TAG);
                // Callers can read SEND_FAILED from the context, but the InterfaceException 03501
                // still propagates.
                context.setObject("SEND_FAILED");
                throw new InterfaceException("03501", e);
            } finally {
                //消息发送结束后,销毁Producer对象
                if (producer != null) {
                    // Shutdown runs after success or failure, so no producer outlives the call.
                    producer.shutdown();
                }
            }
        }

        logger.info(context, "############RocketMQOpsProducerConnection is finished.############");
    }
}
