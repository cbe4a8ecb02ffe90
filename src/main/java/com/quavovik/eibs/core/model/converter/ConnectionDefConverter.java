/*
 * XStream converter for ConnectionDef that writes a connection as attributes plus property
 * children. Each of ref, type, encoding, joinedid and times becomes an attribute only when it is
 * non-empty. Then every property-map entry becomes a property child named by its key, with a value
 * taken from an IPropertyDef.
 */
package com.quavovik.eibs.core.model.converter;

import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.model.impl.ConnectionDef;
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
 * <b>function:</b>程序的主要功能是自定义connection对象转换格式<br>
 */
public class ConnectionDefConverter implements Converter {

	/*
	 * (non-Javadoc)
	 * @see
	 * com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java
	 * .lang.Class)
	 */
	public boolean canConvert(Class clazz) {
		// Exact class match, so subclasses of ConnectionDef are not handled by this converter.
		return clazz.equals(ConnectionDef.class);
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
		ConnectionDef connectionDef = (ConnectionDef) source;
		if (connectionDef != null) {
			// Empty values are judged by StringUtil.isEmpty and leave their attribute out
			// entirely.
			if (!StringUtil.isEmpty(connectionDef.getRef())) {
				writer.addAttribute("ref", connectionDef.getRef());
			}
			if (!StringUtil.isEmpty(connectionDef.getType())) {
				writer.addAttribute("type", connectionDef.getType());
			}
			if (!StringUtil.isEmpty(connectionDef.getEncoding())) {
				writer.addAttribute("encoding", connectionDef.getEncoding());
			}
			if (!StringUtil.isEmpty(connectionDef.getJoinedid())) {
				writer.addAttribute("joinedid", connectionDef.getJoinedid());
			}
			if (!StringUtil.isEmpty(connectionDef.getTimes())) {
				writer.addAttribute("times", connectionDef.getTimes());
			}
			Map map = connectionDef.getPropertyMap();
			// A null property map writes the attributes with no property children.
			if (map != null) {
				Set entrys = map.entrySet();
				Iterator iterator = entrys.iterator();
				while (iterator.hasNext()) {
					Entry entry = (Entry) iterator.next();
					// The Map.Entry type hint is passed to the writer along with the node name.
					ExtendedHierarchicalStreamWriterHelper.startNode(writer,
							"property", Map.Entry.class);
					// The name comes from the map key's toString; ConnectionsAndFiltersMakeUp in
					// BeBean2Xml uses the IPropertyDef name instead.
					writer.addAttribute("name", entry.getKey().toString());
					Object obj = entry.getValue();
					// A value that is not an IPropertyDef yields a property element with a name
					// but no value attribute.
					if (obj instanceof IPropertyDef) {
						obj = (IPropertyDef) obj;
						writer.addAttribute("value", ((IPropertyDef) obj)
								.getValue());
					}
					writer.endNode();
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
