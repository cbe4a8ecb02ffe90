/*
 * Holds definitions in one static, thread-safe map shared by every caller, keyed by the pair of
 * locator and interface name. addDef stores or replaces an entry, and getDef looks it up by a
 * freshly built key.
 */
package com.quavovik.eibs.core.frame;

import com.quavovik.eibs.core.model.impl.AbsDef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * AbsDef的全局工厂，进行AbsDef的储存操作
 */
public class AbsDefFactory {

	/**AbsDef标识集合*/
	private static Map<IIdentity, AbsDef> defs = new ConcurrentHashMap<IIdentity, AbsDef>();

	/**
	 * 获得定义，不存在时返回null
	 */
	public static AbsDef getDef(String locator, String interfaceName) {
		AbsDefIdentity identity = new AbsDefIdentity(locator, interfaceName);
		if(defs.containsKey(identity)) {
			return defs.get(identity);
		}
		return null;
	}

	/**
	 * 加入定义
	 */
	public static void addDef(String locator, String interfaceName, AbsDef def) {
		// ConcurrentHashMap rejects null values, so passing a null def throws
		// NullPointerException.
		defs.put(new AbsDefIdentity(locator, interfaceName), def);
	}

	private static class AbsDefIdentity implements IIdentity {
		private String locator;
		private String interfaceName;
		public AbsDefIdentity(String locator, String interfaceName) {
			this.locator = locator;
			this.interfaceName = interfaceName;
		}
		public boolean equals(Object obj) {
			// Reflective equality and hash code over both string fields make two keys built from
			// equal strings match; null fields are allowed.
			boolean b = EqualsBuilder.reflectionEquals(this , obj);
			return b;
		}
		public int hashCode() {
			return HashCodeBuilder.reflectionHashCode(this);
		}

	}
}
