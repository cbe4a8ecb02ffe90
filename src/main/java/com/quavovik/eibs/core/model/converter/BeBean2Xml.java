/*
 * Writes in-memory interface and service definitions out as indented UTF-8 XML files under the
 * classpath root directory. Each save method follows the same steps. It serializes with XStream
 * (annotations detected, no back-references), splices a namespaced root wrapper around the output,
 * and collapses whitespace runs to single spaces. It then parses the text with dom4j and passes
 * the document to FormatXml2File. For interfaces, bean2xmlStr also rewrites attribute-less if
 * nodes into if/elseif/else siblings through IfMakeUp, then appends connections and filters
 * through ConnectionsAndFiltersMakeUp. Interface files are named after the interface id, and
 * services all go to one services.xml.
 */
package com.quavovik.eibs.core.model.converter;

import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.IFilterDef;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.impl.XmlParser;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * <b>function:</b>本类的主要功能是将内存中的对象转换为xml文件<br>
 */
public class BeBean2Xml {

	/**
	 * Both directories are relative: FormatXml2File resolves them against the classpath root
	 * directory, not the working directory.
	 */
	final String MAIN_PATH = "cfg/main";
	final String ETC_PATH = "cfg/etc";
	/**
	 * Opening tag that wraps serialized interface XML; bean2xmlStr inserts it just before the
	 * first "<interface" and closes it with "</root>", and getInterfaceDef swaps it back to a bare
	 * "<root>".
	 */
	final String HEAD = "<root xmlns=\"http://config.example/interface\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://config.example/interface ../etc/schema/interface.xsd\">";
	/**
	 * Service counterpart of HEAD, inserted by servicedef2XmlFile just before the "<services"
	 * element.
	 */
	final String SERVICEHEAD = "<root xmlns=\"http://config.example/service\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://config.example/service ../etc/schema/service.xsd\">";
	XmlParser xmlParser=new XmlParser(LogUtil.getLogger("services"));
	/**
	 * @param args
	 */
	public static void main(String[] args) {
	}

	/**
	 * <b>function:</b>根据服务定义对象保存为服务定义文件<br>
	 * @param serviceDefs 服务定义
	 * @return boolean 
	 * @throws DocumentException 
	 */
	public boolean servicedef2XmlFile(List<IServiceDef> serviceDefs) throws DocumentException {
		XStream xstream = new XStream();
		xstream.autodetectAnnotations(true);
		xstream.setMode(XStream.NO_REFERENCES);
		// The alias names a LinkedList argument "<services>", and the insert below searches for
		// that text; with another List type the element name differs, indexOf gives -1 and the
		// insert throws.
		xstream.alias("services", LinkedList.class);	
		String xml = xstream.toXML(serviceDefs);
		StringBuilder sb=new StringBuilder(xml);
		sb.insert(sb.indexOf("<services"), SERVICEHEAD+System.getProperty("line.separator"));
		sb.insert(sb.length(),System.getProperty("line.separator")+ "</root>");
		xml=sb.toString();
		try {
			// Collapsing whitespace before parsing lets the writer re-indent from scratch, but it
			// also collapses runs of spaces or newlines inside text and attribute values.
			FormatXml2File(DocumentHelper.parseText(xml.replaceAll("\\s+", " ")),ETC_PATH 
					+ "/services.xml");
		} catch (IllegalStateException e) {
			// FormatXml2File reports I/O failure as IllegalStateException, which becomes false
			// here; a DocumentException from parsing still propagates.
			return false;
		}
		return true;
	}

