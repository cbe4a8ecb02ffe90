/*
 * XStream converter for IfDef that turns the keys of the condition map into condition attributes
 * and writes no child nodes. When it produces an if with at least one key, the element has an
 * attribute, so the "if[not(@*)]" query in BeBean2Xml's IfMakeUp does not select it.
 */
package com.quavovik.eibs.core.model.converter;

import com.quavovik.eibs.core.model.IIfDef;
import com.quavovik.eibs.core.model.impl.IfDef;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <b>function:</b>程序的主要功能为将 if 对象转换<br>
 */
public class IfDefConverter implements Converter {

	/*
	 * (non-Javadoc)
	 * @see
	 * com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java
	 * .lang.Class)
	 */
	public boolean canConvert(Class clazz) {
		// Exact class match on IfDef, although marshal only relies on the IIfDef interface.
		return clazz.equals(IfDef.class);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
	 * com.thoughtworks.xstream.io.HierarchicalStreamWriter,
	 * com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@SuppressWarnings("unchecked")
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		IIfDef ifDef = (IIfDef) source;
		if (ifDef != null) {
			// A null or empty condition map writes an if element with no attributes.
			Map map = ifDef.getConditionMap();
			if (map != null) {
				Set entrys = map.entrySet();
				Iterator iterator = entrys.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					Entry entry = (Entry) iterator.next();
					// Only the keys are written; the map's values are not serialized by this
					// converter.
					writer.addAttribute("condition", entry.getKey().toString());
				}
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks
	 * .xstream.io.HierarchicalStreamReader,
	 * com.thoughtworks.xstream.converters.
	 * UnmarshallingContext)
	 */
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

}
