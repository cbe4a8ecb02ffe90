/*
 * Opens an IBM MQ queue manager from host, port, channel, CCSID and optional credentials, then
 * passes it on as the context object. That object is a three-element array: the manager at index
 * 0, the optional queue name at 1 and the optional receive timeout text at 2, an order later steps
 * depend on. It also records "transaction" as "queue" through addProp2Context. An MQException
 * becomes InterfaceException "01701".
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.Hashtable;

public class MQConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		logger.info(context, "############MQConnection is Running.############");
		context.setCurrentInstance(this);
		try{
			int port = getPropertyValueInt("port");
			logger.debug(context, new StringBuilder("mq port=").append(port).toString());
			String hostname = getPropertyValue("ip");
			logger.debug(context, new StringBuilder("mq ip=").append(hostname).toString());
			String channel = getPropertyValue("channel");
			int CCSID = getPropertyValueInt("CCSID");
			String userId = getPropertyValue("userID",true);
			String password = getPropertyValue("password",true);
			logger.debug(context, new StringBuilder("mq cssid=").append(CCSID).toString());
			String managerName = getPropertyValue("queueManager");
			addProp2Context("transaction", "queue");
			Object[] obj = new Object[3];
			
			Hashtable<String,Object> options = new Hashtable<String,Object>();
			
			options.put("hostname", hostname);
			options.put("port", port);
			options.put("channel", channel);
			options.put("CCSID", CCSID);
			// Credentials go into the options only when non-empty, so without them the manager is
			// opened with no user or password.
			if(!StringUtil.isEmpty(userId)){
				options.put("userID", userId);
			}
			if(!StringUtil.isEmpty(password)){
				options.put("password", password);
			}
			
			MQQueueManager manager = new MQQueueManager(managerName, options);
			
			obj[0] = manager;
			obj[1] = getPropertyValue("queue",true);
			obj[2] = getPropertyValue("receivertimeout",true);

			
			context.setObject(obj);
		}catch(MQException e){
			throw new InterfaceException("01701",e);
		}
		logger.info(context, "############MQConnection is finished.############");
	}
	
}
