/*
 * Translates between XML text and field values, keeping the working dom4j document in the doc
 * field. In the "in" direction, execute parses the context object into doc before
 * AbsFilter.execute runs, and getFieldValue reads values from doc by dotted path or XPath. In the
 * "out" direction, doc is either parsed from the context object or built by the first getNode or
 * createNode call. packField writes each field into doc, and the pretty-printed result is stored
 * as the resource object. A path is a chain of element names joined by dots, and its first part
 * must match the root. "(n)" picks the n-th same-named child, counting from zero, and "@name"
 * names an attribute.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.MsgFormTemplate;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.StringUtil;
import com.quavovik.eibs.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlFilter extends AbsFilter {
	/**
	 * Shared by execute, the packing and parsing callbacks and the one-argument getNode. In the
	 * out direction it stays null until a path creates the root.
	 */
	private Document doc;

	@Override
	public void execute(Context context) {

		// Set first because the subfield callbacks cast context.getCurrentInstance() back to
		// AbsFilter to call valFilter.
		context.setCurrentInstance(this);
		String type = this.getType();
		if (type.equals("in")) {
			try {
				String xmlstr = context.getObject().toString();
				doc = parseText(xmlstr);
			} catch (DocumentException e) {
				throw new InterfaceException("02801", e);
			}

		} else {
			String x = this.getPropertyValue("doc"); // 支持out方向使用doc对象操作
			// Boolean.valueOf is true only for "true" in any letter case. Any other value leaves
			// doc to be built from field paths.
			if (!StringUtil.isEmpty(x) && Boolean.valueOf(x)) {
				try {
					String xmlstr = context.getObject().toString();
					doc = parseText(xmlstr);
				} catch (DocumentException e) {
					throw new InterfaceException("02801", e);
				}
			}
		}
		super.execute(context);
		if (type.equals("out")) {
			// Runs after super.execute, so the text includes every field packed during it.
			String formatstr = format(doc);
			context.getResource().setObject(formatstr);
			logger.trace(context, formatstr);
		}
	}

	/**
	 * 为创建xml文档创建一个新的的doc，并自动生成root节点
	 * 
	 * @param root
	 *            根节点
	 */
	private void createDocument(String root) {
		// Replaces doc. The encoding set here is what format later writes into the XML
		// declaration.
		doc = DocumentHelper.createDocument();
		String encoding = this.getFilterDef().getEncoding();
		doc.setXMLEncoding(encoding);
		Map<String, String> propMap = this.filterDef.getCommonsPropertyMap();
		// An xmlns property becomes the root's namespace URI after expression evaluation. Every
		// other common property is declared on the root as a prefix bound to its raw value.
		if (propMap.containsKey("xmlns")) {
			doc.addElement(
					root,
					(String) elParser.getExPression(this.context,
							propMap.get("xmlns"), null));
		} else {
			doc.addElement(root);
		}
		Iterator<String> iterator = propMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.equals("xmlns")) {
				continue;
			}
			String value = propMap.get(key);
			doc.getRootElement().addNamespace(key, value);
		}
	}

	/**
	 * Writes a value into an element or attribute. Null becomes empty text. A Node is detached
	 * from its old parent and added as a child when the target is an element. Any other value
	 * becomes text or CDATA.
	 */
	private void addPath(Node node, Object value) {
		if (value == null) {
			value = "";
		} else if (!(value instanceof Node)) {
			String encoding = this.filterDef.getEncoding();
			try {
				// The value is round-tripped through the filter's encoding, so characters that
				// encoding cannot represent come back as '?'. Mapping ISO-8859-1 to GBK keeps
				// Chinese characters, which ISO-8859-1 cannot encode.
				if (encoding != null
						&& ("ISO-8859-1".equalsIgnoreCase(encoding) || "ISO8859-1"
								.equalsIgnoreCase(encoding))) {
					encoding = "GBK";
				}
				value = new String(value.toString().getBytes(encoding),
						encoding);
			} catch (UnsupportedEncodingException e) {
				throw new InterfaceException("00403",
						"unsupported encoding : " + encoding, e);
			}
		} else if (node instanceof Element) { // 挂接一个xml文档节点
			Node valueNode = (Node) value;
			System.out.println("adding:\r\n" + valueNode.asXML());
			((Element) node).add((Node) valueNode.detach());
			return;
		}
		if (node instanceof Element && value instanceof String
				&& ((String) value).startsWith("<![CDATA[")
				&& ((String) value).endsWith("]]>")) {
			// Every CDATA marker is removed, not only the outer pair, so "<![CDATA[a<b]]>" yields
			// a CDATA section holding "a<b".
			String tmp = ((String) value).replace("<![CDATA[", "").replace(
					"]]>", "");
			((Element) node).addCDATA(tmp);
		} else if (node instanceof Element && value instanceof String
				&& ((String) value).startsWith("<?xml")) {
			((Element) node).addCDATA(value.toString());
		} else {
			// Text set here is escaped on output, unlike the CDATA branches above, which keep
			// markup such as an embedded XML document as it is.
			node.setText(value.toString());
		}
	}

	@Override
	protected void packField(final IFieldDef fieldDef, Object value) {
		// A field with no etag has no XML location and is not packed.
		if (StringUtil.isEmpty(fieldDef.getEtag())) {
			return;
		}
		// The etag may be an expression, so it is evaluated once here and captured by the
		// assembelMsg callback.
		final String path = elParser.getExPression(context,
				fieldDef.getEtag(), null).toString();
		MsgFormTemplate mft = new MsgFormTemplate();

		mft.packField(fieldDef, value, new MsgFormTemplate.IMsgAssembleFilter() {

			/**
			 * 对于fieldDef为orm数据的数组类型对应的子域等值赋值操作,由外部进行
			 */
			public void extensionSubfieldAssembleMsg(IFieldDef fieldDef,
					Object fieldValue) {

				List<ISubfieldDef> subfields = fieldDef.getSubfields();

				// The array value is taken as a list of maps, one map per repeated element, each
				// keyed by subfield key.
				List<Map> caches = (List<Map>) fieldValue;

				// 添加数组对应的xml节点
				// 设置数组子节点tag,开发者保证转换后的数组/子域值需要有顺序性

				for (int i = 0; i < caches.size(); i++) {
					Map cache = caches.get(i);

					for (ISubfieldDef sbf : subfields) {
						Object value = "";

						if (!StringUtil.isEmpty(sbf.getKey())) {
							// A key missing from the map leaves the value empty. The exception is
							// the key "__map", which passes the whole map on to valFilter.
							if (cache.containsKey(sbf.getKey())) {
								value = cache.get(sbf.getKey());
							} else if (sbf.getKey().equals("__map")) {
								value = cache;
							}
							// setTag changes the shared subfield definition, making its key also
							// its tag.
							sbf.setTag(sbf.getKey());
							value = ((AbsFilter) context
									.getCurrentInstance()).valFilter(value,
									sbf, context);
						} else {
							value = ((AbsFilter) context
									.getCurrentInstance()).valFilter(value,
									sbf, context); // 支持直接映射
						}

						if (sbf.getSubfields().size() > 0) { // 如果存在子域则继续递归
							String rawetag = sbf.getEtag();

							// The subfield's etag is prefixed with the parent's raw etag and the
							// index, then restored for the next element. For example,
							// "root.list.item", i = 2 and "detail" give
							// "root.list.item(2).detail".
							String nwetag = fieldDef.getEtag() + "(" + i
									+ ")." + rawetag;
							sbf.setEtag(nwetag);
							extensionSubfieldAssembleMsg(sbf, value);
							sbf.setEtag(rawetag);
						} else {
							String etag = fieldDef.getEtag() + "(" + i
									+ ")." + sbf.getEtag();

							// getNode adds only one element when the index is at or past the
							// current count, so elements must be written in index order for each
							// index to land on its own element.
							Node node = getNode(etag);
							if (node != null) {
								addPath(node, value);
							}
						}
					}
				}

			}

			/**
			 * 组包的回调方法，在完成对fieldValue的组包后有xml节点的组合
			 */
			public void assembelMsg(IFieldDef fieldDef,
					Object fieldValue) {
				// The whole field value is written at the evaluated path. Nothing is written when
				// the path's first part does not match the root.
				Node node = getNode(path);
				if (node != null) {
					addPath(node, fieldValue);
				}

			}

		});
	}

	/**
	 * Adds a new element named after the last dot-separated part of path, under cur, or under the
	 * root when cur is null. When no document exists, "root.a.b" first creates root "root" and
	 * then adds "b".
	 */
	public Element createNode(String path, Object value, Element cur) {
		String lasted = path.substring(path.lastIndexOf(".") + 1);
		Element rsnode = null;
		if (doc == null) {
			int index = path.indexOf('.');
			if (index == -1) {
				if (path.contains("@")) {
					index = path.indexOf('@');
				} else {
					index = path.length();
				}
			}

			createDocument(path.substring(0, index));
		}

		if (cur == null) {
			rsnode = doc.getRootElement().addElement(lasted);
		} else {
			rsnode = cur.addElement(lasted);
		}
		if (value != null) {
			addPath(rsnode, value);
		}
		return rsnode;
	}

	public static String format(Document doc) {
		StringWriter out = null;
		try {
			OutputFormat formate = OutputFormat.createPrettyPrint();
			formate.setNewLineAfterDeclaration(false);
			// The XML_TRIM and XML_NEWLINES settings turn on only when they read "true".
			formate.setTrimText(Boolean.valueOf(PropertyUtil.getProperty(
					"sys.properties", "XML_TRIM")));
			formate.setNewlines(Boolean.valueOf(PropertyUtil.getProperty(
					"sys.properties", "XML_NEWLINES")));
			formate.setEncoding(doc.getXMLEncoding());
			out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, formate);
			writer.write(doc);

		} catch (IOException ioe) {
			throw new InterfaceException("02803", ioe);
		} finally {
			quietClose(out);
		}

		// Reading after the finally block works because closing a StringWriter leaves its buffer
		// intact.
		return out.toString();
	}

	public static void quietClose(Writer writer) {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException ioe) {
			throw new InterfaceException("02805", ioe);
		}
	}

	private static Document parseText(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// External entities and external DTDs are not loaded, so parsed text cannot pull in
			// outside content.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		String encoding = null;
		String xml = text.trim();
		// The encoding is read from the declaration by splitting on spaces, '=' and quotes. For
		// example, '<?xml version="1.0" encoding="GBK"?>' gives the tokens <?xml, version, 1.0,
		// encoding, GBK, so encoding becomes GBK.
		if (xml.startsWith("<?xml")) {
			int end = xml.indexOf("?>");
			StringTokenizer tokens = new StringTokenizer(
					end == -1 ? xml : xml.substring(0, end), " =\"'");
			while (tokens.hasMoreTokens()) {
				if ("encoding".equals(tokens.nextToken())) {
					if (tokens.hasMoreTokens()) {
						encoding = tokens.nextToken();
					}
					break;
				}
			}
		}
		InputSource source = new InputSource(new StringReader(text));
		source.setEncoding(encoding);
		Document result = reader.read(source);
		// The encoding read from the declaration is kept on the document when the parser records
		// none, so format can write it back.
		if (result.getXMLEncoding() == null) {
			result.setXMLEncoding(encoding);
		}
		return result;
	}

	/**
	 * 解析字段对应的值，对于数组子域的需要有子域提供
	 */
	@Override
	public Object getFieldValue(IFieldDef fieldDef) {

		// Evaluated once for parseMsg. The array branch below uses the raw etag from the
		// definition instead.
		final String etag = elParser.getExPression(context,
				fieldDef.getEtag(), null).toString();

		MsgFormTemplate mft = new MsgFormTemplate();
		return mft.getFieldValue(fieldDef, new MsgFormTemplate.IMsgParseFilter() {

			public Object parseMsg(IFieldDef fieldDef) {
				// The field type decides whether etag is read as an XPath or as a dotted path.
				if (XmlUtil.isXpath(fieldDef.getType())) {
					return XmlUtil.getXmlNodeValueByXpath(doc, etag);
				} else {
					return XmlUtil.getXmlNodeValue(doc, etag);
				}
			}

			public Object extensionSubfieldParseMsg(IFieldDef fieldDef) {

				List<Map<String, Object>> rs = new LinkedList<Map<String, Object>>();

				List<ISubfieldDef> subfieldDefs = fieldDef.getSubfields();
				if (subfieldDefs != null && subfieldDefs.size() > 0) {
					// One map is built for each repeated element found under the field's etag.
					// With no subfields the result is an empty list.
					int count = XmlUtil.getChildrenCount(doc,
							fieldDef.getEtag(), fieldDef.getType());
					for (int i = 0; i < count; i++) {

						Map<String, Object> rsmap = new HashMap<String, Object>();

						for (ISubfieldDef sbf : subfieldDefs) {

							if (sbf.getSubfields().size() > 0) {

								String rawetag = sbf.getEtag();
								String nwetag = fieldDef.getEtag() + "(" + i
										+ ")." + rawetag;
								// Nested subfields recurse with their etag prefixed by the parent
								// path and index, then restored. The nested list is stored under
								// the subfield's tag.
								sbf.setEtag(nwetag);
								Object obj = extensionSubfieldParseMsg(sbf);
								sbf.setEtag(rawetag);
								rsmap.put(sbf.getTag(), obj);
							} else {
								String etag = fieldDef.getEtag() + "(" + i
										+ ")." + sbf.getEtag();

								Object val = XmlUtil.getXmlNodeValue(doc,
										etag);

								val = ((AbsFilter) context
										.getCurrentInstance()).valFilter(
										val, sbf, context);

								// A valFilter result that is a Map is merged into the row instead
								// of being stored under one tag.
								if (val instanceof Map) {
									rsmap.putAll((Map<String, Object>) val);
								} else {
									rsmap.put(sbf.getTag(), val);
								}
							}
						}

						rs.add(rsmap);
					}

					return rs;
				} else {
					return rs;
				}
			}

		});

	}

	/**
	 * Counts the nodes matching path in a fresh parse of the resource object, not in doc. Dots
	 * become '/' and parentheses become brackets, so "root.a(1)" becomes the XPath "root/a[1]",
	 * where the index counts from 1.
	 */
	public int depth(String path) {
		String xmlstr = context.getResource().getObject().toString();

		Document doc = null;
		path = path.replace('.', '/').replace('(', '[').replace(')', ']');
		try {
			doc = parseText(xmlstr);
			return doc.selectNodes(path).size();
		} catch (DocumentException e) {
			throw new InterfaceException("02801", e);
		} catch (Exception e) {
			throw new InterfaceException("02802", "search path [" + path
					+ "] depth error.");
		}
	}

	/**
	 * Walks a fresh parse of the resource object along every part except the last, then counts the
	 * children named by the last part, ignoring anything after '@'. For "root.list(1).item" it
	 * moves to the second list element and returns the number of its item children. A root name
	 * mismatch, or a missing element without an index, gives 0.
	 */
	public int getChildrenCount(String path) {

		String xmlstr = context.getResource().getObject().toString();

		Document doc = null;
		try {
			doc = parseText(xmlstr);

			String[] paths = path.split("@");

			String[] layers = paths[0].split("\\.");

			Element rootElement = doc.getRootElement();

			Element curElement = rootElement;

			if (layers[0].equals(rootElement.getName())) {// 判定根节点是否在文档中
				for (int i = 1; i < layers.length - 1; i++) {
					int startIndex = layers[i].indexOf('(');
					if (-1 != startIndex) {
						int endIndex = layers[i].indexOf(')');
						int num = Integer.parseInt(layers[i].substring(
								startIndex + 1, endIndex));
						layers[i] = layers[i].substring(0, startIndex);
						List<Element> subElements = curElement
								.elements(layers[i]);
						curElement = subElements.get(num);
					} else {
						Element subElement = curElement.element(layers[i]);
						if (subElement == null)
							return 0;// 查询节点失败，返回0
						curElement = subElement;
					}

				}
				int count = curElement
						.elements(layers[layers.length - 1]).size();
				return count;
			} else {
				return 0;
			}

		} catch (DocumentException e) {
			throw new InterfaceException("02801", e);
		}
	}

	/**
	 * Any nodes created while resolving the path go into the document parsed from xmlstr, not into
	 * doc.
	 */
	public Node getNode(String xmlstr, String path) {
		Document doc = null;
		try {
			doc = parseText(xmlstr);
		} catch (DocumentException e) {
			throw new InterfaceException("02801", e);
		}
		return getNode(doc, path);
	}

	/**
	 * Resolves path from the root and creates each missing element along the way. An index at or
	 * past the count adds just one element: "root.a(5)" under two a children creates a third one
	 * and returns it. A prefixed part such as "ns:a" is looked up by its local name but created
	 * with the full name.
	 */
	public static Node getNode(Document doc, String path) {

		String[] paths = path.split("@");// 处理属性的情况

		String[] layers = paths[0].split("\\.");

		Element rootElement = doc.getRootElement();
		Element curElement = rootElement;
		Object o = null;

		// When the first part does not match the root the result is null, unless the path has an
		// attribute, which is then added to the root.
		if (layers[0].equals(rootElement.getName())) {// 判定根节点是否在文档中
			for (int i = 1; i < layers.length; i++) {
				int startIndex = layers[i].indexOf('(');
				if (-1 != startIndex) {
					int endIndex = layers[i].indexOf(')');
					int num = Integer.parseInt(layers[i].substring(
							startIndex + 1, endIndex));
					String mutiLayer = layers[i].substring(0, startIndex);
					List<Element> subElements = curElement.elements(mutiLayer);
					Element subElement = null;
					int size = subElements.size();
					if (num >= size) {
						subElement = curElement.addElement(mutiLayer);
					} else {
						subElement = subElements.get(num);
					}

					curElement = subElement;
				} else {
					Element subElement = null;
					if (layers[i].contains(":")) {
						subElement = curElement.element(layers[i]
								.substring(layers[i].indexOf(':') + 1));
					} else {
						subElement = curElement.element(layers[i]);
					}

					if (subElement == null)
						subElement = curElement.addElement(layers[i]);
					curElement = subElement;
				}

			}
			o = curElement;
		}

		if (paths.length > 1) {
			// The attribute is added with an empty value, and the attribute node is returned
			// rather than its element.
			curElement = curElement.addAttribute(paths[1], "");
			o = curElement.attribute(paths[1]);
		}
		return (Node) o;

	}

	/**
	 * getNode creates missing elements, so asking for the children of a new path creates that path
	 * and returns an empty list. An attribute path gives null.
	 */
	public List<Node> getSubNodes(String path) {
		Node pNode = getNode(path);

		if (pNode instanceof Element) {
			return ((Element) pNode).elements();
		}

		return null;
	}

	/**
	 * 根据路径获取xml节点内容，如果未创建doc，则自动生成root节点
	 * 
	 * @param path
	 *            指定节点路径
	 * @return xml的叶子节点
	 */
	public Node getNode(String path) {
		// The root is named by the path up to the first '.', or else up to '@', or else the whole
		// path. So "root@ver" creates root "root" and returns its ver attribute.
		if (doc == null) {
			int index = path.indexOf('.');
			if (index == -1) {
				if (path.contains("@")) {
					index = path.indexOf('@');
				} else {
					index = path.length();
				}
			}
			createDocument(path.substring(0, index));
		}
		return getNode(doc, path);
	}
}
