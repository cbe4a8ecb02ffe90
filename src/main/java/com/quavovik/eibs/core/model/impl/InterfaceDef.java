/*
 * Holds one interface definition. XStream reads and writes the attribute fields and the implicit
 * transaction list, while the fields marked as omitted (filters, connections, the module,
 * function, func, counter and codetable maps, error codes, resource bundle and others) stay out of
 * the XML and are filled in afterwards through the setters and add methods. Every collection
 * starts empty, getters return the live instance, and setters swap the reference, so a caller that
 * fills a returned map is changing this definition directly.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.exception.ErrorCodes;
import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.ICounterDef;
import com.quavovik.eibs.core.model.IFilterDef;
import com.quavovik.eibs.core.model.IFuncDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.factory.BeanFactory.FunctionKey;
import com.quavovik.eibs.factory.FactoryManager;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The alias binds this class to the "interface" XML element, so renaming the class does not change
 * the element name.
 */
@XStreamAlias("interface")
public class InterfaceDef implements IInterfaceDef{

	private static final long serialVersionUID = 1L;
	/**
	 * The unique name of the EIBS bean instance
	 */
	@XStreamAsAttribute
	private String id;
	/**
	 * Left out of the XML, so it stays false after parsing until setSingleton is called.
	 */
	@XStreamOmitField
	private boolean singleton;
	/**
	 * Base Package of the interface
	 */
	@XStreamAsAttribute
	private String basePackage;
	@XStreamAsAttribute
	private String version;
	@XStreamOmitField
	private String logLevel;
	@XStreamOmitField
	private String description;
	/**
	 * Encoding
	 */
	@XStreamOmitField
	private String encoding;
	
	@XStreamAsAttribute
	private String language;
	@XStreamAsAttribute
	private String type;
	/**
	 * bean scope
	 */
	@XStreamAsAttribute
	private String defaultScope;
	
	/**
	 * Implicit means each transaction appears as a direct child of the interface element, with no
	 * wrapping list element.
	 */
	@XStreamImplicit
	private List<ITransactionDef> transactionDefs = new ArrayList<ITransactionDef>();
	@XStreamOmitField
	private ErrorCodes errorCodes;
	@XStreamOmitField
	private Map<String , Map<String , String>> codetableMap = new HashMap<String,Map<String,String>>();
	/**
	 * dynamic codetable map
	 */
	@XStreamOmitField
	private Map<String,String> dynamicCodetableMap = new HashMap<String,String>();
	@XStreamOmitField
	private Map<String, IModuleDef> moduleMap = new HashMap<String, IModuleDef>();
	@XStreamOmitField
	private Map<FunctionKey, IFunctionDef> functionMap = new HashMap<FunctionKey, IFunctionDef>();
	/**
	 * func definitions keyed by function key
	 */
	@XStreamOmitField
	private Map<FunctionKey, IFuncDef> funcMap = new HashMap<FunctionKey, IFuncDef>();
	

	@XStreamOmitField
	private Map<String , ICounterDef> countermap = new HashMap<String , ICounterDef>();
	@XStreamOmitField
	private ResourceBundle resb;
	@XStreamOmitField
	private List<IFilterDef> filters = new ArrayList<IFilterDef>();



	/**
	 * Returns true only when the id begins with two underscores, so "__sys" is inner and "_sys" is
	 * not. The id must be set first, because startsWith is called on it.
	 */
	@Override
	public boolean isInner(){
		if(this.id.startsWith("__")){
			return true;
		}
		return false;
	}
	/**
	 * Omitted from the XML like the filters, so it is filled only through addConnection or
	 * setConnections.
	 */
	@XStreamOmitField
	private List<IConnectionDef> connections = new ArrayList<IConnectionDef>();

	/**
	 * Keeps the first filter seen for each id and silently drops later ones with the same id,
	 * preserving insertion order. Once the list is non-empty, the incoming filter's id must be
	 * non-null, because equals is called on it.
	 */
	@Override
	public void addFilters(IFilterDef filterDef) {
		if(filters.size() != 0){
			boolean flag = true;
			for(IFilterDef fl:filters){
				if(filterDef.getId().equals(fl.getId())){
					flag = false ;
					break;
				}
			}
			if(flag){
				filters.add(filterDef);
			}
		}else{
			filters.add(filterDef);
		}
	}
	/**
	 * Deduplicates by id in the same way as addFilters: the first connection with a given id wins
	 * and later duplicates are ignored.
	 */
	@Override
	public void addConnection(IConnectionDef connectionDef) {

		if(connections.size() != 0){
			boolean flag = true;
			for(IConnectionDef cn:connections){
				if(connectionDef.getId().equals(cn.getId())){
					flag = false ;
					break;
				}
			}
			if(flag){
				connections.add(connectionDef);
			}
		}else{
			connections.add(connectionDef);
		}

	}

