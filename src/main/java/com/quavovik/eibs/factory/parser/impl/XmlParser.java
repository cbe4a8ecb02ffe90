/*
 * Builds in-memory definition objects for interfaces, transactions, steps, filters, connections,
 * services, tasks, code tables, modules and counters by walking dom4j trees read from the cfg
 * directories. The public entry points load a document, merge its public environment block into
 * initMap, reload the commons file into mainCommonsDef and the shared lookup maps, and then
 * descend recursively through interface, transaction, step and filter elements, expanding import
 * elements and resolving ref attributes against the commons connections and filters. initMap is
 * read by getAttribute for #{name} substitution, so an environment must be loaded before any
 * attribute that uses it is read. The function, module and counter maps grow across calls and are
 * handed by reference to each interface definition. When a connection property is encrypted in
 * place, a WriteXMLFlag makes the caller write the changed file back.
 */
package com.quavovik.eibs.factory.parser.impl;

import com.quavovik.eibs.core.exception.ErrorCodes;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.exception.SysCode;
import com.quavovik.eibs.core.model.BreakDef;
import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.IConvertorDef;
import com.quavovik.eibs.core.model.ICounterDef;
import com.quavovik.eibs.core.model.IDefinition;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IFilterDef;
import com.quavovik.eibs.core.model.IForeachDef;
import com.quavovik.eibs.core.model.IFuncDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.ILogDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.quavovik.eibs.core.model.IProcessDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.model.IReturnDef;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.model.IStepDef;
import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.model.ISwitchDef;
import com.quavovik.eibs.core.model.ITaskDef;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.model.IValidatorDef;
import com.quavovik.eibs.core.model.IWhileDef;
import com.quavovik.eibs.core.model.impl.ArgumentDef;
import com.quavovik.eibs.core.model.impl.CallDef;
import com.quavovik.eibs.core.model.impl.ConnectionDef;
import com.quavovik.eibs.core.model.impl.ContinueDef;
import com.quavovik.eibs.core.model.impl.ConvertorDef;
import com.quavovik.eibs.core.model.impl.CounterDef;
import com.quavovik.eibs.core.model.impl.FieldDef;
import com.quavovik.eibs.core.model.impl.FilterDef;
import com.quavovik.eibs.core.model.impl.ForeachDef;
import com.quavovik.eibs.core.model.impl.IfDef;
import com.quavovik.eibs.core.model.impl.InterfaceDef;
import com.quavovik.eibs.core.model.impl.LogDef;
import com.quavovik.eibs.core.model.impl.ModuleDef;
import com.quavovik.eibs.core.model.impl.ProcessDef;
import com.quavovik.eibs.core.model.impl.PropertyDef;
import com.quavovik.eibs.core.model.impl.ReturnDef;
import com.quavovik.eibs.core.model.impl.ServiceDef;
import com.quavovik.eibs.core.model.impl.StepDef;
import com.quavovik.eibs.core.model.impl.SubfieldDef;
import com.quavovik.eibs.core.model.impl.SwitchDef;
import com.quavovik.eibs.core.model.impl.TaskDef;
import com.quavovik.eibs.core.model.impl.TransactionDef;
import com.quavovik.eibs.core.model.impl.ValidatorDef;
import com.quavovik.eibs.core.model.impl.WhileDef;
import com.quavovik.eibs.core.model.modelbeans.CommonsDef;
import com.quavovik.eibs.core.model.modelbeans.ConnectionsDef;
import com.quavovik.eibs.core.model.modelbeans.FiltersDef;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.parser.ConfigParser;
import com.quavovik.eibs.factory.parser.IHotDeployParser;
import com.quavovik.eibs.listener.HotDeployListener;
import com.quavovik.eibs.listener.helpers.Watchdog;
import com.quavovik.eibs.server.manager.BDHotDeployListener;
import com.quavovik.eibs.util.FileUtil;
import com.quavovik.eibs.util.Serializable2FileUtil;
import com.quavovik.eibs.util.StringUtil;
import com.quavovik.eibs.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Acts both as the configuration parser and as the parser behind the hot-deploy listeners. An
 * instance keeps state between calls: the environment map, the current commons definition and the
 * accumulated function, module and counter maps.
 */
public class XmlParser implements ConfigParser, IHotDeployParser {
	
	/**
	 * description: cache of the files referenced by the XML: and PROP:
	 * reference grammar
	 * 
	 * key=file path, value is an xml document object (XML format) or a
	 * properties object (PROP format)
	 */
	private static Map<String,Object> localRefFiles = new ConcurrentHashMap<String, Object>();
	
	/**
	 * description: prefixes of the ref expressions - XML: or PROP:
	 */
	private static final String XML_REF_FILE_PREFIX = "XML";
	private static final String PROP_REF_FILE_PREFIX = "PROP";

	

	/**
	 * With the no-argument constructor this stays null until setLogger is called, while
	 * getExecuteList and both mainFileToMemo methods call it.
	 */
	protected Logger logger;

	

	/**
	 * Replaced on every loadCommonsFile call and then merged with the current document's own
	 * connections and filters. getConnectionDef, getFilterDef and getExecuteList look refs up
	 * here, so commons must be loaded before any transaction is parsed.
	 */
	private CommonsDef mainCommonsDef;

	/**
	 * Root for interface files; getInterfaceRelativePath and both mainFileToMemo methods resolve
	 * interface ids against it.
	 */
	public final static String MAIN_PATH = "cfg/main";
	
	/**
	 * Loaded again by loadCommonsFile each time an interface or the services file is prepared.
	 */
	public final static String COMMON_PATH = "cfg/etc/commons.xml";
	
	public final static String IMPORT_PATH = "cfg/imports";

	/**
	 * Environment values by name, used by getGlobalValue to expand #{name}. Entries accumulate
	 * across documents and nothing here clears them, so a later definition of the same name
	 * replaces the earlier value.
	 */
	private Map<String, String> initMap = new HashMap<String, String>();

	private ErrorCodes errorCodes = new ErrorCodes();

	/**
	 * Static code tables from the commons file. initInterfaceDef copies this map for each
	 * interface instead of adding to it.
	 */
	private Map<String, Map<String, String>> codetableMap =

	new HashMap<String, Map<String, String>>();

	/**
	 * Code table id to its sql text, for tables defined with a sql attribute. The same map
	 * instance is set on every interface definition.
	 */
	private Map<String, String> dynamicCodetableMap = new HashMap<String, String>();

	/**
	 * Filled by FunctionParser from the commons file and from each interface file. The same map
	 * instance is set on every interface, so functions added for one interface stay visible to
	 * every interface loaded after it.
	 */
	private Map<BeanFactory.FunctionKey, IFunctionDef> functionMap = new HashMap<BeanFactory.FunctionKey, IFunctionDef>();

	private Map<BeanFactory.FunctionKey, IFuncDef> funcMap = new HashMap<BeanFactory.FunctionKey, IFuncDef>();

	/**
	 * Module id to module definition, filled from commons and from each interface, and shared by
	 * reference like functionMap.
	 */
	private Map<String, IModuleDef> moduleMap = new HashMap<String, IModuleDef>();

	/**
	 * Counter definitions keyed by table name, filled only from the commons counters section.
	 */
	private Map<String, ICounterDef> counterMap = new HashMap<String, ICounterDef>();

	

	/**
	 * Leaves logger null; setLogger must be called before a path that logs runs.
	 */
	public XmlParser(){
		
	}

