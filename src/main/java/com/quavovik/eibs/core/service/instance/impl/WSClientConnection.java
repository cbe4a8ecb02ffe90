/*
 * Calls a SOAP operation through a CXF JAX-WS proxy whose service interface is loaded by name at
 * run time. The uri, class and method properties choose the endpoint, the interface and the
 * operation. The method property's arguments are evaluated as expressions into the call
 * parameters, and the runtime classes of those parameters select the Java method by reflection.
 * The proxy gets connect and receive timeouts and has chunking turned off before the call, and the
 * return value becomes the context object. Any failure, including one thrown by the remote call,
 * is wrapped in InterfaceException "00003".
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.ClassPathUpdater;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class WSClientConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		logger.info(context, "Running WSClientConnection.");
		context.setCurrentInstance(this);

		try {
			this.setTimeOut();
			String uri = this.getPropertyValue("uri");
			logger.info(context, "webservice client url=" + uri);
			String clazz = this.getPropertyValue("class");
			IPropertyDef methodProp = this.getProperty("method");
			String method = this.getPropertyValue(methodProp);
			// Parameters are evaluated before the proxy is built. An empty argument list gives an
			// empty array, which then matches a no-argument method.
			Object[] params = getParamsFromArgs(methodProp.getArguments());

			JaxWsProxyFactoryBean pf = new JaxWsProxyFactoryBean();
			Class<?> z = ClassPathUpdater.dynamicLoadClass(clazz);
			pf.setServiceClass(z);

			pf.setAddress(uri);

			if (pf.getProperties() == null) {
				Map<String, Object> properties = new HashMap<String, Object>();
				pf.setProperties(properties);
			}

			// The property goes into the factory's map before create, so the proxy built from that
			// map carries it. The map is created first because it may be null.
			pf.getProperties().put("set-jaxb-validation-event-handler", "false");

			// Matching uses the runtime classes of the evaluated parameters, so a String and an
			// Integer argument resolve a method taking (String, Integer) or (String, int).
			Method m = MethodUtils.getMatchingAccessibleMethod(z, method, this.obtainClass(params));
			Object service = pf.create(z);
			this.configTimeout(service);
			Object result = m.invoke(z.cast(service), params);

			context.setObject(result);
		} catch (Exception e) {
			throw new InterfaceException("00003",
					"WSClientConnection exception occurs.", e);
		}

		logger.info(context, "WSClientConnection is finished.");
	}

	/**
	 * Replaces the HTTP client policy on the proxy's conduit using the connectTimeout and
	 * receiveTimeout fields. It needs the proxy returned by pf.create, so it runs after create and
	 * before invoke.
	 */
	private void configTimeout(Object service) {

		Client proxy = ClientProxy.getClient(service);
		HTTPConduit conduit = (HTTPConduit) proxy.getConduit();
		HTTPClientPolicy policy = new HTTPClientPolicy();
		policy.setConnectionTimeout(connectTimeout);// 连接服务器的超时时间
		policy.setReceiveTimeout(receiveTimeout);// 服务器返回消息的超时时间
		policy.setAllowChunking(false);// 设置不允许分块传输
		conduit.setClient(policy);
	}

	private Object[] getParamsFromArgs(List<IArgumentDef> args) {
		int size = args.size();
		Object[] params = new Object[size];

		for (int i = 0; i < size; i++) {
			// Each argument value is evaluated against the instance's context field, not against
			// the Context passed to execute.
			params[i] = elParser.getExPression(this.context, args.get(i)
					.getValue(), null);
		}

		return params;
	}

	/**
	 * Returns one Class per array element, or a single Class for a non-array value. Any null
	 * throws, because a null has no runtime class to match on.
	 */
	private Class<?>[] obtainClass(Object obj) {

		Class[] cls = null;

		if (obj == null) {
            throw new RuntimeException("Parameter is null.");
		}

		if (obj instanceof Object[]) {

			cls = new Class[((Object[]) obj).length];
			Object element = null;

			for (int i = 0; i < ((Object[]) obj).length; i++) {
				element = ((Object[]) obj)[i];

				if (element == null) {
					throw new RuntimeException("Some parameter is empty.");
				}

				cls[i] = element.getClass();
			}

			return cls;
		}

		cls = new Class[1];
		cls[0] = obj.getClass();

		return cls;
	}

}
