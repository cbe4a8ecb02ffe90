/*
 * Finds an IFunctionDef in a map keyed by function name and parameter types. It first tries an
 * exact key built from the arguments' runtime classes, then scans for an entry whose declared
 * types accept those arguments. findFunction stores the hit in func, which getFunc returns, so the
 * two calls must be made in that order on the same instance. A failed lookup leaves func null.
 */
package com.quavovik.eibs.el;

import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.parser.impl.FunctionParser;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;

public class CustomFunctionFinder {
	private Map<BeanFactory.FunctionKey, IFunctionDef> functionMap;
	private IFunctionDef func;

	public CustomFunctionFinder(Map<BeanFactory.FunctionKey, IFunctionDef> functionMap) {
		this.functionMap = functionMap;
	}

	public boolean findFunction(String name, Object[] objs) {
		Class<?>[] parameterTypes = getParameterTypes(objs);
		func = functionMap.get(FunctionParser.buildFunctionKey(name,
				parameterTypes));
		// The exact key uses Object.class for null arguments. For the fallback those slots are set
		// to null, so any non-primitive parameter accepts them. For example, f(null, "x") tries
		// (Object, String) and then (null, String).
		if (func == null) {//找不到，就寻找其它相似的函数
			for (int i = 0; objs != null && i < objs.length; i++)
				if (objs[i] == null)
					parameterTypes[i] = null;
			func = depthMatchFunc(name, parameterTypes);
			if (func == null)
				return false;
		}
		return true;
	}

	public IFunctionDef getFunc() {
		return func;
	}

	private Class<?>[] getParameterTypes(Object[] params) {
		if (params == null)
			return new Class<?>[0];
		Class<?>[] parameterTypes = new Class<?>[params.length];
		for (int i = 0; i < params.length; i++) {
			parameterTypes[i] = params[i] == null ? Object.class : params[i]
					.getClass();
		}
		return parameterTypes;
	}

	private IFunctionDef depthMatchFunc(String name, Class<?>[] parameterTypes) {
		Iterator<Map.Entry<BeanFactory.FunctionKey, IFunctionDef>> iter = functionMap
				.entrySet().iterator();

		// The first compatible entry in the map's iteration order is returned, so with several
		// matching overloads the order of that map decides which one wins.
		while (iter.hasNext()) {
			boolean match = true;
			Map.Entry<BeanFactory.FunctionKey, IFunctionDef> entry = iter.next();
			BeanFactory.FunctionKey key = entry.getKey();
			@SuppressWarnings("rawtypes")
			Class[] types = key.getParameterTypes();
			if (name.equals(key.getName())
					&& parameterTypes.length == types.length) {
				for (int i = 0; i < parameterTypes.length; i++) {
					if (!isAssignmentCompatible(types[i], parameterTypes[i])) {
						match = false;
						break;
					}
				}
				if (match)
					return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 判断函数参数类型是否匹配
	 * 
	 * @param parameterType
	 * @param parameterization
	 * @return
	 */
	private boolean isAssignmentCompatible(Class<?> parameterType,
			Class<?> parameterization) {
		// null argument fits any reference type
		if (parameterization == null)
			return !parameterType.isPrimitive();
		// try plain assignment
		if (parameterType.isArray() && parameterization.isArray()) {
			return isAssignmentCompatible(parameterType.getComponentType(),
					parameterization.getComponentType());
		} else if (parameterType == parameterization) {
			return true;
		} else if (parameterType.isAssignableFrom(parameterization)) {
			return true;
		} else if (parameterization.isPrimitive()
				&& parameterType == MethodUtils
						.getPrimitiveWrapper(parameterization)) {
			return true;
		} else if (parameterType == MethodUtils
				.getPrimitiveType(parameterization)) {
			return true;
		} else {
			return false;
		}
	}

}