	/**
	 * <b>function:</b>根据接口编号保存为启动时接口文件<br>
	 * @param storedir 接口文件存放路径
	 * @param interfacenam 接口编号，为空时保存全部接口
	 */
	public void bean2xml(String storedir, String interfacenam) {
		if (StringUtil.isEmpty(storedir)) {
			storedir = MAIN_PATH;
		}
		// Guarantees a separator before the file name, e.g. "out" with interface id "A01" becomes
		// "out/A01.xml".
		if (!StringUtil.isEmpty(storedir) && !storedir.endsWith("/")) {
			storedir += "/";
		}
		BeanFactory beanFactory=(BeanFactory)FactoryManager.getBeanFactory();
		List<IInterfaceDef> temp=new ArrayList<IInterfaceDef>(); 
		// A null or empty name saves every interface held in the factory's map; otherwise only the
		// one looked up by that name.
		if (interfacenam == null || interfacenam.isEmpty()) {
			temp.addAll(beanFactory.getInterfaceMap().values());
		} else {
			temp.add((IInterfaceDef) beanFactory.getInterface(interfacenam));
		}
		for(IInterfaceDef ifd: temp){
			// Each interface has its own try, so one failing interface is printed and skipped
			// while the rest are still written.
			try {
				String xmlstr=this.bean2xmlStr(ifd);
				FormatXml2File(DocumentHelper.parseText(xmlstr.replaceAll("\\s+", " ")),storedir+ifd.getId()+".xml");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	
	/**
	 * <b>function:</b>创建接口定义文件<br>
	 * @param ifd 接口
	 * @throws Exception 
	 */
	public void bean2xmlfile(IInterfaceDef ifd) throws Exception {
		try {
			// Always targets MAIN_PATH/<id>.xml; an IllegalStateException from FormatXml2File
			// passes through unwrapped.
			FormatXml2File(DocumentHelper.parseText(bean2xmlStr(ifd).replaceAll("\\s+", " ")),MAIN_PATH
					+ "/" + ifd.getId() + ".xml");
		} catch (DocumentException e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * <b>function:</b>bean转为xmlstring<br>
	 * @param ifd 接口
	 * @return String xml文件
	 * @throws Exception 
	 */
	private String bean2xmlStr(IInterfaceDef ifd) throws Exception{
		XStream xstream=new XStream();
		xstream.autodetectAnnotations(true);	
		xstream.setMode(XStream.NO_REFERENCES);
		String xml = xstream.toXML(ifd);
		Document doc=null;
		try {
			doc = DocumentHelper.parseText(xml);
			// Only if elements with no attributes at all are rewritten by IfMakeUp, whose output
			// text replaces the raw XStream text.
			if(doc.selectNodes("//if[not(@*)]").size()>0){
				xml=IfMakeUp(doc);
			}
		} catch (DocumentException e) {
			throw new Exception(e);
		}
	    StringBuilder sb=new StringBuilder(xml);
		// The wrapper must exist before ConnectionsAndFiltersMakeUp runs, because that method
		// appends its elements to this root.
		sb.insert(sb.indexOf("<interface"), HEAD+System.getProperty("line.separator"));
		sb.insert(sb.length(),System.getProperty("line.separator")+ "</root>");
		return ConnectionsAndFiltersMakeUp(sb.toString(),ifd);
	}
	
	/**
	 * <b>function:</b>output xml文件处理<br>
	 * @param xml 原xmlstring
	 * @param ifd 接口
	 * @return  xmlstring
	 * @throws Exception 
	 */
	private String ConnectionsAndFiltersMakeUp(String xml,IInterfaceDef ifd) throws Exception{
		try {
			Document doc = DocumentHelper.parseText(xml);
			Element root = doc.getRootElement();
			/**
			 * connections 设置
			 */
			if (ifd.getConnections().size() > 0) {
				// New elements take the root's namespace so they share the wrapper's default
				// namespace instead of being written with an empty one.
				Element connectionsnode = DocumentHelper.createElement(new QName(
						"connections", root.getNamespace()));
				for (IConnectionDef c : ifd.getConnections()) {
					Element connectionnode = DocumentHelper.createElement(new QName(
							"connection", root.getNamespace()));
					connectionnode.addAttribute("id", c.getId());
					connectionnode.addAttribute("class", c.getExecuteClass());
					// pooled is written only when true; false is left to the attribute's absence.
					if (c.isPooled()) {
						connectionnode.addAttribute("pooled", "true");
					}
					for (IPropertyDef p : c.getPropertyMap().values()) {
						Element propertynode = DocumentHelper.createElement(new QName(
								"property", root.getNamespace()));
						// Names come from each IPropertyDef, not from the property map's keys.
						propertynode.addAttribute("name", p.getName());
						propertynode.addAttribute("value", p.getValue());
						connectionnode.add(propertynode);
					}
					connectionsnode.add(connectionnode);
				}
				// connections is appended as the last child of root, after the interface element;
				// filters are appended after it.
				root.add(connectionsnode);
			}
			/**
			 * filters 设置
			 */
			if (ifd.getFilters().size() > 0) {
				Element filtersnode = DocumentHelper.createElement(new QName("filters",
						root.getNamespace()));
				for (IFilterDef f : ifd.getFilters()) {
					Element filternode = DocumentHelper.createElement(new QName("filter",
							root.getNamespace()));
					filternode.addAttribute("class", f.getExecuteClass());
					filternode.addAttribute("id", f.getId());
					Map<String, String> pm = f.getCommonsPropertyMap();
					// Unlike connection properties, filter parameters take their name from the map
					// key.
					for (String key : pm.keySet()) {
						Element parameternode = DocumentHelper.createElement(new QName(
								"parameter", root.getNamespace()));
						parameternode.addAttribute("name", key);
						parameternode.addAttribute("value", pm.get(key));
						filternode.add(parameternode);
					}
					filtersnode.add(filternode);
				}
				root.add(filtersnode);
			}
			return doc.asXML();
		} catch (DocumentException e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * <b>function:</b>接口中if节点配置XML文件处理<br>
	 * @param doc 原xml文档结构
	 * @return xmlstring
	 */
	private String IfMakeUp(Document doc){
		// Each matched if holds entry children, each with a string (the condition) and a list (the
		// branch body), plus an optional else.
		List<Element> ifnodes = doc.selectNodes("//if[not(@*)]");
		List<Element> cachedelnode=new LinkedList<Element>();
		for (Element element : ifnodes){
			List<Element> entrynodes = element.selectNodes("./entry");
			Element elsenode = (Element)element.selectSingleNode("./else");
			boolean flag = true;
			int elseifnum = 0;
			List<Element> iftjnodes=null;
			for (Element entrynode : entrynodes) {
				elseifnum++;
				// Every entry is expected to have a string child; otherwise getText is called on
				// null.
				String condition = entrynode.selectSingleNode("./string").getText();
				List<Element> listnodes = entrynode.selectNodes("./list/*");
				// Entries stay in place while all if nodes are processed and are removed together
				// by clearNodes at the end.
				cachedelnode.add(entrynode);
				// The first entry turns into the if itself: its condition becomes an attribute and
				// its body nodes move into the if.
				if (flag) {
					flag=false;
					element.addAttribute("condition",condition);
					for (Element e : listnodes)
						element.add((Node)e.detach());
				} else {		
					// elements() is backed by the parent, so inserting into this list inserts into
					// the document.
					iftjnodes = element.getParent().elements();
					Element elseifnode = DocumentHelper.createElement("elseif");
					elseifnode.addAttribute("condition",condition);
					for (Element e : listnodes)
						elseifnode.add((Node)e.detach());
					// elseifnum counts the entries seen so far, so the second entry lands at if+1
					// and the third at if+2, keeping branch order.
					iftjnodes.add(iftjnodes.indexOf(element)+elseifnum-1,elseifnode);
				}
			}
			if(elsenode!=null){
				Attribute attribute=elsenode.attribute("class");
				if(attribute!=null){
					elsenode.remove(attribute);
				}
			// Refetched here because the list is still null when there was only one entry.
			iftjnodes = element.getParent().elements();
			// The else follows the last elseif: with three entries the elseifs sit at if+1 and
			// if+2, and the else at if+3.
			iftjnodes.add(iftjnodes.indexOf(element)+elseifnum,(Element)elsenode.detach());
			}
		}
		clearNodes(cachedelnode);
		return doc.asXML();
	}

	/**
	 * <b>function:</b>清除节点<br>
	 * @param curnodes 节点队列
	 */
	private void clearNodes(List<Element> curnodes){
		for(Element curnode :curnodes){
			curnode.getParent().remove(curnode);
		}
	}
	/**
	 * <b>function:</b>格式化输出xml文档<br>
	 * @param doc 文档结构
	 * @param path 接口文件存放路径
	 */
	private void FormatXml2File(Document doc,String path) {
		try {
			File tmp ;
			// Requires the classpath root to be a file-system directory, since the resource URL is
			// converted to a File.
			String root=FileUtils.toFile(BeBean2Xml.class.getResource("/")).getPath()+"/";
			tmp = new File(root + path);
			// A missing parent directory is created, and if that fails, the IOException is turned
			// into IllegalStateException below; an existing file is deleted and recreated so the
			// stream starts empty.
			if (!tmp.exists()) {
				if(!tmp.getParentFile().exists()){
				if (!tmp.getParentFile().mkdirs()) {
					throw new IOException();
				}
					tmp.createNewFile();
				}
			} else {
				tmp.delete();
				tmp.createNewFile();
			}
			FileOutputStream fileWriter = new FileOutputStream(tmp);
			// Writes UTF-8 with indentation and newlines, with no blank line after the XML
			// declaration.
			OutputFormat xmlFormat = new OutputFormat();
			xmlFormat.setEncoding("UTF-8");
			xmlFormat.setIndent(true);
			xmlFormat.setNewlines(true);
			xmlFormat.setNewLineAfterDeclaration(false);
			XMLWriter xmlWriter = new XMLWriter(fileWriter, xmlFormat);
			xmlWriter.write(doc);
			// Closing the writer flushes the output and closes the file stream.
			xmlWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new IllegalStateException(e1);
		}

	}
	/**
	 * <b>function:</b>查找并读取指定接口定义文件的内容。<br>
	 * @param interfaceid 接口编号
	 * @return
	 */
	public IInterfaceDef getInterfaceDef(String interfaceid) {
		File file = null;
		String filename = "";
		try {
			filename=FileUtils.toFile(BeBean2Xml.class.getResource("/")).getPath()+"/"+MAIN_PATH
					+ "/" + interfaceid + ".xml";
			file = new File(filename);
			if(file.exists()) return null;//通过CLASSPATH获得资源
			else{//本目录查找资源
				// Falls back to the same relative path under the working directory.
				filename=System.getProperty("user.dir")+ "/" +MAIN_PATH
						+ "/" + interfaceid + ".xml";
				file = new File(filename);
				if(!file.exists()) return null;
			}
			String filecontent = FileUtils.readFileToString(file, "UTF-8");
			filecontent = filecontent.replace(HEAD, "<root>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
