/*
 * XStream converter for ServiceDef that writes a service as attributes plus property children.
 * Each of id, type, encoding, state, language, expression and description becomes an attribute
 * only when it is non-empty. Then every property-map entry becomes a property child whose name and
 * value come from the entry's key and value.
 */
package com.quavovik.eibs.core.model.converter;

import com.quavovik.eibs.core.model.impl.ServiceDef;
import com.quavovik.eibs.util.StringUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriterHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <b>function:</b>本类的主要功能是service 对象转换<br>
 */
public class ServiceDefConverter implements Converter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java
	 * .lang.Class)
	 */
	public boolean canConvert(Class clazz) {
		// Exact class match, so subclasses of ServiceDef fall through to other converters.
		return clazz.equals(ServiceDef.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
	 * com.thoughtworks.xstream.io.HierarchicalStreamWriter,
	 * com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@SuppressWarnings("unchecked")
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ServiceDef serviceDef = (ServiceDef) source;
		if (serviceDef != null) {
			// Every attribute is optional: an empty or null field leaves the attribute out instead
			// of writing an empty string.
			if (!StringUtil.isEmpty(serviceDef.getId())) {
				writer.addAttribute("id", serviceDef.getId());
			}
			if (!StringUtil.isEmpty(serviceDef.getType())) {
				writer.addAttribute("type", serviceDef.getType());
			}
			if (!StringUtil.isEmpty(serviceDef.getEncoding())) {
				writer.addAttribute("encoding", serviceDef.getEncoding());
			}
			if (!StringUtil.isEmpty(serviceDef.getState())) {
				writer.addAttribute("state", serviceDef.getState());
			}
			if (!StringUtil.isEmpty(serviceDef.getLanguage())) {
				writer.addAttribute("language", serviceDef.getLanguage());
			}
			if (!StringUtil.isEmpty(serviceDef.getExpression())) {
				writer.addAttribute("expression", serviceDef.getExpression());
			}
			if (!StringUtil.isEmpty(serviceDef.getDescription())) {
				writer.addAttribute("description", serviceDef.getDescription());
			}
			Map map = serviceDef.getPropertyMap();
			// A null property map writes only the attributes.
			if (map != null) {
				Set entrys = map.entrySet();
				Iterator iterator = entrys.iterator();
				while (iterator.hasNext()) {
					Entry entry = (Entry) iterator.next();
					ExtendedHierarchicalStreamWriterHelper.startNode(writer,
							"property", Map.Entry.class);
					writer.addAttribute("name", entry.getKey().toString());
					// The value's own toString is written, not an IPropertyDef value, so every map
					// value must be non-null.
					writer.addAttribute("value", entry.getValue().toString());
					writer.endNode();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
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
