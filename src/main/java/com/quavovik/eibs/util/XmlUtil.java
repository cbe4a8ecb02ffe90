package com.quavovik.eibs.util;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.impl.AbsFilter;
import com.quavovik.eibs.core.service.instance.impl.XmlFilter;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.factory.parser.XmlValidator;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtil {

	public static String getRelativeName(File file, String basePath) {

		// With basePath "cfg" and path "x\cfg\a\b.xml" the result is "a/b": the text from the
		// match on, with slashes turned forward, minus basePath, the separator after it and the
		// ".xml" extension.
		String MAIN = "cfg\\main";
		// Files outside both basePath and the main config folder are named by their bare file
		// name, extension kept.
		if (!(file.getPath().contains(basePath) || file.getPath().contains(MAIN))) {
			return file.getName();
		} else {
			String path = file.getPath();
			int index = path.indexOf(basePath);
			String relativePath = null;
			if (index == -1) {
				index = path.indexOf(MAIN);
			}
			relativePath = path.substring(index);
			relativePath = relativePath.replace("\\", "/");
			relativePath = relativePath.substring(basePath.length() + 1);
			if (relativePath.endsWith(".xml")) {
				relativePath = relativePath.substring(0, relativePath.length() - 4);
			}
			return relativePath;
		}

	}

	/**
	 * Lists all xml files below the directory the given resource path points to.
	 * 
	 * @param path
	 * @return
	 */
	public static Collection<File> getAllFile(String path) {
		URL url = getUrl(path);
		// The URL path is decoded so escaped characters such as "%20" map to real file names.
		File srcfile = new File(CommonFunctionUtils.decodeURL(url.getPath()));
		// Subdirectories are searched too. The suffix filter matches any name ending in "xml",
		// with or without a dot.
		Collection<File> files = FileUtils.listFiles(srcfile, FileFilterUtils.suffixFileFilter("xml"), DirectoryFileFilter.INSTANCE);
		return files;
	}

	/**
	 * Parses the xml string and reads the value at the given path.
	 * 
	 * @param xmlstr
	 *            the xml text
	 * @param path
	 *            path in the format described at {@link #getXmlNodeValue(Document, String)}
	 * @return
	 */
	public static String getXmlNode(String xmlstr, String path) throws DocumentException {
		return getXmlNodeValue(parseXmlText(xmlstr), path);
	}

	/**
	 * Reads a value from the document by a dotted element path.
	 * 
	 * The path starts with the root element name, e.g. "root.Tags.Tag".
	 * A segment like "Tag(1)" selects the child with that index among
	 * the children of the same name. A trailing "@attr" returns the
	 * attribute value instead of the element text, e.g. "root.Tags.Tag@type".
	 * 
	 * @param doc
	 * @param path
	 * @return the text or attribute value, or null if the path does not match
	 */
	public static String getXmlNodeValue(Document doc, String path) {
		// split off the attribute part
		String[] paths = path.split("@");
		// Segment indexes such as "Tag(1)" are zero-based among children of that name. Only the
		// text after the last "@" is used as the attribute name.
		String[] layers = paths[0].split("\\.");
		Element curElement, rootElement = doc.getRootElement();
		curElement = rootElement;
		// A path whose first segment is not the root name yields null instead of matching from the
		// root.
		if (layers[0].equals(rootElement.getName())) {
			for (int i = 1; i < layers.length; i++) {
				int startIndex = layers[i].indexOf('(');
				if (-1 != startIndex) {
					int endIndex = layers[i].indexOf(')');
					int num = Integer.parseInt(layers[i].substring(startIndex + 1, endIndex));
					layers[i] = layers[i].substring(0, startIndex);
					List<Element> subElements = curElement.elements(layers[i]);
					if (num >= subElements.size()) {
						return null;
					}
					Element subElement = subElements.get(num);
					curElement = subElement;
				} else {
					Element subElement = curElement.element(layers[i]);
					if (subElement == null) {
						return null;
					}
					curElement = subElement;
				}

			}
			if (paths.length > 1) {
				return curElement.attributeValue(paths[paths.length - 1]);
			} else {
				return curElement.getText();
			}

		} else {
			return null;
		}
	}

	public static String getXmlValue(String xmlStr, String etag) {
		try {
			Document document = parseXmlText(xmlStr);
			return XmlUtil.getXmlNodeValue(document, etag);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// Parse errors and unmatched paths both return null here.
		return null;
	}

	public static Document getDocument(String filepath) {
		URL url = getUrl(filepath);
		if (url == null) {
			throw new InterfaceException("00006", new StringBuilder("can not find resource path: ").append(filepath).toString());
		}
		return getDocument(url);
	}

	public static URL getUrl(String filepath) {
		return CommonFunctionUtils.getCommonURL(filepath);
	}

	public static Document getDocument(URL url) {
		SAXReader saxReader = newSaxReader();
		try {
			Document doc = saxReader.read(url);
			// xsd validate
			Element rootNode = doc.getRootElement();
			// Schema validation runs only when the root carries a schemaLocation attribute.
			if (rootNode.getNamespace() != null && rootNode.attribute("schemaLocation") != null) {
				validateDoc(doc);
			}
			return doc;
		} catch (DocumentException e) {
			throw new InterfaceException("00008", new StringBuilder("get document [").append(url).append("] error.").toString(), e);
		}
	}

	/**
	 * Creates a reader that does not resolve external entities.
	 */
	private static SAXReader newSaxReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features; keep its defaults
		}
		return reader;
	}

	private static Document parseXmlText(String text) throws DocumentException {
		return newSaxReader().read(new StringReader(text));
	}

	/**
	 * @param path
	 *            directory path, e.g. src/cfg
	 * @param filename
	 *            file name; the ".xml" extension may be omitted
	 * @return
	 */
	public static Document getDocument(String path, String filename) {
		return getDocument(getPath(path, filename));
	}

	public static String getPath(String path, String filename) {
		if (!filename.endsWith(".xml")) {
			filename = new StringBuilder(filename).append(".xml").toString();
		}
		// getPath("src/cfg", "a") gives "src/cfg/a.xml". A null path becomes the text "null".
		return new StringBuilder(String.valueOf(path)).append("/").append(filename).toString();
	}

	private static void validateDoc(Document doc) {
		XmlValidator validator = new XmlValidator();
		try {
			if (!validator.validate(doc)) {
				throw new InterfaceException("00026", validator.getStrErrors());
			}
		} catch (Exception e) {
			throw new InterfaceException("00026", e);
		}

	}

	/*
	 * Reads the nodes matched by etag as a list of maps, one map per node,
	 * keyed by the tags of the field's subfields.
	 */
	public static Object  getElementsOfListformat(Document doc, String etag, IFieldDef fieldDef, Context context) {
		List<Element> nodes = getNodesByXpath(doc, etag, fieldDef.getType());
		if(nodes ==null){
			return null;
		}else{
			return convertElement(doc,fieldDef,etag,context);
		}
	}
	public static boolean isXpath(String type){
		return  !StringUtil.isEmpty(type) && type.equalsIgnoreCase("xpath");
	}
	private static Object convertElement(Object doc, IFieldDef fieldDef, String prefixetag, Context context){
		List<Map<String,Object>> rs = new LinkedList<Map<String,Object>>();
		List<ISubfieldDef> subfieldDefs = fieldDef.getSubfields();

		if(subfieldDefs!=null && subfieldDefs.size()>0){

			List<Element> fieldsubnodes = XmlUtil.getNodesByXpath((Branch)doc, prefixetag, fieldDef.getType());
			for (Element subnode:fieldsubnodes){
				Map<String,Object>  rsmap = new HashMap<String,Object>();
				for (ISubfieldDef sd: subfieldDefs){
					// Subfields without a tag are skipped because the tag is the map key.
					if(StringUtil.isEmpty(sd.getTag())){
						continue;
					}
					Node ems = null;
					if(!sd.getSubfields().isEmpty()){
						List<Map> subs=null;
						if(isXpath(sd.getType())) {
							// Nested subfields are read relative to the current node: xpath etags
							// are used as given, others get a "./" prefix.
							subs = (List<Map>) convertElement(subnode, sd, sd.getEtag(), context);
						}else{
							subs = (List<Map>) convertElement(subnode, sd, new StringBuilder("./").append(sd.getEtag()).toString(), context);
						}
						rsmap.put(sd.getTag(),subs);
					}else{
						Object val = null;
						if(!StringUtil.isEmpty(sd.getEtag())){
							if(isXpath((sd.getType()))) {
								ems = subnode.selectSingleNode(sd.getEtag());
							}else{
								ems = subnode.selectSingleNode(XmlUtil.convertEtag(new StringBuilder("./").append(sd.getEtag()).toString()));
							}
							if(ems != null){
								val = ems.getText();
							}
						}
						// the value is passed through the current instance's filter
						val = ((AbsFilter)context.getCurrentInstance()).valFilter(val, sd, context);
						rsmap.put(sd.getTag(),val);
					}

				}
				rs.add(rsmap);
			}
		}
		return rs;

	}

	public static String convertEtag(String etag){
		// a plain dotted path becomes a descendant xpath, e.g. a.b -> //a/b
		if(!etag.startsWith("./") && !etag.startsWith("//")) {
			etag=new StringBuilder("//").append(etag).toString();
			etag=etag.replaceAll("\\.","/");
		}
		return etag;
	}

	/**
	 * Writes each cached map as a node at prefix below cur, with one child node per subfield.
	 * @param fieldDef
	 * @param context whose current instance is the xml filter that creates the nodes
	 * @param prefix path of the node created for each cache entry
	 * @param caches
	 * @param cur
	 */
	public static void packSubField(IFieldDef fieldDef, Context context, String prefix, List<Map> caches,Element cur){

		List<ISubfieldDef> subfields = fieldDef.getSubfields();

		if(caches==null){
			return;
		}
		for(Map cache:caches){
			Element next = ((XmlFilter)context.getCurrentInstance()).createNode(prefix,null, cur);
			for (ISubfieldDef sbf : subfields){
				if(StringUtil.isEmpty(sbf.getEtag())){
					continue;
				}
				String path = new StringBuilder(String.valueOf(prefix)).append(".").append(sbf.getEtag()).toString();
				// nested subfields are packed recursively
				if(sbf.getSubfields().size()>0 && !StringUtil.isEmpty(sbf.getKey())) {
					packSubField(sbf,context,path,(List<Map>)cache.get(sbf.getKey()),next);
				}else{
					// A keyed subfield missing from the cache keeps "" unfiltered. An unkeyed one
					// passes "" through the filter.
					Object value = "";
					if(!StringUtil.isEmpty(sbf.getKey())) {
						if(cache.containsKey(sbf.getKey())){
							value= cache.get(sbf.getKey());
							// The key is copied into the tag before filtering, so the filter sees
							// the cache key as the subfield's tag.
							sbf.setTag(sbf.getKey());
							value = ((AbsFilter) context.getCurrentInstance()).valFilter(value, sbf, context);
						}
					}else{
						value = ((AbsFilter) context.getCurrentInstance()).valFilter(value, sbf, context);
					}
					// A node is written only when the value is non-null, so the filter can
					// suppress a node by returning null.
					if(value != null){
						((XmlFilter)context.getCurrentInstance()).createNode(path, value, next);
					}

				}
			}
		}


	}

	public static List<Element> getNodesByXpath(Branch document, String path, String type) {
		if(isXpath(type)){
			return (List<Element>)document.selectNodes(path);
		}else{
			return (List<Element>)document.selectNodes(XmlUtil.convertEtag(path));
		}
	}

	/**
	 * Counts the children named by the last segment of a dotted path such as
	 * "Root.product.Tags.Tag". Missing intermediate elements are created.
	 * @param document
	 * @param path
	 * @param type
	 * @return
	 */
	public static int getChildrenCount(Branch document, String path, String type) {
        if(isXpath(type)){
            return document.selectNodes(path).size();
        }
		// split off the attribute part
		String[] paths = path.split("@");
		String[] layers = paths[0].split("\\.");
		Element curElement, rootElement = ((Document)document).getRootElement();
		curElement = rootElement;
		if (layers[0].equals(rootElement.getName())) {
			// The last segment is excluded here: it names the children being counted and is never
			// created.
			for (int i = 1; i < layers.length-1; i++) {
				int startIndex = layers[i].indexOf('(');
				if (-1 != startIndex) {
					int endIndex = layers[i].indexOf(')');
					int num = Integer.parseInt(layers[i].substring(startIndex + 1, endIndex));
					String mutiLayer = layers[i].substring(0, startIndex);
					List<Element> subElements = curElement.elements(mutiLayer);
					Element subElement = null;
					int size = subElements.size();
					if (num >= size) {
						// the indexed element does not exist yet, so a new one is appended
						subElement = curElement.addElement(mutiLayer);
					} else {
						subElement = subElements.get(num);
					}
					curElement = subElement;
				} else {
					Element subElement = null;
					// A prefix before ':' is ignored when looking for an existing child, but a
					// created child keeps the full prefixed name.
					if(layers[i].contains(":")){
						subElement = curElement
								.element(layers[i].substring(layers[i].indexOf(':')+1));
					}else{
						subElement = curElement
								.element(layers[i]);
					}
					if(subElement == null){
						subElement = curElement.addElement(layers[i]);
					}
					curElement = subElement;
				}

			}
		}
		// Any "@attr" part is ignored. If the root name does not match, the last segment is
		// counted directly under the root.
		return curElement.elements(layers[layers.length-1]).size();
	}

	/**
	 * Reads a value from the document by an xpath; a trailing "#attr" returns
	 * the attribute value of the first matched element instead of its text.
	 * 
	 * @param document
	 * @param path
	 * @return
	 */
	public static String getXmlNodeValueByXpath(Document document, String path) {
		// '#' separates the attribute because '@' is already part of xpath syntax. The xpath must
		// match at least one element, and only the first match is read.
		String[] paths = path.split("#");
		String xpath = paths[0];
		Element curElement = getNodesByXpath(document, xpath,"xpath").get(0);
		if (paths.length > 1) {
			return curElement.attributeValue(paths[paths.length - 1]);
		} else {
			return curElement.getText();
		}
	}

	public static void main(String[] args) {

	}

}
