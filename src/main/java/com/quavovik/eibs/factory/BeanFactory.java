/*
 * Holds interface definitions by name in a ConcurrentHashMap, so lookups and updates may come from
 * several threads. clone gives a second factory with its own map over the same definition objects.
 * FunctionKey gives value equality to a pair of a name and parameter types.
 */
package com.quavovik.eibs.factory;

import com.quavovik.eibs.core.model.IInterfaceDef;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已解析接口定义的内存缓存(接口名 -&gt; IInterfaceDef); FactoryManager以两个实例做双缓冲,
 * 热部署时先clone当前实例, 在副本上更新后再切换
 */
public class BeanFactory {

	/** 接口名 -&gt; 接口定义 */
	private Map<String, IInterfaceDef> interfaceMap = new ConcurrentHashMap<String, IInterfaceDef>();

	/**
	 * 获得接口定义, 未缓存时返回null
	 */
	public IInterfaceDef getInterface(String name) {
		// ConcurrentHashMap rejects null keys, so a null name throws NullPointerException here and
		// in addInterface.
		return interfaceMap.get(name);
	}

	/**
	 * 缓存接口定义; 定义为null(如client类型的接口)时去掉该接口的缓存
	 */
	public void addInterface(String name, IInterfaceDef interfaceDef) {
		// A null definition becomes a removal because ConcurrentHashMap cannot hold a null value.
		if (interfaceDef == null) {
			interfaceMap.remove(name);
		} else {
			interfaceMap.put(name, interfaceDef);
		}
	}

	public Map<String, IInterfaceDef> getInterfaceMap() {
		return interfaceMap;
	}

	/**
	 * 复制本实例: 副本持有自己的缓存map(内容与本实例相同), 在副本上增删接口不影响本实例
	 */
	@Override
	public BeanFactory clone() {
		BeanFactory factory = new BeanFactory();
		// Only the entries are copied: both maps point to the same IInterfaceDef objects, so
		// changing a definition in place shows in both factories.
		factory.interfaceMap.putAll(this.interfaceMap);
		return factory;
	}

	/**
	 * 函数的唯一键: 函数名与参数类型, 按值比较(用作map的键)
	 */
	public class FunctionKey {
		private final String name;
		private final Class<?>[] parameterTypes;

		public FunctionKey(String name, Class<?>[] parameterTypes) {
			this.name = name;
			this.parameterTypes = parameterTypes;
		}

		public String getName() {
			return name;
		}

		public Class<?>[] getParameterTypes() {
			return parameterTypes;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FunctionKey)) {
				return false;
			}
			FunctionKey other = (FunctionKey) obj;
			// Arrays are compared element by element, e.g. two keys for format built with separate
			// arrays {String.class, Object[].class} are equal.
			return Objects.equals(name, other.name) && Arrays.equals(parameterTypes, other.parameterTypes);
		}

		@Override
		public int hashCode() {
			return 31 * Objects.hashCode(name) + Arrays.hashCode(parameterTypes);
		}
	}
}