	public XmlParser(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public Logger getLogger() {		
		return logger;
	}

	/**
	 * Returns the live map, so a caller's changes affect later #{name} substitution.
	 */
	public Map<String, String> getInitMap() {
		return initMap;
	}

	/**
	 * Appends .xml only when it is missing. For example "bank/pay" becomes
	 * "cfg/main/bank/pay.xml", while "pay.xml" becomes "cfg/main/pay.xml".
	 */
	public static String getInterfaceRelativePath(String filename) {
		if (!filename.endsWith(".xml")) {
			filename = filename + ".xml";
		}
		return MAIN_PATH + "/" + filename;
	}

	/**
	 * doImport takes its own list of children before calling this and re-appends from that list
	 * afterwards, which is how each child ends up back in its original position.
	 */
	private void clearSubNodes(Element parentNode) {
		List<Element> subNodes = parentNode.elements();
		for (Element subNode : subNodes) {
			parentNode.remove(subNode);
		}
	}

	/**
	 * Expands import elements in place and recurses into every other child. An import child is
	 * replaced by the nodes getImportNodes returns, after its own child elements have overridden
	 * matching imported nodes through combineConfig. For example a step holding [field A, import,
	 * field B] is rebuilt as [A, the imported nodes, B]. The DOM is changed in place, so later
	 * readers of the same document see the expanded tree.
	 */
	private void doImport(Element parentNode) {
		List<Element> subNodes = parentNode.elements();
		if (subNodes.size() == 0) {
			return;
		}
		// All children are removed first so the loop below can append them again one by one, which
		// puts the expanded nodes exactly where the import element stood.
		clearSubNodes(parentNode);
		for (Element subNode : subNodes) {
			if (subNode.getName().equals("import")) {
				String file = getAttribute(subNode, "file");
				String ref = getAttribute(subNode, "ref");
				List<Element> refNodes = getImportNodes(file, ref);
				// Overrides are applied to the imported nodes before they are moved, so the copies
				// added to parentNode already carry the local changes.
				if (subNode.elements().size() > 0) {//字段级 替换
					combineConfig(subNode.elements(), refNodes);
				}
				for (Element refNode : refNodes) {
					// The imported nodes still belong to the other document; detach clears their
					// parent so dom4j accepts them under parentNode.
					parentNode.add((Element) refNode.detach());
				}
			} else {
				parentNode.add(subNode);
				// Recursing after re-adding means imports nested at any depth are expanded as
				// well.
				doImport(subNode);
			}
		}
	}
	
	
	/**
	 * For each override node, every imported node with the same element name and the same tag
	 * attribute gets all of the override's attributes, written over its own, and loses its
	 * children to the override's children. A missing tag reads as "", so untagged nodes of the
	 * same name match each other. For example an override field tag="amt" size="12" applied to an
	 * imported field tag="amt" size="10" type="n" leaves size="12" and type="n".
	 */
	private void combineConfig(List<Element> srcNodes, List<Element> desNodes) {
		for(Element srcNode : srcNodes) {
			String tag = getAttribute(srcNode, "tag");
			for(Element desNode : desNodes) {
				if(srcNode.getName().equals(desNode.getName()) && getAttribute(desNode,"tag").equals(tag)) {
					// 完成属性替换
					for(int i=0;i<srcNode.attributeCount();i++) {
						Attribute attrNode = srcNode.attribute(i);
						desNode.addAttribute(attrNode.getQName(), attrNode.getValue());
					}
					// 子节点以后面的为准
					List<Element> srcChildren = srcNode.elements();
					clearSubNodes(desNode);
					for(Element child : srcChildren) {
						desNode.add((Element) child.detach());
					}					
				}
			}
		}
	}

	/**
	 * Without ref, every child of the imported file's root is returned. With ref, the root-level
	 * import element whose id equals ref is expanded first, so a named block may contain imports
	 * of its own, and then its children are returned. When nothing matches, 00021 is thrown. The
	 * returned nodes are still attached to the imported document, and doImport detaches them.
	 */
	private List<Element> getImportNodes(String file, String ref) {
		Document doc = XmlUtil.getDocument(file);
		if (StringUtil.isEmpty(ref)) {
			// mapping import xml nodes
			return doc.getRootElement().elements();
		}
		// find import nodes to replace
		List<Element> refNodes = doc.getRootElement().elements("import");
		if (refNodes.size() > 0) {
			for (Element refNode : refNodes) {
				if (getAttribute(refNode, "id").equals(ref)) {
					doImport(refNode);
					return refNode.elements();
				}
			}
		}
		throw new InterfaceException("00021",
				"can not find import node in [" + file

				+ "] with attribute [id] value is " + ref);
	}

	/**
	 * Handles each import placed directly under the interface element: it is removed, its file
	 * attribute is required, and when ref is set its required type selects one commons entry,
	 * which is moved into the interface. An import without ref is only removed, although its file
	 * is still loaded. A ref that matches nothing throws 00004. The document passed in is modified
	 * and returned.
	 */
	public Document parseIndividualInterfaceDoc(Document doc) {
		Element root = doc.getRootElement();
		Element interfaceNode = root.element("interface");

		List<Element> importCommonsNodes = interfaceNode.selectNodes("./import");
		int size = importCommonsNodes.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				Element importNode = importCommonsNodes.get(i);
				interfaceNode.remove(importNode);
				String url = getRequiredAttribute(importNode, "file");
				String ref = getAttribute(importNode, "ref");
				Document importDoc = XmlUtil.getDocument(url);
				if (!StringUtil.isEmpty(ref)) {
					String type = getRequiredAttribute(importNode, "type");
					// For type "connection" and ref "db1" this builds
					// /root/connections/connection[@id='db1']/@id.
					String path = "/root/" + type + "s/" + type + "[@id='"
							+ ref + "']/@id";
					Node node = importDoc.selectSingleNode(path);
					if (node == null) {
						throw new InterfaceException("00004",
								"can not find import refrence [" + ref
										+ "] in [" + url + "]");
					}
					// The plural container, for example connections, is created under the
					// interface when it is not already there.
					Element commonsNode = interfaceNode.element(type
							+ "s");
					if (commonsNode == null) {
						commonsNode = interfaceNode.addElement(type + "s");
					}
					// The selected node is the id attribute, so its parent is the entry element,
					// which is detached from the imported document and moved here.
					commonsNode.add(node.getParent().detach());
				}
			}
		}
		List<Element> importNodes = doc.selectNodes("//import");
		int importNodeSize = importNodes.size();		
		return doc;
	}

	/**
	 * The interface id may carry a sub-path. Only the last segment is compared with the id
	 * attribute, so "bank/pay" loads cfg/main/bank/pay.xml and looks for interface id="pay".
	 * getInterfaceParentNode loads the environment and commons before any transaction is parsed.
	 * An id that matches no interface element throws 00002.
	 */
	public IInterfaceDef getInterfaceDef(String interfaceid) {
		Element rootNode = this.getInterfaceParentNode(interfaceid);
		List<Element> interfaces = rootNode.elements("interface");
		int index = interfaceid.lastIndexOf("/");
		String id = interfaceid;
		if (index != -1) {
			id = interfaceid.substring(index + 1);
		}
		for (Element interfaceNode : interfaces) {
			if (getAttribute(interfaceNode, "id").equals(id)) {
				IInterfaceDef interfaceDef = this.getInterfaceDef(interfaceNode);
				// Shared tables are attached only after the transactions are built, because
				// getInterfaceDef(Element) parses the header and transactions alone.
				this.initInterfaceDef(interfaceDef, rootNode);
				return interfaceDef;
			}
		}

		throw new InterfaceException("00002", "interface [" + interfaceid
				+ "] not exists");
	}

	/**
	 * Error codes start with the common list from errorCodes.xml, with refs narrowed to this
	 * interface, and then take the interface's own errorCodes. Code tables are a per-interface
	 * copy of the commons tables with the file's own tables put on top, so a table id defined in
	 * both resolves to the interface's version. Functions and modules are added to the shared
	 * maps, and the interface receives those same map instances.
	 */
	private void initInterfaceDef(IInterfaceDef interfaceDef, Element rootNode) {
		Element errorCodesNode = rootNode.element("errorCodes");
		ErrorCodes errorCodes = new ErrorCodes();
		errorCodes.addSysCodes(this.getCommonSysCodes(interfaceDef.getId()));
		if (errorCodesNode != null) {
			errorCodes.addSysCodes(this.getSysCodes(errorCodesNode));
		}
		interfaceDef.setErrorCodes(errorCodes);

		List<Element> codeTablesNodes = rootNode.elements("codetables");
		// Copying keeps this interface's tables out of the shared codetableMap, so they do not
		// leak into other interfaces.
		Map<String, Map<String, String>> codetableMap = new HashMap<String, Map<String, String>>(this.codetableMap);
		codetableMap.putAll(this.getCodeTables(codeTablesNodes));
		interfaceDef.setCodetableMap(codetableMap);
		interfaceDef.setDynamicCodetableMap(dynamicCodetableMap);

		List<Element> functionsNodes = rootNode.elements("functions");
		FunctionParser functionParser = new FunctionParser(this);
		// functionMap is the shared field, so this interface's functions are also added for every
		// interface loaded later, and the definition holds the same map instance.
		functionMap.putAll(functionParser.getFunctionMap(functionsNodes));
		interfaceDef.setFunctionMap(functionMap);

		funcMap.putAll(functionParser.getFuncMap(functionsNodes));
		interfaceDef.setFuncMap(funcMap);

		List<Element> modulesNodes = rootNode.elements("modules");
		moduleMap.putAll(this.getModules(modulesNodes));
		interfaceDef.setModuleMap(moduleMap);

		// 加载counter配置文件
		interfaceDef.setCountermap(counterMap);

		// 接口文件自带的connections/filters记入接口定义(BeBean2Xml写回时用)
		if (rootNode.element("connections") != null) {
			// initMainCommonsDef has already rewritten any encrypted property in this same tree to
			// its x-prefixed name, so this second pass takes the already-encrypted branch. The
			// flag passed here is not checked afterwards, and write-back for this file is handled
			// in initMainCommonsDef.
			for (IConnectionDef c : this.getConnectionsDef(rootNode.element("connections"), new WriteXMLFlag()).getConnections())
				interfaceDef.addConnection(c);
		}
		if (rootNode.element("filters") != null) {
			for (IFilterDef f : this.getFiltersDef(rootNode.element("filters")).getFilters())
				interfaceDef.addFilters(f);
		}
	}
	
	/**
	 * Used when a root element is already in hand, as in xml2InterfaceDef. It merges the root's
	 * public environment and then reloads commons together with the root's own connections and
	 * filters.
	 */
	public void prepareforInterface(Element rootNode) {
		Element publicNode = rootNode.element("public");
		if (publicNode != null) {
			// The public block is read before commons is loaded, so that connection attributes in
			// commons can use this root's #{name} values.
			this.initMap.putAll(this.initEnvironment(publicNode));
		}		
		this.initMainCommonsDef(rootNode);
	}
	
	
	/**
	 * Loads the interface file, merges its public environment into initMap, and then reloads
	 * commons merged with the file's connections and filters. loadCommonsFile merges the commons
	 * environment after this file's, so a name defined in both ends up holding the commons value.
	 * A missing file throws 00001.
	 */
	private Element getInterfaceParentNode(String interfaceId) {
		URL url = XmlUtil.getUrl(getInterfaceRelativePath(interfaceId));
		Element rootNode = null;
		if (url != null) {
			Document doc = XmlUtil.getDocument(url);
			rootNode = doc.getRootElement();
			this.initMap.putAll(this.initEnvironment(doc));
			this.initMainCommonsDef(rootNode);
			return rootNode;
		} else {
			throw new InterfaceException("00001", "[" + interfaceId
					+ "] not exists.");
		}
	}
	

	/*
	 * returns only the InterfaceDef, no TransactionDefs
	 */
	public IInterfaceDef getOnlyInterfaceDef(String interfaceid) {
		Element rootNode = this.getInterfaceParentNode(interfaceid);
		List<Element> interfaceNodes = rootNode.elements("interface");

		for (Element interfaceNode : interfaceNodes) {
			if ((interfaceNode.attributeValue("id")).equals(interfaceid.substring(interfaceid.lastIndexOf("/") + 1))) {
				this.loadCommonsFile(COMMON_PATH);
				return getOnlyInterfaceDef(interfaceNode);
			}
		}
		throw new InterfaceException("00002", "interface [" + interfaceid
				+ "] not exists");
	}
	

	@Override
	public List<ITaskDef> getTaskDefs(String filename) {
		Document doc = XmlUtil.getDocument("cfg/etc", filename);
		List<ITaskDef> taskDefs = getTaskDefs(doc);
		if(Serializable2FileUtil.hotDeploy) {
			Serializable2FileUtil.writeObject(taskDefs, "tasks");
		}
		return taskDefs;
	}
	


	 /**
	  * Returns an empty list when the root has no tasks element. continueExcute defaults to "true"
	  * and date defaults to "0" when those attributes are missing. Each property child is stored
	  * on the task under its name attribute.
	  */
	 public List<ITaskDef> getTaskDefs(Document doc) {
		 List<ITaskDef> list = new ArrayList<ITaskDef>();
		 Element rootNode = doc.getRootElement();
		 Element tasksNode = rootNode.element("tasks");
		 if(tasksNode == null) {
			 return list;
		 }
		 String state = getAttribute(tasksNode,"state");
		 List<Element>  taskNodes = tasksNode.elements("task");
		 for(Element  taskNode : taskNodes) {
			 ITaskDef taskDef = new TaskDef();
			 taskDef.setId(getAttribute(taskNode, "id"));
			 taskDef.setDescription(getAttribute(taskNode, "description"));
			 String taskState = getAttribute(taskNode, "state");
			 String otherprocess= getAttribute(taskNode, "otherprocess");
			 String depencency = getAttribute(taskNode, "depencency");
			 String date = getAttribute(taskNode, "date");
			 String continueExcute = getAttribute(taskNode,"continueExcute");
			 taskDef.setContinueExcute(StringUtil.isEmpty(continueExcute)?"true":continueExcute);
			 taskDef.setDate(StringUtil.isEmpty(date)?"0":date);
			 taskDef.setDepencency(depencency);
			 taskDef.setOtherprocess(otherprocess);
			 // A missing state reads as "", so a task is off only when either level says "off".
			 // For example tasks state="on" with task state="off" gives off, and both missing
			 // gives on.
			 if(state.equals("off") || taskState.equals("off")) {
				 taskDef.setState("off");
			 } else {
				 taskDef.setState("on");
			 }
			 List<Element> propNodes = taskNode.elements("property");
			 for(Element propNode : propNodes) {
					IPropertyDef propertyDef = this.getPropertyDef(propNode);
					taskDef.addProperty(propertyDef.getName(), propertyDef);
				}
			 list.add(taskDef);
		 }
		 return list;
	 }
	
	
	@Override
	public ITransactionDef getTransactionDef(String interfaceid, String transid) {
		
		IInterfaceDef interfaceDef = this.getInterfaceDef(interfaceid);
		
		return this.getTransactionDef(interfaceDef, transid);
	}
	
	@Override
	public ITransactionDef getTransactionDef(IInterfaceDef interfaceDef,
			String transid) {
		List<ITransactionDef> transactionDefs = interfaceDef
				.getTransactionDefs();
		for (ITransactionDef transactionDef : transactionDefs) {
			if (transactionDef.getId().equals(transid)) {
				return transactionDef;
			}
		}
		throw new InterfaceException("00003", "can not find transaction "
				+ transid + " in interface " + interfaceDef.getId());
	}
	

	
	/**
	 * Reloading commons resets mainCommonsDef, and then the root's connections and filters are
	 * merged through combineList. An entry with the same id replaces the commons entry at its
	 * position, and a new id is appended. Only the first connections element and the first filters
	 * element are read.
	 */
	private void initMainCommonsDef(Element rootNode) {
		this.loadCommonsFile(COMMON_PATH);
		WriteXMLFlag wxf = new WriteXMLFlag();
		if (rootNode.elements("connections").size() > 0) {
			Element connectionsNode = rootNode.element("connections");
			ConnectionsDef connectionsDef = getConnectionsDef(
					connectionsNode, wxf);
			List<IConnectionDef> connectionList = (List<IConnectionDef>) this
					.combineList(this.mainCommonsDef.getConnectionsDef()
							.getConnections(), connectionsDef.getConnections());
			this.mainCommonsDef.getConnectionsDef().setConnections(
					connectionList);
		}
		if (rootNode.elements("filters").size() > 0) {
			Element filtersNode = rootNode.element("filters");
			FiltersDef filtersDef = this.getFiltersDef(filtersNode);
			List<IFilterDef> filterList = (List<IFilterDef>) this
					.combineList(this.mainCommonsDef.getFiltersDef()
							.getFilters(), filtersDef.getFilters());
			this.mainCommonsDef.getFiltersDef().setFilters(filterList);
		}
		Element interf = rootNode.element("interface");
		// overwrite is set when getCommonsConnectionDef encrypted a property in this tree, so the
		// interface file named by the interface id is rewritten with the encrypted value. This
		// happens only when the root contains an interface element.
		if (interf != null && wxf.overwrite) {
			wxf.writeXML(XmlUtil.getUrl(getInterfaceRelativePath(getAttribute(interf, "id"))), rootNode);
		}
	}
	
	/**
	 * When the commons file does not exist nothing changes, and mainCommonsDef keeps whatever it
	 * held before. Otherwise the commons environment is merged first, so #{name} in commons
	 * attributes can resolve, and then the connections and filters, functions, code tables,
	 * modules and counters are loaded. Each of these goes into the shared maps, where an existing
	 * key takes the new value.
	 */
	private void loadCommonsFile(String path) {
		URL commonURL = XmlUtil.getUrl(path);
		if (commonURL != null) {
			Document doc = XmlUtil.getDocument(commonURL);
			this.initMap.putAll(this.initEnvironment(doc));
			WriteXMLFlag wxf = new WriteXMLFlag();
			// A fresh CommonsDef replaces the previous one, which drops connections or filters
			// merged in from an earlier interface file. initMainCommonsDef therefore merges again
			// after each load.
			mainCommonsDef = getCommonsDef(doc, wxf);
			Element rootNode = doc.getRootElement();

			List<Element> functionsNodes = rootNode.elements("functions");
			FunctionParser functionParser = new FunctionParser(this);
			functionMap.putAll(functionParser.getFunctionMap(functionsNodes));
			funcMap.putAll(functionParser.getFuncMap(functionsNodes));

			List<Element> codetablesNodes = rootNode.elements("codetables");
			codetableMap.putAll(this.getCodeTables(codetablesNodes));

			List<Element> modulesNodes = rootNode.elements("modules");
			this.moduleMap.putAll(this.getModules(modulesNodes));
			
		
			
			List<Element> counters = rootNode.elements("counters");
			counterMap.putAll(this.getCounters(counters));
			// When a password or another encrypted property was rewritten in the commons tree, the
			// commons file is saved so the plain value does not stay on disk.
			if (wxf.overwrite) {
				wxf.writeXML(commonURL, doc);
			}
		}

	}

	/**
	 * Only id and basePackage go through getAttribute, so only those two get #{name} substitution
	 * and trimming; the other attributes are read raw. The id is required (00005). Defaults are
	 * defaultScope "transition", version "1.0", logLevel "debug" and type "server".
	 */
	private IInterfaceDef getOnlyInterfaceDef(Element interfaceNode) {
		IInterfaceDef interfaceDef = new InterfaceDef();
		String id = getRequiredAttribute(interfaceNode, "id");
		interfaceDef.setId(id);
		interfaceDef.setBasePackage(getAttribute(interfaceNode,"basePackage"));
		interfaceDef.setDescription(interfaceNode.attributeValue("description"));

		String version = interfaceNode.attributeValue("version");
		String defaultScope = interfaceNode.attributeValue("defaultScope");
		String logLevel = interfaceNode.attributeValue("logLevel");
		
		
		String st = interfaceNode.attributeValue("singleton");
		boolean singleton = false;
		if(!StringUtil.isEmpty(st)) {
			// Boolean.valueOf is true only for "true", ignoring case, so any other non-empty text
			// leaves singleton false.
			if(Boolean.valueOf(st)) {
				singleton = true;
			}
		}
		
		

		if (StringUtil.isEmpty(defaultScope))
			defaultScope = "transition";
		if (StringUtil.isEmpty(version))
			version = "1.0";
		if (StringUtil.isEmpty(logLevel))
			logLevel = "debug";

		interfaceDef.setSingleton(singleton);
		interfaceDef.setVersion(version);
		interfaceDef.setDefaultScope(defaultScope);
		interfaceDef.setLogLevel(logLevel);
		interfaceDef.setEncoding(interfaceNode.attributeValue("encoding"));
		interfaceDef.setLanguage(interfaceNode.attributeValue("language"));
		
		String type = interfaceNode.attributeValue("type");
		if(StringUtil.isEmpty(type)) {
			type = "server";
		}
		interfaceDef.setType(type);

		return interfaceDef;
	}

	/**
	 * Builds the header and every transaction. Shared tables such as error codes, functions and
	 * modules are attached separately by initInterfaceDef.
	 */
	public IInterfaceDef getInterfaceDef(Element interfaceNode) {
		IInterfaceDef interfaceDef = getOnlyInterfaceDef(interfaceNode);

		// get all transactionDefs
		interfaceDef.setTransactionDefs(getAllTransactions(interfaceDef,
				interfaceNode));

		return interfaceDef;
	}




	
	/**
	 * Transactions are returned in document order, and each one is parsed fully, including import
	 * expansion, before the next.
	 */
	private List<ITransactionDef> getAllTransactions(IInterfaceDef interfaceDef, Element interfaceNode) {
		List<Element> transactions = interfaceNode.elements("transaction");

		List<ITransactionDef> list = new ArrayList<ITransactionDef>();
		for (Element transactionNode : transactions) {
			list.add(getTransactionDef(interfaceDef, transactionNode));
		}

		return list;
	}

	/**
	 * Imports are expanded first, so imported process or step nodes are counted as children of the
	 * transaction. After that only process and step children are allowed; anything else throws
	 * 00025. The process is built before the steps, and both read from the same expanded node.
	 */
	private ITransactionDef getTransactionDef(IInterfaceDef interfaceDef, Element transactionNode) {
		doImport(transactionNode);
		
		checkInvalidNodes(transactionNode,new String[]{"process","step"});
		ITransactionDef transactionDef = new TransactionDef();

		transactionDef.setInterfaceDef(interfaceDef);
		transactionDef.setId(getAttribute(transactionNode, "id"));
		transactionDef.setVersion(getAttribute(transactionNode, "version"));
		transactionDef.setLogLevel(getAttribute(transactionNode, "loglevel"));
		transactionDef.setDescription(getAttribute(transactionNode, "description"));
		transactionDef.setExpression(getAttribute(transactionNode, "expression"));
		transactionDef.setDetail(getAttribute(transactionNode, "detail"));
		String timeout = getAttribute(transactionNode, "timeout");
		if(!StringUtil.isEmpty(timeout)) {
			// Long.valueOf throws NumberFormatException for text that is not a number. A missing
			// timeout leaves the definition's own value untouched.
			transactionDef.setTimeout(Long.valueOf(timeout));
		}
		


		String st = transactionNode.attributeValue("singleton");
		boolean singleton = false;
		if(!StringUtil.isEmpty(st)) {
			// Like reload below, this is set only for the text "true", ignoring case.
			if(Boolean.valueOf(st)) {
				singleton = true;
			}
		}
		String rd = getAttribute(transactionNode, "reload");
		boolean reload = false;
		if(!StringUtil.isEmpty(rd)) {
			if(Boolean.valueOf(rd)) {
				reload = true;
			}
		}

		transactionDef.setReload(reload);
		transactionDef.setSingleton(singleton);

		transactionDef.setProcessDef(this.getProcessDef(transactionNode));

		transactionDef.setSteps(this.getAllSteps(transactionDef, transactionNode));

		return transactionDef;
	}

	/**
	 * Returns null when the transaction has no process element; only the first process is read.
	 * The exception child's id becomes the exception task name, and the child is removed from the
	 * DOM before the sub-list is read.
	 */
	private IProcessDef getProcessDef(Element transactionNode) {
		Element processNode = transactionNode.element("process");
		if (processNode == null) {
			return null;
		}
		
		IProcessDef processDef = new ProcessDef();

		processDef.setId(getAttribute(processNode, "id"));

		Element exceptionNode = processNode.element("exception");
		if (exceptionNode != null) {
			processDef.setExceptionTaskName(getAttribute(exceptionNode, "id"));
			processNode.remove(exceptionNode);
		}
		
		processDef.setSubList(getProcessSubList(processNode));
		
		return processDef;
	}
	
	
	/**
	 * step entries become name and next-step pairs. An if element also consumes the elseif and
	 * else siblings that follow it, and foreach wraps a recursively parsed sub-list. Other element
	 * names are skipped without an error. For example, with children [if c1, elseif c2, else, step
	 * s], the inner loop takes elseif at index 1 and else at index 2, reaches the step at index 3,
	 * steps back to 2 and breaks, and the outer loop then moves to 3 and parses the step.
	 */
	private List<IAbsDef> getProcessSubList(Element processNode) {
		List<IAbsDef> list = new ArrayList<IAbsDef>();
		List<Element> subNodes = processNode.elements();
		for(int i = 0;i<subNodes.size();i++) {
			Element subNode = subNodes.get(i);
			String nodeName = subNode.getName();
			if(nodeName.equals("step")){
				// TaskDef is an inner class of ProcessDef, so a throwaway ProcessDef instance is
				// created just to construct it.
				ProcessDef.TaskDef taskDef = (new ProcessDef()).new TaskDef();
				taskDef.setName(getAttribute(subNode, "id"));
				taskDef.setValue(getAttribute(subNode, "nextstep"));
				list.add(taskDef);
			} else if(nodeName.equals("if")) {
				IfDef ifDef = new IfDef();
				String condition = getAttribute(subNode, "condition");
				ifDef.addConditionMap(condition,getProcessSubList(subNode));
				
				while(++i<subNodes.size()){
					Element conditionNode = subNodes.get(i);
					condition = getAttribute(conditionNode, "condition");
					if(conditionNode.getName().equals("elseif")) {
						// An elseif whose condition text is already in the map, including the if's
						// own condition, is dropped, so the first branch with that text wins.
						if(!ifDef.getConditionMap().containsKey(condition))
							ifDef.addConditionMap(condition,getProcessSubList(conditionNode));
						continue;
					} else if(conditionNode.getName().equals("else")) {
						ifDef.setElseCondition(getProcessSubList(conditionNode));
						continue;
					} else {
						// Stepping back one lets the outer for loop's increment land on this
						// sibling, so it is parsed as a node of its own.
						i--;
						break;
					}
				}
				list.add(ifDef);
			} else if(nodeName.equals("foreach")) {
				// A process-level foreach uses the connection-style parser, in which tag and end
				// are optional.
				IForeachDef foreachDef = getConnectionForeachDef(subNode);
				foreachDef.setSubList(getProcessSubList(subNode));
				list.add(foreachDef);
			}
		}
		return list;
	}
	
	

	/**
	 * Only step children are collected here; the process element was handled by getProcessDef.
	 */
	private List<IStepDef> getAllSteps(ITransactionDef transactionDef, Element transactionNode) {
		List<IStepDef> list = new ArrayList<IStepDef>();
		List<Element> steps = transactionNode.elements();
		for(Element stepNode : steps) {
			if(stepNode.getName().equals("step")) {
				list.add(getStepDef(transactionDef,stepNode));
			}
		}
		return list;
	}



	/**
	 * The step is passed as the parent of its execute list, so nested loop checks can walk up from
	 * each child to the step.
	 */
	private IStepDef getStepDef(ITransactionDef transactionDef, Element stepNode) {
		IStepDef stepDef = new StepDef();
		stepDef.setId(getAttribute(stepNode,"id"));
		stepDef.setLevel(getAttribute(stepNode,"level"));
		stepDef.setTransaction(transactionDef);
		stepDef.setExecuteList(getExecuteList(stepDef,stepNode));
		return stepDef;
	}

	/**
	 * Turns each child of a step, loop or if branch into a definition, with parentDef set as the
	 * owner of every entry. break and continue are accepted only when nodeInLoop finds a foreach
	 * or while at or above parentDef; otherwise they throw 00023 or 00024. An unknown element logs
	 * the whole parent XML and throws 00004.
	 */
	private List<IAbsDef> getExecuteList(IAbsDef parentDef,Element stepNode) {
		List<IAbsDef> executeList = new ArrayList<IAbsDef>();
		List<Element> list = stepNode.elements();
		for (int i=0;i<list.size();i++) {
			Element node = list.get(i);
			//only for step
			if(node.getName().equals("foreach")) {
				executeList.add(getStepForeachDef(parentDef,node));
			}else if(node.getName().equals("while")){
				executeList.add(this.getStepWhileDef(parentDef,node));
			}else if(node.getName().equals("break")){
				// The check runs against parentDef, the list's owner, so a break directly inside a
				// foreach or while body passes, and so does one nested inside an if within such a
				// loop, provided subNodeOf reports the ancestry.
				if(!nodeInLoop(parentDef))
					throw new InterfaceException("00023","unexpected [break] node under [" + node.getName() + "].");
				BreakDef breakDef = new BreakDef();
				breakDef.setParentDef(parentDef);
				executeList.add(breakDef);
			}else if(node.getName().equals("continue")){
				if(!nodeInLoop(parentDef))
					throw new InterfaceException("00024","unexpected [continue] node under [" + node.getName() + "].");
				ContinueDef continueDef = new ContinueDef();
				continueDef.setParentDef(parentDef);
				executeList.add(continueDef);
			} else if(node.getName().equals("log")) {
				executeList.add(getLogDef(parentDef, node));
			} else if(node.getName().equals("if")){
				IfDef ifDef = new IfDef();
				ifDef.setParentDef(parentDef);
				String condition = getAttribute(node, "condition");
				// The IfDef is the parent of its branch lists, so loop checks on nodes inside a
				// branch walk up through it.
				ifDef.addConditionMap(condition,getExecuteList(ifDef,node));
				// The step's children are read fresh on every pass; they have the same contents as
				// list.
				while(++i<stepNode.elements().size()){
					Element conditionNode = (Element) stepNode.elements().get(i);
					condition = getAttribute(conditionNode, "condition");
					if(conditionNode.getName().equals("elseif")) {
						if(!ifDef.getConditionMap().containsKey(condition))
							ifDef.addConditionMap(condition,getExecuteList(ifDef,conditionNode));
						continue;
					} else if(conditionNode.getName().equals("else")) {
						if(!ifDef.getConditionMap().containsKey(condition))
							ifDef.setElseCondition(getExecuteList(ifDef,conditionNode));
						continue;
					} else {
						i--;
						break;
					}
				}
				executeList.add(ifDef);
			}else if(node.getName().equals("connection")){
				executeList.add(getConnectionDef(parentDef, node));
			}
			else if(node.getName().equals("filter")){
				// When subfilter children are present, each one names its own commons filter, and
				// the filter element's own ref is not used.
				List<Element> subFilterNodes = node.elements("subfilter");
				if(subFilterNodes.size()>0){
					for(Element subfilterNode : subFilterNodes){
						String ref = getRequiredAttribute(subfilterNode,"ref");
						//get filter under commons.xml,class define
						IFilterDef commonsFilterDef =  getCommonsFilterDef(mainCommonsDef, ref);
						String executeClasses = commonsFilterDef.getExecuteClass();
						// The commons class attribute may hold a comma-separated list. One
						// separate FilterDef is parsed from the same node for each class. For
						// example class="a.X,b.Y" yields two filters with identical configuration,
						// run with a.X and b.Y.
						String[] clas = executeClasses.split(",");
						for(String clz : clas){
							// The definition is built from the subfilter element, so getFilterDef
							// requires ref and type on the subfilter itself.
							IFilterDef filterDef = getFilterDef(parentDef,subfilterNode);
							filterDef.setExecuteClass(clz);
							executeList.add(filterDef);
						}
					}
				}else{
					String ref = getRequiredAttribute(node,"ref");
					IFilterDef commonsFilterDef =  getCommonsFilterDef(mainCommonsDef, ref);
					String executeClasses = commonsFilterDef.getExecuteClass();
					String[] clas = executeClasses.split(",");
					for(String clz : clas){
						IFilterDef filterDef = getFilterDef(parentDef,node);
						filterDef.setExecuteClass(clz);
						executeList.add(filterDef);
					}
				}
			}			
			else {
				logger.info(stepNode.asXML());
				throw new InterfaceException("00004","not expected node [" + node.getName() +"] under step node [" + stepNode.attributeValue("id") + "]");
			}
		}
		return executeList;
	}

	/**
	 * The while definition becomes the parent of its body, which makes break and continue valid
	 * anywhere inside it.
	 */
	private IWhileDef getStepWhileDef(IAbsDef parentDef, Element node) {
		IWhileDef whileDef = new WhileDef();
		whileDef.setCondition(getAttribute(node, "condition"));
		whileDef.setParentDef(parentDef);
		whileDef.setSubList(getExecuteList(whileDef,node));
		return whileDef;
	}

	
	/**
	 * Unlike the connection-style foreach, end and tag are required here (00005). ignoreException
	 * is true only for "true", ignoring case.
	 */
	public IForeachDef getStepForeachDef(IAbsDef parentDef, Element foreachNode) {
		IForeachDef foreachDef = new ForeachDef();
		foreachDef.setBegin(getAttribute(foreachNode,"begin"));
		foreachDef.setEnd(getRequiredAttribute(foreachNode,"end"));
		foreachDef.setStep(getAttribute(foreachNode,"step"));
		foreachDef.setCondition(getAttribute(foreachNode,"condition"));
		foreachDef.setScope(getAttribute(foreachNode,"scope"));
		foreachDef.setTag(getRequiredAttribute(foreachNode,"tag"));		
		foreachDef.setIgnoreExption(Boolean.valueOf(getAttribute(foreachNode,"ignoreException")));
		foreachDef.setParentDef(parentDef);
		foreachDef.setSubList(getExecuteList(foreachDef,foreachNode));
		return foreachDef;
	}

	/**
	 * The ref attribute is required and must name a connection in the current commons definition
	 * (00009 or 00010 otherwise). The commons entry is combined in first, and the node's own
	 * attributes are then set on top of it.
	 */
	private IConnectionDef getConnectionDef(IAbsDef parentDef, Element connectionNode) {
		String ref = this.getRequiredAttribute(connectionNode, "ref");
		//get interfaceConnectionDef from commmon.xml, return commonsDef objects.
		IConnectionDef connectionDef = new ConnectionDef();
		connectionDef.combine(getCommonsConnectionDef(mainCommonsDef, ref));

		//get connectionDef from node;
		connectionDef.setRef(ref);
		connectionDef.setVia(getAttribute(connectionNode, "via"));
		connectionDef.setType(getAttribute(connectionNode, "type"));
		connectionDef.setEncoding(getAttribute(connectionNode, "encoding"));
		connectionDef.setTimes(getAttribute(connectionNode, "times"));
		connectionDef.setErrorDescription(getAttribute(connectionNode, "errdsp"));
		connectionDef.setJoinedid(getAttribute(connectionNode, "joinedid"));
		connectionDef.setParentDef(parentDef);
		
		connectionDef.setSubList(getConnectionSubList(connectionDef,connectionNode));
	
		
		return connectionDef;
	}

	/**
	 * property children go into the connection's property map; foreach, switch and log are
	 * appended to the connection's own sub-list in place. Any other element throws 00022.
	 */
	private List<Object> getConnectionSubList(IConnectionDef connectionDef,
			Element connectionNode) {
		List<Element> list = connectionNode.elements();
		
		List<Object> subList = connectionDef.getSubList();
		
		for(Element node : list) {
			String nodeName = node.getName();
			if(nodeName.equals("property")) {
				connectionDef.addProperty(getAttribute(node, "name"), getPropertyDef(node));
			} else if(nodeName.equals("foreach")) {
				subList.add(getConnectionForeachDef(node));
			} else if(nodeName.equals("switch")) {
				// getSwitchDef receives the connection element and returns the first switch child
				// it finds there.
				subList.add(getSwitchDef(connectionNode));
			} else if(nodeName.equals("log")) {
				subList.add(getLogDef(connectionDef,node));
			} else {
				throw new InterfaceException("00022",
						"config error,unexpected node [" + nodeName
						+ "] under node [connection]");
			}
		}
		return subList;
	}

	/**
	 * name is required. When value is empty and ref is set, the value comes from parseRefFileVal.
	 * The flag is "0" only when a ref is given and the value is still empty after that resolution;
	 * otherwise it is "1". For example value="" with ref="PROP:conf/a.properties|k", where k=abc,
	 * gives the value abc and the flag "1".
	 */
	private IPropertyDef getPropertyDef(Element propertyNode) {
		IPropertyDef propertyDef = new PropertyDef();
		
		String name = getRequiredAttribute(propertyNode, "name");		
		propertyDef.setName(name);
		
		String value = getAttribute(propertyNode, "value");
		String ref = getAttribute(propertyNode, "ref");		
		value = (StringUtil.isEmpty(value)&&!StringUtil.isEmpty(ref))?parseRefFileVal(ref):value;
		propertyDef.setFlg((StringUtil.isEmpty(value)&&!StringUtil.isEmpty(ref))?"0":"1");
		
		propertyDef.setValue(value);
		propertyDef.setArguments(getArguments(propertyNode));
		
		return propertyDef;
	}

	/**
	 * Every attribute is optional here, and only property children are read; the process caller
	 * fills the sub-list afterwards. Properties are keyed by their name attribute.
	 */
	private IForeachDef getConnectionForeachDef(Element node) {
		IForeachDef foreachDef = new ForeachDef();
		foreachDef.setTag(getAttribute(node, "tag"));
		foreachDef.setBegin(getAttribute(node, "begin"));
		foreachDef.setEnd(getAttribute(node, "end"));
		foreachDef.setScope(getAttribute(node, "scope"));
		foreachDef.setStep(getAttribute(node, "step"));
		foreachDef.setCondition(getAttribute(node, "condition"));
		List<Element> propertyNodes = node.elements("property");
		for(Element propertyNode : propertyNodes) {
			foreachDef.addPropertyDef(getAttribute(propertyNode,"name"), getPropertyDef(propertyNode));
		}
		
		return foreachDef;
	}

	/**
	 * ref and type are required, and ref must name a commons filter, which is combined in first.
	 * level defaults to "debug" when missing or empty. The body is parsed with filter rules, with
	 * this filter as the parent.
	 */
	private IFilterDef getFilterDef(IAbsDef parentDef, Element filterNode) {
		String ref = getRequiredAttribute(filterNode,"ref");
		
		//get interfaceFilterDef from commmon.xml, return commonsDef objects.
		IFilterDef filterDef = new FilterDef();
		filterDef.combine(getCommonsFilterDef(mainCommonsDef, ref));
				
		//get filterDef from node; rewrite with commons's configurations
		filterDef.setRef(ref);
		String type = getRequiredAttribute(filterNode, "type");
		filterDef.setType(type);
		String encoding = getAttribute(filterNode, "encoding");
		String level = getAttribute(filterNode, "level");
		if(level==null || level.isEmpty()){
			level = "debug";
		}
		filterDef.setLevel(level);
		
		filterDef.setEncoding(encoding);
		filterDef.setTimes(getAttribute(filterNode, "times"));
		filterDef.setScope(getAttribute(filterNode, "scope"));
		filterDef.setTag(getAttribute(filterNode, "tag"));
		filterDef.setVia(getAttribute(filterNode, "via"));
		filterDef.setErrorDescription(getAttribute(filterNode,"errdsp"));
		filterDef.setParentDef(parentDef);
		filterDef.setSubList(this.getFilterSubList(filterDef,filterNode));

		return filterDef;
	}

	/**
	 * True when the owner is itself a foreach or while, or when subNodeOf reports it as nested
	 * under ForeachDef or WhileDef.
	 */
	private boolean nodeInLoop(IAbsDef parentDef) {
		if(parentDef instanceof IForeachDef || parentDef instanceof IWhileDef
				|| parentDef.subNodeOf(ForeachDef.class) || parentDef.subNodeOf(WhileDef.class)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Applies the filter-body grammar, which adds field, call, convertor, validator and return to
	 * the step grammar. break and continue need an enclosing loop, as in getExecuteList. An
	 * unknown element throws 00007. Protected, so a subclass can change the grammar.
	 */
	protected List<IAbsDef> getFilterSubList(IAbsDef parentDef, Element filterNode) {
		List<Element> subList = filterNode.elements();
		List<IAbsDef> list = new ArrayList<IAbsDef>();
		for (int i = 0;i<subList.size();i++) {
			Element subNode = subList.get(i);
			//only for filter
			if(subNode.getName().equals("foreach")) {
				list.add(getFilterForeachDef(parentDef,subNode));
			} else if(subNode.getName().equals("break")){
				if(!nodeInLoop(parentDef))
					throw new InterfaceException("00023","unexpected [break] node under [" + filterNode.getName() + "].");
				BreakDef breakDef = new BreakDef();
				breakDef.setParentDef(parentDef);
				list.add(breakDef);
			} else if(subNode.getName().equals("continue")){
				if(!nodeInLoop(parentDef))
					throw new InterfaceException("00024","unexpected [continue] node under [" + filterNode.getName() + "].");
				ContinueDef continueDef = new ContinueDef();
				continueDef.setParentDef(parentDef);
				list.add(continueDef);
			}
			else if(subNode.getName().equals("return")){
				list.add(this.getReturnDef(parentDef,subNode));
			} else if(subNode.getName().equals("while")){
				list.add(this.getFilterWhileDef(parentDef,subNode));
			} else if(subNode.getName().equals("field")){
				list.add(this.getFieldDef(parentDef,subNode));
			}
			else if(subNode.getName().equals("call")){
				list.add(this.getCallDef(parentDef,subNode));
			}
			
			else if(subNode.getName().equals("convertor")){
				list.add(this.getConvertorDef(parentDef,subNode));
			}
			else if(subNode.getName().equals("validator")){
				list.add(this.getValidatorDef(parentDef,subNode));
			}
			
			else if(subNode.getName().equals("log")){
				list.add(this.getLogDef(parentDef,subNode));
			}
			else if(subNode.getName().equals("if")){
				IfDef ifDef = new IfDef();
				ifDef.setParentDef(parentDef);
				String condition = getAttribute(subNode, "condition");
				// The IfDef becomes the parent of each branch, so fields and loop checks inside a
				// branch resolve their ancestry through it.
				ifDef.addConditionMap(condition,getFilterSubList(ifDef,subNode));
				while(++i<subList.size()){
					// The filter's children are read fresh on each pass; they have the same
					// contents as subList.
					Element conditionNode = (Element) filterNode.elements().get(i);
					condition = getAttribute(conditionNode, "condition");				
					if(conditionNode.getName().equals("elseif")) {
						if(!ifDef.getConditionMap().containsKey(condition))
							ifDef.addConditionMap(condition,getFilterSubList(ifDef,conditionNode));
						continue;
					} else if(conditionNode.getName().equals("else")) {
						ifDef.setElseCondition(getFilterSubList(ifDef,conditionNode));
						continue;
					} else {
						i--;
						break;
					}
				}
				list.add(ifDef);
			}
			else {
				throw new InterfaceException("00007","config error,not expected node ["
						+ subNode.getName() + "]");
			}
			// label the last def with its node name
			list.get(list.size() - 1).setLabel(subNode.getName());
		}

		return list;
	}
	
	/**
	 * Reads the id of the interface element under the document root, so the node must still be
	 * attached to its document, and the id is required.
	 */
	private String getInterfaceId(Element node) {
		Element root = node.getDocument().getRootElement();
		Element interfaceNode = root.element("interface");
		return this.getRequiredAttribute(interfaceNode,"id");
	}

	/**
	 * interfaceName and transactionName are required. The call's unique XPath, which carries
	 * sibling indexes, is kept on the definition and passed to load2DefFactory together with the
	 * enclosing document's interface id.
	 */
	private IAbsDef getCallDef(IAbsDef parentDef, Element callNode) {
		CallDef callDef = new CallDef();
		callDef.setTag(getAttribute(callNode, "tag"));
		callDef.setScope(getAttribute(callNode, "scope"));
		callDef.setInterfaceName(getRequiredAttribute(callNode,"interfaceName"));
		callDef.setTransactionName(getRequiredAttribute(callNode,"transactionName"));
		callDef.setType(getAttribute(callNode,"type"));
		callDef.setMode(getAttribute(callNode,"mode"));	
		callDef.setPre(getAttribute(callNode, "pre"));
		callDef.setMerge(getAttribute(callNode, "merge"));
		callDef.setArguments(getArguments(callNode));
		callDef.setParentDef(parentDef);
		
		String xpath = callNode.getUniquePath();
		callDef.setXpath(xpath);
		callDef.load2DefFactory(xpath,this.getInterfaceId(callNode));
		return callDef;
	}

	/**
	 * value is stored as written, after any #{name} substitution.
	 */
	private IReturnDef getReturnDef(IAbsDef parentDef, Element defNode) {
		IReturnDef returnDef = new ReturnDef();
		returnDef.setValue(getAttribute(defNode, "value"));
		returnDef.setParentDef(parentDef);
		return returnDef;
	}

	/**
	 * value goes through parseRefFileVal, so an XML: or PROP: reference is read when the
	 * configuration is parsed. Convertors and validators keep their document order in one list,
	 * which is null when there are none.
	 */
	private IFieldDef getFieldDef(IAbsDef parentDef, Element fieldNode) {
		IFieldDef fieldDef = new FieldDef();
		fieldDef.setSplit(getAttribute(fieldNode, "split"));
		fieldDef.setRef(getAttribute(fieldNode, "ref"));
		fieldDef.setId(getAttribute(fieldNode, "id"));
		fieldDef.setTag(getAttribute(fieldNode, "tag"));
		fieldDef.setEtag(getAttribute(fieldNode, "etag"));
		fieldDef.setType(getAttribute(fieldNode, "type"));
		fieldDef.setFill(getAttribute(fieldNode, "fill"));
		fieldDef.setDirect(getAttribute(fieldNode, "direct"));
		fieldDef.setValue(this.parseRefFileVal(getAttribute(fieldNode, "value")));
		// Boolean.valueOf gives true only for "true", ignoring case; any other text means not
		// required.
		fieldDef.setRequired(Boolean.valueOf(getAttribute(fieldNode, "required")));
		
		fieldDef.setSize(getAttribute(fieldNode, "size"));
		fieldDef.setVarSize(getAttribute(fieldNode, "varsize"));
		fieldDef.setScope(getAttribute(fieldNode, "scope"));
		
		fieldDef.setDescription(getAttribute(fieldNode, "description"));
		fieldDef.setCodetable(getAttribute(fieldNode, "codetable"));
		fieldDef.setValidator(getAttribute(fieldNode, "validator"));
		
		fieldDef.setParentDef(parentDef);
		fieldDef.setConvertorsAndValidators(getConvertorAndValidators(fieldDef,fieldNode));
		fieldDef.setArguments(getArguments(fieldNode));
		fieldDef.setSubfields(getSubfields(fieldNode,fieldDef));
		
		// getArguments and getSubfields run before this loop, and each throws 00025 for any child
		// other than argument, subfield, convertor or validator, so those four names are the only
		// children that reach this check.
		List<Element> elements = fieldNode.elements();
		for(Element element : elements){
			String name = element.getName();
			if(name.equals("convertor") ||
					name.equals("validator")||
					name.equals("argument")||
					name.equals("if") || name.equals("elseif") || name.equals("else")||
					name.equals("switch")||name.equals("subfield")){
				
			}else{
				throw new InterfaceException("00004","unexpected node [" + name +"] under field" );
			}
		}
		
		return fieldDef;
	}

	/**
	 * Each subfield child becomes a definition whose parent is the enclosing field or subfield,
	 * and it recurses when the subfield has children of its own. argument, convertor and validator
	 * children are skipped here because other methods parse them. Anything else throws 00025.
	 */
	private List<ISubfieldDef> getSubfields(Element parentNode,IFieldDef fieldDef) {
		List<Element> nodes = parentNode.elements();
		List<ISubfieldDef> subfields = new LinkedList<ISubfieldDef>();
		for(Element node : nodes) {
			if(node.getName().equals("subfield")){
				ISubfieldDef subfieldDer = new SubfieldDef();
				subfieldDer.setId(getAttribute(node, "id"));
				subfieldDer.setType(getAttribute(node, "type"));
				// The value is resolved through parseRefFileVal, the same way as a field value.
				subfieldDer.setValue(this.parseRefFileVal(getAttribute(node, "value")));
				subfieldDer.setEtag(getAttribute(node, "etag"));
				subfieldDer.setKey(getAttribute(node, "key"));
				subfieldDer.setTag(getAttribute(node, "tag"));
				subfieldDer.setSize(getAttribute(node, "size"));
				subfieldDer.setParentDef(fieldDef);
				subfieldDer.setSplit(getAttribute(node,"split"));
				subfieldDer.setSrckey(getAttribute(node, "srckey"));
				subfieldDer.setDirect(getAttribute(node, "direct"));
				subfieldDer.setFill(getAttribute(node, "fill"));
				subfieldDer.setVarSize(getAttribute(node, "varsize"));
				subfields.add(subfieldDer);
				if(node.elements().size()>0){
					subfieldDer.setSubfields(this.getSubfields(node, subfieldDer));
				}
			}else if(node.getName().equals("argument") || node.getName().equals("convertor") || node.getName().equals("validator")){
			}else{
				throw new InterfaceException("00025","unexpected node [" + node.getName() + "] under " + parentNode.getName());
			} 
		}
		return subfields;
	}
	
	


	/**
	 * The while definition owns its body, so break and continue inside it pass the loop check.
	 */
	private IWhileDef getFilterWhileDef(IAbsDef parentDef, Element node) {
		IWhileDef whileDef = new WhileDef();
		whileDef.setCondition(getAttribute(node,"condition"));
		whileDef.setParentDef(parentDef);
		whileDef.setSubList(this.getFilterSubList(whileDef,node));
		return whileDef;
	}

	/**
	 * value and level are stored as given; an empty level is not replaced by a default here.
	 */
	private ILogDef getLogDef(IAbsDef parentDef, Element logNode) {
		ILogDef logDef = new LogDef();
		String value = getAttribute(logNode, "value");
		String level = getAttribute(logNode, "level");
		logDef.setValue(value);
		logDef.setLevel(level);
		logDef.setParentDef(parentDef);
		return logDef;
	}

	/**
	 * The same attribute rules as the step foreach apply, with tag and end required, but the body
	 * is parsed with the filter grammar.
	 */
	private IForeachDef getFilterForeachDef(IAbsDef parentDef, Element foreachNode) {
		IForeachDef foreachDef = new ForeachDef();
		foreachDef.setTag(getRequiredAttribute(foreachNode,"tag"));		
		foreachDef.setBegin(getAttribute(foreachNode,"begin"));
		foreachDef.setEnd(getRequiredAttribute(foreachNode,"end"));
		foreachDef.setScope(getAttribute(foreachNode,"scope"));
		foreachDef.setStep(getAttribute(foreachNode,"step"));
		foreachDef.setCondition(getAttribute(foreachNode,"condition"));
		foreachDef.setIgnoreExption(Boolean.valueOf(getAttribute(foreachNode,"ignoreException")));
		foreachDef.setParentDef(parentDef);
		foreachDef.setSubList(this.getFilterSubList(foreachDef,foreachNode));
		return foreachDef;
	}

	/**
	 * Returning null rather than an empty list when there are no convertors or validators is what
	 * the field definition receives.
	 */
	private List<Object> getConvertorAndValidators(IFieldDef fieldDef, Element fieldNode) {
		List<Element> nodes = fieldNode.elements();
		List<Object> list = new ArrayList<Object>();
		for (Element node : nodes) {
			if (node.getName().equals("convertor")) {
				list.add(getConvertorDef(fieldDef,node));
			} else if (node.getName().equals("validator")) {
				list.add(getValidatorDef(fieldDef,node));
			}
		}
		if(list.size()==0){
			return null;
		}else{
			return list;
		}
	}

    /**
     * Collects argument children in order and skips subfield, convertor and validator because they
     * are parsed elsewhere. Any other child throws 00025, so this also checks what a field,
     * property, call, convertor or validator may contain.
     */
    private List<IArgumentDef> getArguments(Element parentNode){
		List<Element> nodes = parentNode.elements();
		List<IArgumentDef> arguments = new ArrayList<IArgumentDef>();
		for(Element node:nodes){
			if(node.getName().equals("argument")){
				IArgumentDef argumentDef = new ArgumentDef();
				argumentDef.setId(getAttribute(node, "id"));
				argumentDef.setValue(getAttribute(node, "value"));
				argumentDef.setType(getAttribute(node, "type"));
				argumentDef.setDirection(getAttribute(node, "direction"));
				argumentDef.setDescription(getAttribute(node, "description"));
				arguments.add(argumentDef);
			}else if(node.getName().equals("subfield") || node.getName().equals("convertor") || node.getName().equals("validator")){
				
			}
			else{
				throw new InterfaceException("00025","unexpected node [" + node.getName() + "] under " + parentNode.getName());
			}
		}
		return arguments;
	}
	
    /**
     * The convertor's own argument children are attached, and any other child throws 00025 through
     * getArguments.
     */
    private IConvertorDef getConvertorDef(IAbsDef parentDef, Element convertorNode){
    	IConvertorDef convertorDef = new ConvertorDef();
		convertorDef.setTag(getAttribute(convertorNode, "tag"));
		convertorDef.setScope(getAttribute(convertorNode, "scope"));	
		convertorDef.setValue(getAttribute(convertorNode, "value"));
		convertorDef.setErrorCode(getAttribute(convertorNode, "errorcode"));
		convertorDef.setDescription(getAttribute(convertorNode, "description"));

		convertorDef.setParentDef(parentDef);
		convertorDef.setArguments(getArguments(convertorNode));				
		return convertorDef;
    }
    
    

	
    /**
     * Returns null when there is no switch child; only the first switch is read. Cases are keyed
     * by their condition text, and each case takes its first property child as its property
     * definition.
     */
    private ISwitchDef getSwitchDef(Element fieldNode) {
		Element switchNode = fieldNode.element("switch");
		if (switchNode == null) {
			return null;
		}

		ISwitchDef switchDef = new SwitchDef();
		switchDef.setCondition(getAttribute(switchNode, "condition"));
		
		List<Element> caseList = switchNode.elements("case");
		for(Element caseNode : caseList) {
			// CaseDef is an inner class, so a throwaway SwitchDef instance is created just to
			// construct it.
			SwitchDef.CaseDef caseDef = (new SwitchDef()).new CaseDef();
			String condition = getAttribute(caseNode, "condition");
			String value = getAttribute(caseNode, "value");
			String type = getAttribute(caseNode, "type");
			caseDef.setCondition(condition);
			caseDef.setValue(value);
			caseDef.setType(type);
			caseDef.setPropertyDef(getPropertyDef(caseNode.element("property")));
			switchDef.addCaseMap(condition,caseDef);
		}
		return switchDef;
	}
	
    
    @Deprecated
	private IfDef getIfDef(IAbsDef parentDef, Element fieldNode) {
		Element ifNode = fieldNode.element("if");
		if (ifNode == null) {
			return null;
		}

		IfDef ifDef = new IfDef();
		ifDef.setParentDef(parentDef);
		String condition = getAttribute(ifNode, "condition");
		String value = getAttribute(ifNode, "value");
		ifDef.addConditionMap(condition,value);
		
		List<Element> elseifNodes = fieldNode.elements("elseif");
		for(int i=0;i<elseifNodes.size();i++) {
			Element elseifNode = elseifNodes.get(i);
			condition = getAttribute(elseifNode, "condition");
			value = getAttribute(elseifNode, "value");
			if(!ifDef.getConditionMap().containsKey(condition))
				ifDef.addConditionMap(condition,value);
		}
		Element elseNode = fieldNode.element("else");
		if(elseNode!=null) {
			value = getAttribute(elseNode, "value");
			ifDef.addConditionMap(condition,value);
		}		
		
		return ifDef;
	}

	/**
	 * The validator's argument children are attached through getArguments, with the same
	 * allowed-child rule.
	 */
	private IValidatorDef getValidatorDef(IAbsDef parentDef,Element validatorNode) {
		
		IValidatorDef validatorDef = new ValidatorDef();
		validatorDef.setId(getAttribute(validatorNode, "id"));
		validatorDef.setCondition(getAttribute(validatorNode, "condition"));
		validatorDef.setErrorCode(getAttribute(validatorNode, "errorcode"));
		validatorDef.setDescription(getAttribute(validatorNode, "description"));
		validatorDef.setParentDef(parentDef);
		validatorDef.setArguments(getArguments(validatorNode));
		return validatorDef;
	}

	/**
	 * description: set sysCode ref format String
	 */

	public void setSysCodesRef(String interfaceId, List<SysCode> sysCodeList) {
		for (SysCode sysCode : sysCodeList) {
			sysCode.setRef(this.getErrorCodeRef(interfaceId, sysCode.getRef()));
		}
	}

	/**
	 * Returns "" when either input is empty or the interface id does not occur in ref. Otherwise
	 * it takes the text from the match up to the next comma and returns the part after the first
	 * dot. For example ref "ifA.E01,ifB.E02" with interfaceId "ifB" yields "ifB.E02" and then
	 * "E02".
	 */
	public String getErrorCodeRef(String interfaceId, String ref) {
		if (StringUtil.isEmpty(ref) || StringUtil.isEmpty(interfaceId)) {
			return "";
		}
		int startIndex = ref.indexOf(interfaceId);
		if (-1 != startIndex) {

			int endIndex = ref.indexOf(',', startIndex);
			if (endIndex == -1) {
				endIndex = ref.length();
			}
			String interfaceDotCode = ref.substring(startIndex, endIndex);
			String[] tmpSplit = interfaceDotCode.split("\\.");
			return tmpSplit[1];
		} else {
			return "";
		}
	}

	/**
	 * Each codetables element is either inline or, through ref, another file whose root holds the
	 * tables. Tables are merged in order, so a later id replaces an earlier one.
	 */
	private Map<String,Map<String,String>> getCodeTables(List<Element> rootNodes) {		
		Map<String,Map<String,String>> codetableMap = new HashMap<String,Map<String,String>>();
		for(Element rootNode : rootNodes) {
			String ref = getAttribute(rootNode,"ref");
			if(!StringUtil.isEmpty(ref)) {
				codetableMap.putAll(getCodeTables(XmlUtil.getDocument(ref).getRootElement()));
			} else {
				codetableMap.putAll(getCodeTables(rootNode));
			}
		}
		
		return codetableMap;
	}
	
	/**
	 * Only codetable children are allowed (00013). A table with a sql attribute goes into the
	 * shared dynamicCodetableMap instead of the returned map, so for example id="cur" with sql set
	 * is resolved later from its SQL text rather than from code entries.
	 */
	private Map<String,Map<String,String>> getCodeTables(Element rootNode) {
		Map<String,Map<String,String>> codetableMap = new HashMap<String,Map<String,String>>();
		List<Element> codetableNodes = rootNode.elements();
		for(Element codetableNode : codetableNodes ) {
			if (!codetableNode.getName().equals("codetable")) {
				throw new InterfaceException("00013",
						"unexpected node [" + codetableNode.getName()
								+ "] in codetables.xml");
			}
			
			String id = getAttribute(codetableNode,"id");
			String sql = getAttribute(codetableNode,"sql");
			if(StringUtil.isEmpty(sql)) {
				codetableMap.put(id, getCodeTable(codetableNode));
			} else {
				dynamicCodetableMap.put(id, sql);
			}			
		}		
		return codetableMap;
	}

	/**
	 * Only code children are allowed (00014). Each child maps id to value, and a repeated id keeps
	 * the last value.
	 */
	private Map<String, String> getCodeTable(Element codetableNode) {
		Map<String, String> codeMap = new HashMap<String, String>();
		List<Element> codeNodes = codetableNode.elements();
		for (Element codeNode : codeNodes) {
			if (!codeNode.getName().equals("code")) {
				throw new InterfaceException("00014", "unexpected node ["
						+ codeNode.getName() + "] under "
						+ codetableNode.getName());
			}

			String id = getAttribute(codeNode, "id");
			String value = getAttribute(codeNode, "value");
			codeMap.put(id, value);
		}
		return codeMap;
	}
	
	/**
	 * Counters are keyed by tblnam, so a repeated table name keeps the last definition. value
	 * defaults to "0". beforeStep defaults to true when missing; otherwise it is true only for
	 * "true", ignoring case.
	 */
	private Map<String, ICounterDef> getCounters(List<Element> rootNodes) {
		Map<String, ICounterDef> counterMap = new HashMap<String, ICounterDef>();
		for(Element rootNode : rootNodes ) {
			List<Element> counterNodes = rootNode.elements("counter");
			for(Element counterNode : counterNodes) {
				ICounterDef counterDef = new CounterDef();
				String tblnam = getAttribute(counterNode,"tblnam");
				String source = getAttribute(counterNode,"source");
				String sql = getAttribute(counterNode,"sql");
				String initSql = getAttribute(counterNode,"initSql");
				String value = getAttribute(counterNode,"value");
				value = StringUtil.isEmpty(value)?"0":value;
				String beforeStep = getAttribute(counterNode,"beforeStep");
				boolean beforeStepFlag = StringUtil.isEmpty(beforeStep)?true:Boolean.valueOf(beforeStep);
				counterDef.setTblnam(tblnam);
				counterDef.setSource(source);
				counterDef.setSql(sql);
				counterDef.setInitSql(initSql);
				counterDef.setValue(value);
				counterDef.setBeforeStep(beforeStepFlag);
				counterMap.put(tblnam, counterDef);
			}
		}
		return counterMap;
	}
	


	/**
	 * description: 读取modules.xml文件，获得moduleid与modulemap的映射关系
	 */

	public Map<String, IModuleDef> getModules(List<Element> rootNodes) {
		Map<String, IModuleDef> moduleMap = new HashMap<String, IModuleDef>();
		for (Element rootNode : rootNodes) {
			String ref = getAttribute(rootNode,"ref");
			if(!StringUtil.isEmpty(ref)) {
				rootNode = XmlUtil.getDocument(ref)
				.getRootElement();
			} 
			List<Element> modulesNodes = rootNode.elements();
			for (Element moduleNode : modulesNodes) {
				if (moduleNode.getName().equals("module")) {
					String moduleid = getAttribute(moduleNode, "id");
					moduleMap.put(moduleid, getModule(moduleNode));
				} else {
					throw new InterfaceException("00013",
							"unexpected node [" + moduleNode.getName()
									+ "] in modules.xml");
				}
			}
		}
		return moduleMap;
	}

	/**
	 * Only field children are allowed (00014). Fields are stored in the module's map under etag,
	 * so a repeated etag replaces the earlier field and a missing etag is stored under "".
	 */
	private IModuleDef getModule(Element moduleNode) {
		IModuleDef moduleDef = new ModuleDef();
		String moduleid = getAttribute(moduleNode, "id");
		String moduletype = getAttribute(moduleNode, "type");
		moduleDef.setId(moduleid);
		moduleDef.setType(moduletype);
		List<Element> fieldNodes = moduleNode.elements();
		for (Element fieldNode : fieldNodes) {
			if (!fieldNode.getName().equals("field")) {
				throw new InterfaceException("00014", "unexpected node ["
						+ fieldNode.getName() + "] under "
						+ moduleNode.getName());
			}

			String tag = getAttribute(fieldNode, "tag");
			String etag = getAttribute(fieldNode, "etag");
			String type = getAttribute(fieldNode, "type");
			String size = getAttribute(fieldNode, "size");
			String varsize = getAttribute(fieldNode, "varsize");
			String fill = getAttribute(fieldNode, "fill");
			String direct = getAttribute(fieldNode, "direct");

			IFieldDef fieldDef = new FieldDef();
			fieldDef.setTag(tag);
			fieldDef.setEtag(etag);
			fieldDef.setType(type);
			fieldDef.setSize(size);
			fieldDef.setVarSize(varsize);
			fieldDef.setFill(fill);
			fieldDef.setDirect(direct);
			
			fieldDef.setSubfields(getSubfields(fieldNode,fieldDef));
			

			moduleDef.getMap().put(etag, fieldDef);
		}
		return moduleDef;
	}

	/**
	 * description: read from errorCodes.xml
	 */

	public List<SysCode> getCommonSysCodes(String interfaceId) {
		List<SysCode> sysCodes = new ArrayList<SysCode>();

		URL url = XmlUtil.getUrl("cfg/etc/errorCodes.xml");
		if (url != null) {
			Element rootNode = XmlUtil.getDocument(url).getRootElement();
			sysCodes = this.getSysCodes(rootNode);
			setSysCodesRef(interfaceId, sysCodes);
			return sysCodes;
		} else {
			return sysCodes;
		}
	}

	/**
	 * Only sysCode children are read; other children are ignored without an error.
	 */
	public List<SysCode> getSysCodes(Element errorCodesNode) {
		List<Element> syscodeNodes = errorCodesNode.elements("sysCode");
		List<SysCode> sysCodes = new ArrayList<SysCode>();
		for (Element sysCodeNode : syscodeNodes) {
			sysCodes.add(getSysCode(sysCodeNode));
		}
		return sysCodes;
	}

	private SysCode getSysCode(Element sysCodeNode) {
		SysCode sysCode = new SysCode();
		sysCode.setId(getAttribute(sysCodeNode, "id"));
		sysCode.setRef(getAttribute(sysCodeNode, "ref"));
		return sysCode;
	}

	@Override
	public List<IServiceDef> getServiceDefs(String filename) {
		Document doc = XmlUtil.getDocument("cfg/etc",filename);
		List<IServiceDef> serviceDefs = getServiceDefs(doc);
		if(Serializable2FileUtil.hotDeploy) {
			Serializable2FileUtil.writeObject(serviceDefs, filename);
		}
		return serviceDefs;
	}
	
	/**
	 * A new list on each call, naming the configuration directories and the commons file.
	 */
	public List<String> getCfgPath() {
		List<String> list = new ArrayList<String>();
		list.add("cfg/beans");
		list.add("cfg/etc");
		list.add("cfg/main");
		list.add("cfg/etc/commons.xml");
		list.add("cfg/imports");
		return list;
	}
	
	@Override
	public String getHotDeployState() {
		Document doc = XmlUtil.getDocument("cfg/etc",
				"services.xml");

		Element rootNode = doc.getRootElement();
		Element servicesNode = rootNode.element("services");
		return getAttribute(servicesNode,"hotDeploy");
	}

	/**
	 * Sets the static hot-deploy flag, which is on only for the exact text "on" and read by
	 * getTaskDefs and getServiceDefs(String). The environment is merged before commons is reloaded
	 * so that commons attributes can use it.
	 */
	public List<IServiceDef> getServiceDefs(Document doc) {
		this.initMap.putAll(this.initEnvironment(doc));

		Element rootNode = doc.getRootElement();

		Element servicesNode = rootNode.element("services");
		String hotDeploy = getAttribute(servicesNode, "hotDeploy");
		if(hotDeploy.equals("on")){
			Serializable2FileUtil.hotDeploy = true;
		}else{
			Serializable2FileUtil.hotDeploy = false;
		}
		this.initMainCommonsDef(rootNode);
		return getServiceDefs(servicesNode);
	}

	

	@Override
	public IServiceDef getServiceDef(String id) {
		Document doc = XmlUtil
				.getDocument("cfg/etc/services.xml");
		List<IServiceDef> serviceDefs = getServiceDefs(doc);
		for (IServiceDef serviceDef : serviceDefs) {
			if (serviceDef.getId().equals(id)) {
				return serviceDef;
			}
		}
		return null;
	}

	/**
	 * A service is on only when both the services element and the service are on, and a missing
	 * state counts as on. For example services state="off" with service state="on" gives off.
	 * Every child element of a service, whatever its name, is read as a property and needs both
	 * name and value (00005).
	 */
	public List<IServiceDef> getServiceDefs(Element servicesNode) {
		List<IServiceDef> serviceDefs = new ArrayList<IServiceDef>();

		String language = getAttribute(servicesNode, "language");
		String state = getAttribute(servicesNode, "state");

		if (StringUtil.isEmpty(state)) {
			state = "on";
		}
		String encoding = getAttribute(servicesNode, "encoding");
		

		if (servicesNode != null) {
			List<Element> serviceList = servicesNode.elements("service");
			for (Element service : serviceList) {
				IServiceDef serviceDef = new ServiceDef();
				String serviceid = getAttribute(service, "id"); // required
				serviceDef.setId(serviceid);
				serviceDef.setLanguage(language);
				serviceDef.setEncoding(encoding);
				serviceDef.setType(getRequiredAttribute(service, "type"));// required
				serviceDef.setExpression(getAttribute(service, "expression"));
				serviceDef
						.setDescription(getAttribute(service, "description"));

				String serviceState = getAttribute(service, "state");

				if (StringUtil.isEmpty(serviceState)) {
					serviceState = "on";
				}
				if (state.equals("on") && serviceState.equals("on")) {
					serviceDef.setState("on");
				} else {
					serviceDef.setState("off");
				}

				List<Element> propertyNodes = service.elements();
				for (Element propertyNode : propertyNodes) {
					String propName = getRequiredAttribute(propertyNode, "name");
					String propValue = getRequiredAttribute(propertyNode,
							"value");
					serviceDef.addProperty(propName, propValue);
				}

				serviceDefs.add(serviceDef);
			}
		}
		return serviceDefs;
	}

	@Override
	public boolean mainFileToMemo(BeanFactory beanFactory) {
		// 初始化主报文配置文件
		Collection<File> mainFiles = XmlUtil.getAllFile(MAIN_PATH);
		for(File mainFile : mainFiles){ 
			if(!mainFile.isFile()){
				continue;
			}
			IInterfaceDef interfaceDef = null;
			String filename = FileUtil.getFileName(mainFile.getName()); 
			filename = XmlUtil.getRelativeName(mainFile, MAIN_PATH);
			try {
				String path = getInterfaceRelativePath(filename);
				Document doc = XmlUtil.getDocument(path);
				Element interfaceNode = doc.getRootElement().element("interface");
				if(interfaceNode!=null){
					String type = interfaceNode.attributeValue("type");
					if(!"client".equals(type)){
						interfaceDef = this.getInterfaceDef(filename);	
					}
				}
				
				
			} catch (Exception e) {
				logger.info("init interface [" + filename + "] failed.",e);
				continue;
			} 
			beanFactory.addInterface(filename,interfaceDef);
			logger.info("init interface [" + filename + "] success.");
		}
		return true;
	}

	@Override
	public boolean mainFileToMemo(BeanFactory beanFactory,String interfaceid,String transactionid) {
		//初始化主报文配置文件
		Collection<File> mainFiles = XmlUtil.getAllFile(MAIN_PATH);
		for(File mainFile : mainFiles){ 
			if(!mainFile.isFile()){
				continue;
			}
			IInterfaceDef interfaceDef = null;
			String filename = FileUtil.getFileName(mainFile.getName()); 
			filename = XmlUtil.getRelativeName(mainFile, MAIN_PATH);
			if(!filename.equals(interfaceid)){
				continue;
			}
			try {
				String path = getInterfaceRelativePath(filename);
				Document doc = XmlUtil.getDocument(path);
				Element interfaceNode = doc.getRootElement().element("interface");
				if(interfaceNode!=null){
					String type = interfaceNode.attributeValue("type");
					if(!"client".equals(type)){
						interfaceDef = this.getInterfaceDef(filename);	
					}
				}
				
				
			} catch (Exception e) {
				logger.info("init interface [" + filename + "] failed.",e);
				continue;
			} 
			beanFactory.addInterface(filename,interfaceDef);
			logger.info("init interface [" + filename + "] success.");
			return true;
		}
		return false;
	}
	
	/**
	 * Builds every interface declared inline under the interfaces element of services.xml and
	 * registers it by id. Only getInterfaceDef(Element) runs, so no shared tables are attached,
	 * and a transaction referring to commons connections or filters needs mainCommonsDef loaded by
	 * an earlier call. The interface map is then serialized under "interfaces" whether or not hot
	 * deploy is on.
	 */
	public void serviceMainToMemo(BeanFactory beanFactory) {
		Document doc = XmlUtil
				.getDocument("cfg/etc",
						"services.xml");

		Element rootNode = doc.getRootElement();

		Element interfacesNode = rootNode.element("interfaces");
		
		if(interfacesNode != null) {
			List<Element> interfaceNodes = interfacesNode.elements();
			for(Element interfaceNode : interfaceNodes) {
				IInterfaceDef interfaceDef = getInterfaceDef(interfaceNode);
				beanFactory.addInterface(interfaceDef.getId(),interfaceDef);
				logger.info("init interface [" + interfaceNode.attributeValue("id") + "] success.");
			}
			Serializable2FileUtil.writeObject(beanFactory.getInterfaceMap(),"interfaces");
		}
	}
	
	/**
	 * For a document, a value starting with "/" is an XPath whose first match's text is returned,
	 * or "" when nothing matches; any other value is passed to XmlUtil.getXmlNodeValue. For
	 * properties the value is a key, and getProperty returns null when it is missing. Any other
	 * object yields null.
	 */
	public String getExtValue(Object obj,String value){
		if(obj instanceof Document){
			Document doc = (Document)obj;
			if (value.startsWith("/")) {
				Node node = doc.selectSingleNode(value);
				
				if (node == null) {
					return "";
				}
				return node.getText();
			}
			return XmlUtil.getXmlNodeValue(doc, value);			
		}else if(obj instanceof Properties){
			Properties properties = (Properties)obj;
			return properties.getProperty(value);
		}else{
			return null;
		}
	}
	
	/**
	 * A type ending in "xml" loads a document and one ending in "properties" loads a properties
	 * file; any other type loads nothing. Each sys child then maps its name to the value looked up
	 * in that file. For example a type="properties" block with sys name="dbUser" value="db.user"
	 * stores initMap dbUser as the file's db.user entry. A properties file that cannot be read
	 * throws 00022.
	 */
	public void addExtEnvironment(URL url,Element parentNode){
		Object object = null;
		String type = getRequiredAttribute(parentNode,"type");
		if(type.endsWith("xml")){
			object = XmlUtil.getDocument(url);
		}else if(type.endsWith("properties")){
			Properties properties = new Properties();
			try {
				properties.load(new FileInputStream(new File(url.getFile())));
				object = properties;
			} catch (Exception e) {
				throw new InterfaceException("00022",
						"load file [" + url.getFile()
								+ "] error.");
			} 
		}
		if(object!=null){
			List<Element> sysNodes = parentNode.elements();
			for (Element sysNode : sysNodes) {
				if(sysNode.getName().equals("sys")){
					String name = this.getRequiredAttribute(
							sysNode, "name");
					String value = this
							.getRequiredAttribute(sysNode,
									"value");
					this.initMap.put(name, getExtValue(object, value));
				}
			}
		}
	}

	/**
	 * sys entries are put into initMap straight away, so a later sys in the same block can use
	 * #{name} for an earlier one. An extsys ref is tried on the classpath-style lookup first and
	 * then as a file path; a relative path goes through File.toURI, and one starting with "/"
	 * becomes a file: URL. A missing file throws 00023 and any other element throws 00015. The
	 * returned map holds only the sys entries, because extsys values go into initMap directly.
	 */
	public Map<String, String> initEnvironment(Element envNode) {
		Map<String, String> envMap = new HashMap<String, String>();
		List<Element> sysList = envNode.elements();
		for (Element sys : sysList) {			
			if(sys.getName().equals("sys")) {
				String name = getAttribute(sys, "name");
				String value = getAttribute(sys, "value");
				envMap.put(name, value);
				this.initMap.put(name, value);
			} else if(sys.getName().equals("extsys")) {
				String ref = getRequiredAttribute(sys,"ref");
				URL url = XmlUtil.getUrl(ref);
				if(url == null){//read from files.
					File file = new File(ref);
					if(file.exists()){
						try {
							if(!ref.startsWith("/")){								
								url = file.toURI().toURL();
							}else{								
								url = new URL("file:"+ref);
							}
						} catch (Exception e) {
							throw new InterfaceException("00006","can not find resource [" + ref + "].");
						}
					}else{						
						throw new InterfaceException("00023","file [" + ref + "] not exists.");
					}
				}
				if(url!=null){
					this.addExtEnvironment(url, sys);
				}
			} else {
				throw new InterfaceException("00015", "unexpected node ["
						+ sys.getName() + "] under [" + envNode.getName()
						+ "]");
			}
		}
		return envMap;
	}

	/**
	 * Returns an empty map when the root has no public element.
	 */
	public Map<String, String> initEnvironment(Document doc) {
		Map<String, String> envMap = new HashMap<String, String>();

		Element publicNode = doc.getRootElement().element("public");
		if (publicNode != null) {
			envMap = this.initEnvironment(publicNode);
		}
		return envMap;
	}

	/**
	 * The check runs after #{name} substitution and trimming, so an attribute that is present but
	 * blank throws 00005 just as a missing one does.
	 */
	protected String getRequiredAttribute(Element node, String name) {
		String str = getAttribute(node, name);
		if (StringUtil.isEmpty(str)) {
			throw new InterfaceException("00005", "attribute [" + name
					+ "] of node [" + node.getPath()
					+ "] should not be empty.");
		}
		return str;
	}

	/**
	 * A missing attribute reads as "". A value containing #{word} is expanded against initMap and
	 * returned without trimming. Otherwise values on filter, connection, interface, transaction
	 * and step elements are trimmed, so id="  pay " on a transaction reads as "pay", while every
	 * other element keeps its whitespace.
	 */
	protected String getAttribute(Element node, String name) {
		String value = node.attributeValue(name);
		if (value == null) {
			return "";
		} else {
			if (value.matches("[\\s\\S]*\\#\\{\\w+\\}[\\s\\S]*")) {
				String globalValue = getGlobalValue(value);
				return globalValue;
			}
			String nodeName = node.getName();
			if (nodeName.equals("filter") || nodeName.equals("connection")
					|| nodeName.equals("interface") || nodeName.equals("transaction") || nodeName.equals("step")) {
				return value.trim();
			}
			return value;
		}
	}

	/**
	 * Each #{name} is replaced by its initMap value, and an unknown name throws 00020.
	 * String.replace swaps every occurrence of that placeholder at once. The search then resumes
	 * just after the inserted text, so a value containing #{ is not expanded again. For example
	 * "a#{x}b" with x="12": start=1, end=4, and the string becomes "a12b", with end = 4 + (2 - 3)
	 * = 3, so the next search starts at "b".
	 */
	private String getGlobalValue(String MyExpression) {
		int start = 0, end = 0;
		while (-1 != (start = MyExpression.indexOf("#{", end))) {
			end = MyExpression.indexOf("}", start);
			if (-1 != end) {
				String m = MyExpression.substring(start + 2, end);
				String v = null;
				v = initMap.get(m);
				if(v == null) {
					throw new InterfaceException("00020", "environment value [" + m + "]  not exists.");
				}
				MyExpression = MyExpression.replace(MyExpression.substring(
						start, end + 1), v);
				end = end + ((v.length()) - (end - start));
			}
		}
		return MyExpression;
	}

	/**
	 * When the original list is empty, joinList itself is returned. Otherwise a copy of the
	 * original is made. Each join entry replaces, at the same position, the original entry with
	 * the same id, or is appended when there is none. For example original [A, B] joined with [B',
	 * C] gives [A, B', C]. Only the first originalSize positions are searched, so two join entries
	 * with the same new id are both appended.
	 */
	private List<? extends IDefinition> combineList(List<? extends IDefinition> originalList,
			List<? extends IDefinition> joinList) {
		if (originalList.size() == 0) {
			return joinList;
		}
		List<IDefinition> copyOriginalList = new ArrayList<IDefinition>(originalList);
		IDefinition join = null;
		String originalId = null;
		for (int i = 0, joinSize = joinList.size(); i < joinSize; i++) {
			join = joinList.get(i);
			int j = 0, originalSize = originalList.size();
			for (; j < originalSize; j++) {
				originalId = copyOriginalList.get(j).getId();
				if (originalId.equals(join.getId())) {
					copyOriginalList.remove(j);
					copyOriginalList.add(j, join);
					break;
				}
			}
			if (j == originalSize) {
				copyOriginalList.add(join);
			}
		}
		return copyOriginalList;

	}
	
	/**
	 * The valid names go into a map used as a set. The first child whose name is not listed throws
	 * 00025, and pNode itself is not changed.
	 */
	public void checkInvalidNodes(Element pNode,String[] validNodes) {
		List<Element> subNodes = pNode.elements();
		Map<String,String> validMap = new HashMap<String, String>();
		for(String validNode : validNodes) {
			validMap.put(validNode,"");
		}
		for(Element subNode : subNodes) {
			if(!validMap.containsKey(subNode.getName())){
				throw new InterfaceException("00025","invalid node [" + subNode.getName() + "] under " + pNode.getName());
			} 
		}		
	}

	/**
	 * Returns the live map that every later interface definition receives.
	 */
	public Map<String, ICounterDef> getCounterMap() {
		return counterMap;
	}

	/**
	 * Replaces the map that loadCommonsFile fills and that initInterfaceDef hands to each
	 * interface.
	 */
	public void setCounterMap(Map<String, ICounterDef> counterMap) {
		this.counterMap = counterMap;
	}

	@Override
	public Watchdog createHotDeployListener() {
		return new HotDeployListener(this);
	}
	
	@Override
	public Watchdog createBDHotDeployListener() {
		// Also built around this parser instance, like createHotDeployListener.
		return new BDHotDeployListener(this);
	}
	
	/**
	 * 1、将xml文本解析为Document对象 2、将Document对象解析为InterfaceDef对象
	 * 
	 * @param xml
	 * @return IInterfaceDef, or null when the text can not be parsed
	 */
	public IInterfaceDef xml2InterfaceDef(String xml) {
		try {
			Document doc = DocumentHelper.parseText(xml);
			Element rootNode = doc.getRootElement();
			this.prepareforInterface(rootNode);
			Element interfaceNode = rootNode.element("interface");
			IInterfaceDef interfaceDef = this.getInterfaceDef(interfaceNode);
			this.initInterfaceDef(interfaceDef, rootNode);
			return interfaceDef;
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/********************************************************************** 
	*  resolve a XML:path|key or PROP:path|key reference from the referenced file. 
	* 
	* param s the reference expression. 
	* return the referenced value, or s itself when it is not a reference. 
	* throws IllegalArgumentException when the expression is invalid or the file can't be found. 
	***********************************************************************/ 
	public String parseRefFileVal(String s){
		if (s != null && (s.startsWith(XmlParser.XML_REF_FILE_PREFIX+':') || s.startsWith(XmlParser.PROP_REF_FILE_PREFIX+':'))) {
			String head = s.split(":")[0];
			// Taking the substring after the head, rather than the second split part, keeps any
			// further colons in the path.
			String[] opers=s.substring(s.indexOf(head)+head.length()+1).split("\\|");
			if (opers.length != 2) {
				throw new IllegalArgumentException("The operand is not correct.");
			}
			String path = opers[0];
			String value = opers[1];
			
			// The cache is keyed by path alone, and the first successful read of a path is reused
			// afterwards.
			Object cached = localRefFiles.get(path);
			
			if(head.equalsIgnoreCase(XmlParser.XML_REF_FILE_PREFIX)){
				Document doc = cached==null?null:(Document)cached;
				if(doc==null){
					try {
						doc = XmlUtil.getDocument(new File(path).toURI().toURL());
					} catch (MalformedURLException e) {
						throw new IllegalArgumentException("[" + path + "], " + "xml can't be found");
					}
					localRefFiles.put(path, doc);
				}
				// As in getExtValue, a leading "/" means an XPath whose first match's text is
				// returned, or "" when nothing matches.
				if(value.startsWith("/")){
					Node node = doc.selectSingleNode(value);
					
					if (node == null) {
						return "";
					}
					return node.getText();
				}
				return XmlUtil.getXmlNodeValue(doc, value);
			} else if(head.equalsIgnoreCase(XmlParser.PROP_REF_FILE_PREFIX)){
				Properties properties = cached==null?new Properties():(Properties)cached;
				if(cached==null){
					try {
						properties.load(new FileInputStream(new File(path)));
					} catch (IOException e) {
						throw new IllegalArgumentException("[" + path + "], " + "properies can't be found");
					}
					localRefFiles.put(path, properties);
				}
				// Returns null when the key is not in the file.
				return properties.getProperty(value);
			} else{
				throw new IllegalArgumentException("The protocol is not correct, must begin with " + XmlParser.XML_REF_FILE_PREFIX + " or " + XmlParser.PROP_REF_FILE_PREFIX+".");
			}
		}
		return s;
	}
	
	
	



	
	/**
	 * Reads one commons connection: id, class, pooled (true only for "true"), pool settings and
	 * properties. A property with an empty value and a ref is resolved through parseRefFileVal and
	 * not encrypted. Otherwise "password" defaults to DES encryption. An encrypted name without
	 * the "x" prefix has its value encrypted and is renamed with that prefix, the DOM node is
	 * rewritten and the flag is raised for a write-back. A name that already starts with "x" is
	 * taken as encrypted, and only the mapping from the unprefixed name is recorded.
	 */
	private IConnectionDef getCommonsConnectionDef(Element connectionNode,
			WriteXMLFlag wxf) {
		IConnectionDef connectionDef = new ConnectionDef();

		connectionDef.setId(getAttribute(connectionNode, "id"));
		
		
		connectionDef.setExecuteClass(getAttribute(connectionNode, "class"));
		connectionDef.setPooled(Boolean.valueOf(getAttribute(connectionNode, "pooled")));
		connectionDef.setPoolSetting(getPoolSetting(connectionNode));
		
		
		List<Element> propertyNodes = connectionNode.elements("property");

		for (Element propertyNode : propertyNodes) {
			String propName = getAttribute(propertyNode, "name");
			String propValue = getAttribute(propertyNode, "value");
			String scope = getAttribute(propertyNode, "scope");
			
			String encrypt = getAttribute(propertyNode, "encrypt");
			String ref = getAttribute(propertyNode, "ref");
			
			if(StringUtil.isEmpty(propValue)&&!StringUtil.isEmpty(ref)){
				propValue = this.parseRefFileVal(ref);
			}else{
				if(propName.equals("password") && StringUtil.isEmpty(encrypt))
					encrypt = "DES";
				if (!StringUtil.isEmpty(encrypt)) {
					if (!propName.startsWith("x")) {
						// Records that the plain name is now stored under its x-prefixed name; for
						// example "password" maps to "xpassword".
						connectionDef.addEncryptProperty(propName, "x"+propName);
						propName = "x" + propName;
						propValue = new XPwdCoder().encrypt(
								propValue, encrypt);
						// Writing the new name and encrypted value back into the node is what lets
						// the next load see the x prefix and skip encrypting again.
						propertyNode.addAttribute("name", propName);
						propertyNode.addAttribute("value", propValue);
						// The caller checks this flag and saves the whole document, so the plain
						// value is replaced on disk.
						wxf.setOverwrite(true);
					} else {
						connectionDef.addEncryptProperty(propName.substring("x".length()), propName);
					}
				}
			}
			
			
			IPropertyDef propertyDef = new PropertyDef();
			propertyDef.setEncrypt(encrypt);
			propertyDef.setName(propName);
			propertyDef.setValue(propValue);
			propertyDef.setScope(scope);
			connectionDef.addProperty(propName, propertyDef);
		}

		return connectionDef;
	}

	/**
	 * Returns null when there is no poolSetting element. Each property's value falls back to its
	 * ref, resolved through parseRefFileVal, when value is empty.
	 */
	private ConnectionDef.PoolSetting getPoolSetting(Element connectionNode) {
		// PoolSetting is an inner class, so a throwaway ConnectionDef instance is created just to
		// construct it.
		ConnectionDef.PoolSetting poolSetting = (new ConnectionDef()).new PoolSetting();
		Element poolNode = connectionNode.element("poolSetting");
		if(poolNode == null) {
			return null;
		}
		List<Element> propNodes = poolNode.elements("property");
		for(Element prop : propNodes) {
			String name = getAttribute(prop,"name");
			String value = getAttribute(prop,"value");
			String ref = getAttribute(prop,"ref");
			value = (StringUtil.isEmpty(value)&&!StringUtil.isEmpty(ref))?this.parseRefFileVal(ref):value;
			poolSetting.addProperty(name, value);
		}
		return poolSetting;
	}
	

	/**
	 * Throws 00009 when commons has no connections section and 00010 when no connection has the
	 * id; otherwise the first match is returned.
	 */
	private IConnectionDef getCommonsConnectionDef(CommonsDef commonsDef,
			String connectionId) {
		ConnectionsDef connectionsDef = commonsDef.getConnectionsDef();
		if (connectionsDef == null) {
			throw new InterfaceException("00009",
					"commons connections node not exist!");
		}
		List<IConnectionDef> connectionDefs = connectionsDef.getConnections();
		for (IConnectionDef connectionDef : connectionDefs) {
			if (connectionDef.getId().equals(connectionId)) {
				return connectionDef;
			}
		}
		throw new InterfaceException("00010", "commons connection ["
				+ connectionId + "] not exist!");
	}
	
	/**
	 * A commons filter reads its parameters from parameter children, not property children, each
	 * with a value or a ref resolved through parseRefFileVal. The class attribute may hold a
	 * comma-separated list, which getExecuteList splits.
	 */
	private IFilterDef getCommonsFilterDef(Element filterNode) {
		IFilterDef filterDef = new FilterDef();
		filterDef.setId(getAttribute(filterNode, "id"));
		String executeClass = getAttribute(filterNode, "class");
		filterDef.setExecuteClass(executeClass);
		
		List<Element> propertyNodes = filterNode.elements("parameter");
		for (Element propertyNode : propertyNodes) {
			String propId = getAttribute(propertyNode, "name");
			String propValue = getAttribute(propertyNode, "value");
			
			String ref = getAttribute(propertyNode, "ref");		
			propValue = (StringUtil.isEmpty(propValue)&&!StringUtil.isEmpty(ref))?this.parseRefFileVal(ref):propValue;
			
			filterDef.addCommonsProperty(propId, propValue);
		}
		return filterDef;
	}
	
	/**
	 * Throws 00011 when commons has no filters section and 00012 when no filter has the id;
	 * otherwise the first match is returned.
	 */
	private IFilterDef getCommonsFilterDef(CommonsDef commonsDef,
			String filterId) {
		FiltersDef filtersDef = commonsDef.getFiltersDef();

		if (filtersDef == null) {
			throw new InterfaceException("00011",
					"commons filters node not exist!");
		}
		List<IFilterDef> filterDefs = filtersDef.getFilters();
		for (IFilterDef filterDef : filterDefs) {
			if (filterDef.getId().equals(filterId)) {
				return filterDef;
			}
		}
		throw new InterfaceException("00012", "commons filter [" + filterId
				+ "] not exist!");

	}
	
	/**
	 * Both sections are optional, and only the first connections element and the first filters
	 * element are read. A section that is missing is simply not set on the new CommonsDef.
	 */
	public CommonsDef getCommonsDef(Document doc, WriteXMLFlag wxf) {

		CommonsDef commonsDef = new CommonsDef();

		Element rootNode = doc.getRootElement();
		Element connectionsNode = rootNode.element("connections");
		
		
		Element filtersNode = rootNode.element("filters");

		if (connectionsNode != null) {
			commonsDef.setConnectionsDef(getConnectionsDef(connectionsNode, wxf));
		}

		if (filtersNode != null) {
			commonsDef.setFiltersDef(getFiltersDef(filtersNode));
		}
		return commonsDef;
	}
	
	/**
	 * Connections keep their document order, which combineList relies on when it replaces entries
	 * in place. Any encryption rewrite raises the shared flag.
	 */
	private ConnectionsDef getConnectionsDef(Element connectionsNode,
			WriteXMLFlag wxf) {
		ConnectionsDef connectionsDef = new ConnectionsDef();		
		List<Element> connectionNodes = connectionsNode.elements("connection");
		List<IConnectionDef> connectionDefs=new ArrayList<IConnectionDef>();
		for(Element connectionNode:connectionNodes) {
			connectionDefs.add(getCommonsConnectionDef(connectionNode, wxf));
		}
		connectionsDef.setConnections(connectionDefs);
		return connectionsDef;
	}

	
	
	/**
	 * Filters keep their document order, and each one is read with the commons parameter rules.
	 */
	private FiltersDef getFiltersDef(Element filtersNode) {	
		FiltersDef filtersDef = new FiltersDef();
		List<Element> filterNodes = filtersNode.elements("filter");
		List<IFilterDef> filterDefs=new ArrayList<IFilterDef>();
		for(Element filterNode:filterNodes) {
			filterDefs.add(getCommonsFilterDef(filterNode));
		}
		filtersDef.setFilters(filterDefs);
		return filtersDef;
	}
	
	

	
}
