/*
 * Calls a web service through generated client classes found by reflection. The interface and
 * method properties are evaluated as expressions, and the objs property supplies the argument
 * array. The named service class is created with its no-argument constructor. A port object is
 * then fetched from a getter whose name comes from the class's simple name plus "HttpPort", or
 * from portType when that is set. The method is invoked on that port, and its result becomes the
 * context object. Failures in these reflective steps are wrapped in InterfaceException "00415".
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 有HttpPort的webservice接口连接器，如果有多个接口，请使用portType参数做区分
 * 
 */

public class WsConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		logger.info(context, "############WsConnection is Running.############");
		context.setCurrentInstance(this);
		String interfaceName = getPropertyValue("interface");
		interfaceName = (String) elParser.getExPression(context,
				interfaceName, null);
		String method = getPropertyValue("method");

		method = (String) elParser.getExPression(context, method,
				null);
		// The objs value is used as the argument array as it is, so a value that is not an
		// Object[] fails this cast.
		Object[] objarg = (Object[]) this
				.getPropertyValueOfObject(getProperty("objs"));

		String portType = getPropertyValue("portType", true);// 标识一个webservice中的某一个链接

		Object returnobj = null;
		// A blank portType falls back to the get<SimpleName>HttpPort getter.
		if (StringUtil.isEmpty(portType)) {
			returnobj = invokeService(interfaceName, method, objarg);
		} else {
			returnobj = invokeService(interfaceName, method, objarg, portType);
		}
		context.setObject(returnobj);
		logger.info(context,
				"############WsConnection has finished running.############");
	}

	/**
	 * 通过反射调用webservice服务,反射调用流程：1、反射生成接口服务类，2、获得HttpPort对象，3、反射调用HttpPort中对应的接口方法
	 * 
	 * @param classname
	 *            对象类名字符串
	 * @param method
	 *            方法名
	 * @param objs
	 *            待输入参数
	 * @return 执行请求响应后返回的对象
	 */
	public Object invokeService(String classname, String method, Object[] objs) {
		try {
			// 获取接口类名
			int index = classname.lastIndexOf('.');
			String serviceName = "";
			if (index == -1) {
				serviceName = classname;
			} else {
				serviceName = classname.substring(index + 1, classname.length());
			}
			logger.debug(context, "service classname:" + classname);
			// 用反射实例化服务类
			Object service = MethodUtils.invokeMethod(Class
					.forName(classname).newInstance(), "get" + serviceName
					+ "HttpPort", null);
			logger.debug(context, "get webservice interface success.");
			// MethodUtils picks a method that fits the runtime classes of objs, and a null objs is
			// treated as no arguments.
			Object object = MethodUtils.invokeMethod(service, method, objs);
			return object;
		} catch (Exception e) {
			throw new InterfaceException("00415", "invoke webservice error.", e);
		}
	}

	/**
	 * 通过反射调用webservice服务,反射调用流程：1、反射生成接口服务类，2、获得portType对应的端口对象，3、反射调用端口中对应的接口方法
	 * 
	 * @param classname
	 *            对象类名字符串
	 * @param method
	 *            方法名
	 * @param objs
	 *            待输入参数
	 * @param portType
	 *            标识一个webservice中的某一个链接 e.g: cmdService
	 * @return 执行请求响应后返回的对象
	 */
	public Object invokeService(String classname, String method, Object[] objs,
			String portType) {
		try {
			// Only the first letter is upper-cased, so "cmdService" calls getter "getCmdService".
			// An empty portType throws here and is reported as "00415".
			portType = portType.substring(0, 1).toUpperCase()
					+ portType.substring(1);
			logger.debug(context, "service classname:" + classname);
			// 用反射实例化服务类
			Object service = MethodUtils.invokeMethod(Class
					.forName(classname).newInstance(), "get" + portType, null);
			logger.debug(context, "get webservice interface success.");
			Object object = MethodUtils.invokeMethod(service, method, objs);
			return object;
		} catch (Exception e) {
			throw new InterfaceException("00415", "invoke webservice error.", e);
		}
	}

}
