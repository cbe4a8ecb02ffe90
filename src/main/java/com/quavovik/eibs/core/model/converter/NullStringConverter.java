/*
 * Single-value converter for String that returns text unchanged on read and turns empty strings
 * into null on write, judging emptiness with StringUtil.isEmpty.
 */
package com.quavovik.eibs.core.model.converter;

import com.quavovik.eibs.util.StringUtil;
import com.thoughtworks.xstream.converters.SingleValueConverter;

/**
 * <b>function:</b>本类的主要功能是将空字符串的String转为null<br>
 */
public class NullStringConverter implements SingleValueConverter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java
	 * .lang.Class)
	 */
	public boolean canConvert(Class type) {
		// Matches exactly String, so the casts in toString only ever see String values.
		return type.equals(String.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.thoughtworks.xstream.converters.SingleValueConverter#fromString
	 * (java.lang.String)
	 */
	public Object fromString(String str) {
		// Reading leaves the text as is, so an empty string read back stays empty rather than
		// becoming null.
		return str;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.thoughtworks.xstream.converters.SingleValueConverter#toString(java
	 * .lang.Object)
	 */
	public String toString(Object obj) {
		// A non-empty string is returned as is; an empty one becomes null.
		if (!StringUtil.isEmpty((String) obj)) {
			return (String) obj;
		}
		return null;
	}
}