	/**
	 * Returns the live list, so additions made here bypass the id check in addConnection.
	 */
	@Override
	public List<IConnectionDef> getConnections() {
		return connections;
	}

	/**
	 * Replaces the list reference, so later addConnection calls check and append against the new
	 * list.
	 */
	@Override
	public void setConnections(List<IConnectionDef> connections) {
		this.connections = connections;
	}

	@Override
	public Map<String, IModuleDef> getModuleMap() {
		return moduleMap;
	}

	@Override
	public void setModuleMap(Map<String, IModuleDef> moduleMap) {
		this.moduleMap = moduleMap;
	}

	@Override
	public Map<FunctionKey, IFunctionDef> getFunctionMap() {
		return functionMap;
	}

	@Override
	public Map<String, ICounterDef> getCountermap() {
		return countermap;
	}

	@Override
	public void setCountermap(Map<String, ICounterDef> countermap) {
		this.countermap = countermap;
	}

	@Override
	public void setFunctionMap(Map<FunctionKey, IFunctionDef> functionMap) {
		this.functionMap = functionMap;
	}
	@Override
	public ResourceBundle getResb() {
		return resb;
	}
	@Override
	public void setResb(ResourceBundle resb) {
		this.resb = resb;
	}


	@Override
	public Map<String , Map<String, String>> getCodetableMap() {
		return codetableMap;
	}
	@Override
	public void setCodetableMap(Map<String , Map<String, String>> codetableMap) {
		this.codetableMap = codetableMap;
	}
	@Override
	public Map<String,String> getDynamicCodetableMap() {
		return dynamicCodetableMap;
	}
	@Override
	public void setDynamicCodetableMap(Map<String,String> dynamicCodetableMap) {
		this.dynamicCodetableMap = dynamicCodetableMap;
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public boolean isSingleton() {
		return singleton;
	}
	@Override
	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}
	@Override
	public String getBasePackage() {
		return basePackage;
	}
	@Override
	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}
	@Override
	public String getEncoding() {
		return encoding;
	}
	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	@Override
	public String getDefaultScope() {
		return defaultScope;
	}
	@Override
	public void setDefaultScope(String defaultScope) {
		this.defaultScope = defaultScope;
	}
	@Override
	public String getLanguage() {
		return this.language;
	}

	@Override
	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String getType() {
		return this.type;
	}
	@Override

	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String getVersion() {
		return version;
	}
	@Override
	public void setVersion(String version) {
		this.version = version;
	}
	@Override
	public String getLogLevel() {
		return logLevel;
	}
	@Override
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	@Override
	public List<ITransactionDef> getTransactionDefs() {
		return transactionDefs;
	}
	@Override
	public void setTransactionDefs(List<ITransactionDef> transactionDefs) {
		this.transactionDefs = transactionDefs;
	}
	@Override
	public ErrorCodes getErrorCodes() {
		return errorCodes;
	}
	@Override
	public void setErrorCodes(ErrorCodes errorCodes) {
		this.errorCodes = errorCodes;
	}
	/**
	 * Reflection compares every non-static, non-transient field, including the omitted runtime
	 * maps and bundle. Two definitions with identical XML attributes are therefore unequal once
	 * their filled-in maps differ.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean b = EqualsBuilder.reflectionEquals(this, obj);
		return b;
	}
	/**
	 * Like equals, the hash is computed by reflection, so adding to any of the maps changes it. A
	 * definition should not be mutated while it serves as a key in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
	@Override
	public Map<FunctionKey, IFuncDef> getFuncMap() {
		return funcMap;
	}
	@Override
	public void setFuncMap(Map<FunctionKey, IFuncDef> funcMap) {
		this.funcMap  = funcMap;
	}
	/**
	 * Builds a FuncDef from the three parts and registers it under a key whose text is their plain
	 * concatenation. For example, ("ns", "Cls", "m") gives "nsClsm". The second key argument is
	 * always null.
	 */
	@Override
	public void addFunc(String namespace, String cls, String stc) {
		IFuncDef functionDef = new FuncDef();
		functionDef.setNamespace(namespace);
		functionDef.setCls(cls);
		functionDef.setStc(stc);
		// FunctionKey is an inner class of BeanFactory, so it has to be created through the
		// factory instance that FactoryManager returns. A later call with an equal key replaces
		// the earlier entry.
		funcMap.put(FactoryManager.getBeanFactory().new FunctionKey(namespace+cls+stc, null), functionDef);
	}
	@Override
	public List<IFilterDef> getFilters() {
		return filters;
	}
	@Override
	public void setFilters(List<IFilterDef> filters) {
		this.filters = filters;
	}

}
