/*
 * Invokes a web service operation through a CXF dynamic client built from the evaluated url
 * property, with no generated classes. The method name is evaluated as an expression and the objs
 * property gives the arguments. The first returned value becomes the context object, or null when
 * the call returns nothing.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

/**
 * 只是简单的Webservice动态调用实现，不提供多态参数类型和输出参数绑定。不要在Webservice输入参数列表中使用自定义的class类型参数
 * 
 * 
 */
public class WsDynamicClientConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		logger.info(context,
				"############WsDynamicClientConnection is Running.############");
		context.setCurrentInstance(this);

		JaxWsDynamicClientFactory dcf = JaxWsDynamicClientFactory.newInstance();
		String wsUrl = getPropertyValue("url");
		wsUrl = (String) elParser.getExPression(context,
				wsUrl, null);

		String method = getPropertyValue("method");

		method = (String) elParser.getExPression(context, method,
				null);
		// The client is built outside the try block, so a failure while creating it is not wrapped
		// in InterfaceException.
		Client client = dcf.createClient(wsUrl);
		Object[] res = null;

		Object[] objarg = (Object[]) this
				.getPropertyValueOfObject(getProperty("objs"));

		try {
			res = client.invoke(method, objarg);
		} catch (Exception e) {
			throw new InterfaceException("00003",
					"WSClientConnection exception occurs.", e);
		}
		Object result = (res != null && res.length > 0) ? res[0] : null;
		System.out.println("res:" + result);
		context.setObject(result);

		logger.info(context,
				"############WsDynamicClientConnection has finished running.############");

	}
}
