/*
 * Sends the context object's text to a topic through an Apache RocketMQ producer and replaces the
 * context object with the broker's send status. groupName, serverAddress and topic come from
 * properties. subExpression, when non-empty, becomes the message tag. Every checked client,
 * broker, network, interrupt or encoding error is rethrown as InterfaceException 03501, and the
 * producer is shut down at the end of every call.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.io.UnsupportedEncodingException;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;

public class RocketMQProducerConnection extends AbsConnection {


    @Override
    public void execute(Context context) {

        logger.info(context, "############RocketMQProducerConnection is Running.############");

        context.setCurrentInstance(this);

        DefaultMQProducer producer = null;

        try {
            String groupName = getPropertyValue("groupName");
            String serverAddress = getPropertyValue("serverAddress");
            String topic = getPropertyValue("topic");
            String subExpression = getPropertyValue("subExpression", "");

            producer = new DefaultMQProducer(groupName);
            producer.setNamesrvAddr(serverAddress);
            // The producer starts before the context is checked. A null object therefore still
            // starts and stops a producer, sends nothing and leaves the context untouched.
            producer.start();

            Object obj = context.getObject();
            if (obj != null) {
                logger.debug(context, new StringBuilder("send_message=").append(obj).toString());
                String encoding = connectionDef.getEncoding();
                // The body is the object's toString() in the connection encoding, or in UTF-8 when
                // no encoding is set.
                Message msg = new Message(topic,
                        obj.toString().getBytes(
                                StringUtil.isEmpty(encoding) ? "UTF-8" :
                                        encoding));

                if (!StringUtil.isEmpty(subExpression)) {
                    msg.setTags(subExpression);
                }

                SendResult sendResult = producer.send(msg);
                // The context object becomes the SendStatus enum value, not a string.
                context.setObject(sendResult.getSendStatus());
            }

        } catch (MQClientException e) {
            throw new InterfaceException("03501", e);
        } catch (RemotingException e) {
            throw new InterfaceException("03501", e);
        } catch (MQBrokerException e) {
            throw new InterfaceException("03501", e);
        } catch (InterruptedException e) {
            throw new InterfaceException("03501", e);
        } catch (UnsupportedEncodingException e) {
            throw new InterfaceException("03501", e);
        } finally {
            producer.shutdown();
        }

        logger.info(context, "############RocketMQProducerConnection is finished.############");
    }
}
