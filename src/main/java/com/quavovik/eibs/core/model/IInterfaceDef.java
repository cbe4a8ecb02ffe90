/*
 * Describes one configured interface and holds its modules, functions, transactions, connections
 * and filters. It also holds a resource bundle, error codes, code tables and counters. Modules are
 * looked up by string key, while both function maps are keyed by BeanFactory.FunctionKey. Scalar
 * attributes cover the description, base package, encoding, language, type, version, default
 * scope, log level and a singleton flag. Each ITransactionDef can point back to its IInterfaceDef
 * through getInterfaceDef, so transactions and this definition can reference each other.
 */
package com.quavovik.eibs.core.model;

import com.quavovik.eibs.core.exception.ErrorCodes;
import com.quavovik.eibs.factory.BeanFactory;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public interface IInterfaceDef extends IDefinition {
	public Map<String, IModuleDef> getModuleMap();

	public void setModuleMap(Map<String, IModuleDef> moduleMap);

	public Map<BeanFactory.FunctionKey, IFunctionDef> getFunctionMap();

	public void setFunctionMap(Map<BeanFactory.FunctionKey, IFunctionDef> functionMap);

	public ResourceBundle getResb();

	public void setResb(ResourceBundle resb);

	public boolean isSingleton();

	public void setSingleton(boolean isSingleton);

	public String getId();

	public void setId(String id);

	/**
	 * isInner has no setter here, so its value comes from the implementation rather than from
	 * callers of this interface.
	 */
	public boolean isInner();

	public String getDescription();

	public void setDescription(String description);

	public String getBasePackage();

	public void setBasePackage(String basepackage);

	public String getEncoding();

	public void setEncoding(String encoding);

	public String getLanguage();

	public void setLanguage(String language);

	public List<ITransactionDef> getTransactionDefs();

	public void setTransactionDefs(List<ITransactionDef> transactionDefs);

	public String getType();

	public void setType(String type);

	public String getVersion();

	public void setVersion(String version);

	public ErrorCodes getErrorCodes();

	public void setErrorCodes(ErrorCodes errorCodes);

	/**
	 * Static code tables are two-level string maps, where an outer key leads to an inner string
	 * map. The dynamic map holds one string per key instead.
	 */
	public Map<String, Map<String, String>> getCodetableMap();

	public void setCodetableMap(Map<String, Map<String, String>> codetableMap);

	public Map<String, String> getDynamicCodetableMap();

	public void setDynamicCodetableMap(Map<String, String> dynamicCodetableMap);

	public Map<String, ICounterDef> getCountermap();

	public void setCountermap(Map<String, ICounterDef> countermap);

	public Map<BeanFactory.FunctionKey, IFuncDef> getFuncMap();

	public void setFuncMap(Map<BeanFactory.FunctionKey, IFuncDef> funcMap);
	
	/**
	 * addFunc builds an entry from three raw strings rather than taking an IFuncDef; the strings
	 * match the name, class and namespace attributes of IFuncDef.
	 */
	public void addFunc(String name,String cls,String namespace);
	
	public String getDefaultScope() ;

	public void setDefaultScope(String defaultScope) ;
	
	public String getLogLevel();

	public void setLogLevel(String logLevel);

	public List<IConnectionDef> getConnections();

	public void setConnections(List<IConnectionDef> connections) ;

	/**
	 * Connections and filters can be replaced as whole lists or extended one entry at a time.
	 * addFilters takes a single filter despite its plural name.
	 */
	public void addConnection(IConnectionDef connection);

	public void addFilters(IFilterDef filterDef) ;

	public List<IFilterDef> getFilters() ;

	public void setFilters(List<IFilterDef> filters) ;

}
