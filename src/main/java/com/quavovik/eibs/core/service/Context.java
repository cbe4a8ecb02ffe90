package com.quavovik.eibs.core.service;

import com.quavovik.eibs.core.exception.ErrorCodes;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.frame.IIdentity;
import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.ICounterDef;
import com.quavovik.eibs.core.model.IForeachDef;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.quavovik.eibs.core.service.instance.GenericResource;
import com.quavovik.eibs.core.service.instance.IExecutableInstance;
import com.quavovik.eibs.core.service.instance.IResource;
import com.quavovik.eibs.core.service.instance.plugin.ConnectionAdaptor;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;
import com.quavovik.eibs.core.service.instance.plugin.JotmHelper;
import com.quavovik.eibs.core.service.instance.plugin.TibcoProxy;
import com.quavovik.eibs.el.AbstractEL;
import com.quavovik.eibs.el.Sys;
import com.quavovik.eibs.jedis.JedisManager;
import com.quavovik.eibs.util.StaticInfomation;
import com.quavovik.eibs.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class is a shared object among all different types of resources used in a given step and the execution context 
 * for the step.<br>
 * It contains a map of global variables, a map of transaction variables, a map of step variables and a map of
 * transition state variables.
 *
 */
public class Context {

	/**
	 * Scratch buffer for getVariableMap, which clears and refills it on every call. Every caller
	 * gets this same instance, so a map kept from an earlier call changes on the next one.
	 */
	private Map<String, Object> variableMap = new HashMap<String, Object>();
	private Map<String, Object> inputMap = new HashMap<String, Object>();
	private Map<String, Object> outputMap = new HashMap<String, Object>();
	private Map<String, Object> globalMap = new HashMap<String, Object>();
	private Map<String, Object> transactionMap  = new HashMap<String, Object>();
	private Map<String, Object> stepMap  = new HashMap<String, Object>();
	private Map<String, Object> transitionMap  = new HashMap<String, Object>();
	private Map<String, Map<String, Object>> foreachMap  = new HashMap<String, Map<String, Object>>();
	private Map<String, ConnectionAdaptor> connectionAdaptors = new HashMap<String, ConnectionAdaptor>();
	private Map<String, Map<String, String>> codetableMap = new HashMap<String, Map<String, String>>();
	private Map<String, String> dynamicCodetableMap = new HashMap<String, String>();
	private Map<String, IModuleDef> modulesMap = new HashMap<String, IModuleDef>();
	private Map<String, ICounterDef> counterMap = new HashMap<String, ICounterDef> ();
	private JedisManager jedisManager = new JedisManager();
	private String logLevel;
	private ResourceBundle resb;

	private Object currentInstance;
	private IResource resource;
	private ResultMsg resultMsg;
	private int query_timeout = 0;
	
	private AbstractEL elParser;

	private ContextFactory factory;
	private IInterfaceDef interfaceDef;
	private ErrorCodes errorCodes;
	private JotmHelper jotmHelper;
	private int rollbackFlag = 0;
	private IIdentity identity;
	
	public IIdentity getIdentity() {
		return identity;
	}
	public void setIdentity(IIdentity identity) {
		this.identity = identity;
	}
	/**
	 * @return the jotmHelper
	 */
	public JotmHelper getJotmHelper() {
		return jotmHelper;
	}
	/**
	 * @return the rollbackFlag
	 */
	public int getRollbackFlag() {
		return rollbackFlag;
	}
	/**
	 * @param rollbackFlag
	 *            the rollbackFlag to set
	 */
	public void setRollbackFlag(int rollbackFlag) {
		this.rollbackFlag = rollbackFlag;
	}
	/**
	 * @param jotmHelper the jotmHelper to set
	 */
	public void setJotmHelper(JotmHelper jotmHelper) {
		this.jotmHelper = jotmHelper;
	}
	
	public AbstractEL getElParser() {
		return elParser;
	}
	public void setElParser(AbstractEL elParser) {
		this.elParser = elParser;
	}
	/**
	 * Created lazily on first request and bound to this context. A factory given to setFactory is
	 * returned unchanged.
	 */
	public ContextFactory getFactory() {
		if(factory==null) {
			factory = new ContextFactory(this);
		}
		return factory;
	}
	public void setFactory(ContextFactory factory) {
		this.factory = factory;
	}
	public int getQuery_timeout() {
		return query_timeout;
	}
	public void setQuery_timeout(int query_timeout) {
		this.query_timeout = query_timeout;
	}
	public ResultMsg getResultMsg() {
		return resultMsg;
	}
	public void setResultMsg(ResultMsg resultMsg) {
		this.resultMsg = resultMsg;
	}
	/**
	 * close all the connection.
	 * @throws SQLException 
	 */
	public void closeConnectionAdaptors() throws SQLException {
		// Null adaptor values are skipped. An SQLException from one close ends the loop, so
		// adaptors after it in map order are not closed by this call.
		for(Map.Entry<String, ConnectionAdaptor> entry : connectionAdaptors.entrySet()) {
			ConnectionAdaptor connection = entry.getValue();
			if (connection != null) {
				connection.close();
			}
		}
	}
	public void closeJotm(){
		if(jotmHelper!=null){
				jotmHelper.stopTMService();
		}
	}
	/**
	 * roll back all the connection.
	 * @throws SQLException 
	 */
	public void rollbackConnectionAdaptors() throws SQLException {
		for(Map.Entry<String, ConnectionAdaptor> entry : connectionAdaptors.entrySet()) {
			ConnectionAdaptor connection = entry.getValue();
			if (connection != null) {
				connection.rollback();
			}
		}
	}
	
	/**
	 * add variable to the foreach scope block create by <code>IForeachDef</code>. 
	 * <br><testformat><code>
	 * 	addForeachVariable(ICallDef, "X", 123);    var Y=${X+1};<br>
	 * </code></testformat><br>
	 * @param absDef IAbs object will be evaluated. 
	 * @param key  the key of variable. 
	 * @param value value of variable.
	 */
	public void addForeachVariable(IAbsDef absDef, String key, Object value)  {
		// Only the nearest enclosing IForeachDef receives the variable. If absDef has no foreach
		// ancestor, the value is dropped without notice. The per-tag map is created on first use,
		// and a repeated key overwrites.
		IAbsDef parentDef = absDef.getParentDef();
		while( parentDef != null && !(parentDef instanceof IForeachDef)) {
			parentDef = parentDef.getParentDef();
		}
		if(parentDef instanceof IForeachDef) {
			IForeachDef foreachDef = (IForeachDef)parentDef;
			String tag = foreachDef.getTag();
			if(!foreachMap.containsKey(tag)) {
				foreachMap.put(tag, new HashMap<String, Object>());
			}
			foreachMap.get(tag).put(key, value);
		}
	}
	public ResourceBundle getResb() {
		return resb;
	}
	public void setResb(ResourceBundle resb) {
		this.resb = resb;
	}
	public void removeForeachMap(String tag) {
		foreachMap.remove(tag);
	}
	
	/**
	 * to obtain the maps of foreach block that the current instance has.
	 * @return
	 */
	public List<Map<String, Object>> getCurrentInstanceForeachMaps() {
		
		// Returns null, not an empty list, when no instance is current. The cast requires an
		// IExecutableInstance.
		if(currentInstance == null ) return null;
		IExecutableInstance instance = (IExecutableInstance) currentInstance;
		IAbsDef absDef = instance.getIDef();
		IAbsDef parentDef = absDef.getParentDef();
		// The list runs from the nearest enclosing foreach outward, and tags with no stored
		// variables are left out. getVariableMap relies on this order.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while(parentDef != null) {
			if(parentDef instanceof IForeachDef) {
				IForeachDef foreachDef = (IForeachDef)parentDef;
				String tag = foreachDef.getTag();
				Map<String, Object> map = foreachMap.get(tag);
				if(map != null) {
					list.add(map);
				}
			}
			parentDef = parentDef.getParentDef();
		}
		return list;
	}

	/**
	 * put variable value into the map specified by scope. 
	 * <br>it will be overwritten if key is same.<br>
	 * <p><pre><code>
	 * 	addVariable( "transaction", "X", 123);    var Y=${X+1};<br>
	 * </code></pre></p><br>
	 * @param scope scope of variable
	 * @param key  the key of variable. 
	 * @param value value of variable.
	 */
	public void addVariable(String scope, String key, Object value) {

		// Scope is lower-cased and trimmed. An unrecognized name stores nothing.
		if (!StringUtil.isEmpty(scope)) {
			scope = scope.toLowerCase().trim();
			if ("global".equals(scope)) {
				globalMap.put(key, value);
			} else if ("transaction".equals(scope)) {
				transactionMap.put(key, value);
			} else if ("step".equals(scope)) {
				stepMap.put(key, value);
			} else if ("transition".equals(scope)) {
				transitionMap.put(key, value);
			}
		} else {
			// With no scope given, the "__scope" variable picks the target, and when it is unset
			// the value goes to transition. Its value must be a String and is compared exactly.
			// Only "transition", "step" or "transaction" store anything, so "global" or "Step"
			// drops the value.
			Object obj = getVariable("__scope");
			if (obj == null) {
				transitionMap.put(key, value);
			} else {
				String defaultScope = (String)obj;
				if (defaultScope.equals("transition")) {
					transitionMap.put(key, value);
				} else if (defaultScope.equals("step")) {
					stepMap.put(key, value);
				} else if (defaultScope.equals("transaction")) {
					transactionMap.put(key, value);
				}
			}
		}
	}
	
	/**
	 * get variable value in order of transition,step,transaction and global.
	 * @param key
	 * @return
	 */
	public Object getVariable(String key) {

		// containsKey, not a null check, decides the match. A key bound to null in a narrower
		// scope therefore hides a wider one: transition X=null and global X=5 give null.
		if (transitionMap.containsKey(key)) {
			return transitionMap.get(key);
		}
		if (stepMap.containsKey(key)) {
			return stepMap.get(key);
		}
		if (transactionMap.containsKey(key)) {
			return transactionMap.get(key);
		}
		if (globalMap.containsKey(key)) {
			return globalMap.get(key);
		}
		return null;
	}
	
	/**
	 * remove key-value pair from specified scope.
	 * when scope is empty , nothing will happen.
	 * @param key
	 */
	public void remove(String scope, String key) {

		// An unrecognized scope name also leaves every map unchanged.
		if (!StringUtil.isEmpty(scope)) {
			scope = scope.toLowerCase().trim();
			if ("global".equals(scope)) {
				globalMap.remove(key);
			} else if ("transaction".equals(scope)) {
				transactionMap.remove(key);
			} else if ("step".equals(scope)) {
				stepMap.remove(key);
			} else if ("transition".equals(scope)) {
				transitionMap.remove(key);
			}
		}
	}

	/**
	 * @return the resource
	 */
	public IResource getResource() {
		// Created lazily, so this never returns null, even after setResource(null).
		if (resource == null) {
			resource = new GenericResource();
		}
		return resource;
	}

    public Object getObject(){
		return getResource().getObject();
    }
    public void setObject(Object obj){
    		getResource().setObject(obj);
    }    
	/**
	 * @return the connections
	 */
	public Map<String, ConnectionAdaptor> getConnectionAdaptors() {
		return connectionAdaptors;
	}

	/**
	 * @param connectionAdaptors
	 *            the connections to set
	 */
	public void setConnections(Map<String, ConnectionAdaptor> connectionAdaptors) {
		// Replaces the map itself, so later adds through getConnectionAdaptors go into the map
		// passed here.
		this.connectionAdaptors = connectionAdaptors;
	}

	public IInterfaceDef getInterfaceDef() {
		return interfaceDef;
	}

	public void setInterfaceDef(IInterfaceDef interfaceDef) {
		this.interfaceDef = interfaceDef;
	}

	public ErrorCodes getErrorCodes() {
		return errorCodes;
	}

	public void setErrorCodes(ErrorCodes errorCodes) {
		this.errorCodes = errorCodes;
	}

	/**
	 * @param resource
	 *            the resource to set
	 */
	public void setResource(IResource resource) {
		this.resource = resource;
	}

	/**
	 * @return the globalMap
	 */
	public Map<String, Object> getGlobalMap() {
		return globalMap;
	}

	/**
	 * @return the transactionMap
	 */
	public Map<String, Object> getTransactionMap() {
		return transactionMap;
	}

	/**
	 * @return the stepMap
	 */
	public Map<String, Object> getStepMap() {
		return stepMap;
	}

	/**
	 * @return the transitionMap
	 */
	public Map<String, Object> getTransitionMap() {
		return transitionMap;
	}


	/**
	 * @param globalMap
	 *            the globalMap to set
	 */
	public void setGlobalMap(Map<String, Object> globalMap) {
		this.globalMap = globalMap;
	}

	/**
	 * @param transactionMap
	 *            the transactionMap to set
	 */
	public void setTransactionMap(Map<String, Object> transactionMap) {
		this.transactionMap = transactionMap;
	}

	/**
	 * @param stepMap
	 *            the stepMap to set
	 */
	public void setStepMap(Map<String, Object> stepMap) {
		this.stepMap = stepMap;
	}

	/**
	 * @return the currentInstance
	 */
	public Object getCurrentInstance() {
		return currentInstance;
	}

	/**
	 * @param currentInstance
	 *            the currentInstance to set
	 */
	public void setCurrentInstance(Object currentInstance) {
		this.currentInstance = currentInstance;
		// The field is assigned before the via expression runs, so the expression resolves against
		// the new instance's foreach variables. A non-empty via needs elParser to be set first. An
		// empty via or a non-executable instance leaves the current object as it was.
		if(currentInstance instanceof IExecutableInstance){
			// the instance's "via" expression selects the current object
			IExecutableInstance instance =  (IExecutableInstance) currentInstance;
			String via = instance.getIDef().getVia();
			if(!StringUtil.isEmpty(via)){
				this.setObject(elParser.getExPression(this, via, null));
			}
		}
	}

	/**
	 * @param transitionMap
	 *            the transitionMap to set
	 */
	public void setTransitionMap(Map<String, Object> transitionMap) {
		this.transitionMap = transitionMap;
	}

	/**
	 * add code table to context.
	 * @param tableName
	 * @param table
	 */
	public void addCodeTable(String tableName, Map<String, String> table) {
		codetableMap.put(tableName, table);
	}

	/**
	 * get code table value according to it's key.
	 * @param tableName
	 * @param key
	 * @return
	 */
	public String getCodeTableValue(String tableName, String key) {

		// Seeds the shared code tables with this context's tables when they are unset or empty.
		if (StaticInfomation.getDynamicCodeTabe() == null
		|| StaticInfomation.getDynamicCodeTabe().size() == 0) {
			StaticInfomation.setDynamicCodeTabe(codetableMap);
		}
		// Lookup order is this context's tables, then the shared tables, then the SQL registered
		// for the table name in dynamicCodetableMap. A table with none of these throws
		// InterfaceException 00201.
		Map<String, String> map = codetableMap.containsKey(tableName) ? codetableMap.get(tableName)
				: StaticInfomation.getDynamicCodeTabe().get(tableName);
		String value = null;
		if (map == null) {
			String sql = dynamicCodetableMap.get(tableName);
			if (StringUtil.isEmpty(sql)) {
				throw new InterfaceException("00201", new StringBuilder()
								.append("codetable [")
								.append(tableName)
								.append("] sql is null.")
								.toString());
			}

			Map<String, String> dynamicMap = getDynamicMap(sql);
			value = dynamicMap.get(key);
			// The queried table is cached in the shared tables under tableName, so later lookups
			// for it skip the query.
			StaticInfomation.getDynamicCodeTabe().put(tableName, dynamicMap);
		} else {
			value = map.get(key);
		}
		return value;
	}

	/**
	 * Runs the query on the resource's connection. An SQLException is printed and null is
	 * returned.
	 */
	public Map<String, String> getDynamicMap(String sql) {

		try {
			JdbcExecutor excutor = new JdbcExecutor(this, this.getResource().getConnection());
			return excutor.executeQueryForCodeTables(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Map<String, String> getDynamicCodetableMap() {
		return dynamicCodetableMap;
	}

	public void setDynamicCodetableMap(Map<String, String> dynamicCodetableMap) {
		this.dynamicCodetableMap = dynamicCodetableMap;
	}

	/**
	 * create a new context with copies of the variables, the interface definition and the error codes.
	 */
	public Context clone() {

		// Copies only the four scope maps plus the interface definition and error codes. Values
		// are shared, not copied. Foreach variables, connections, resource, EL parser and code
		// tables start empty or unset.
		Context context = new Context();
		Set<Entry<String, Object>> set = globalMap.entrySet();
		Iterator<Entry<String, Object>> it = set.iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			context.addVariable("global", entry.getKey(), entry.getValue());
		}

		set = transactionMap.entrySet();
		it = set.iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			context.addVariable("transaction", entry.getKey(), entry.getValue());
		}

		set = stepMap.entrySet();
		it = set.iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			context.addVariable("step", entry.getKey(), entry.getValue());
		}
		
		set = transitionMap.entrySet();
		it = set.iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			context.addVariable("transition", entry.getKey(), entry.getValue());
		}
		
		context.setInterfaceDef(interfaceDef);
		context.setErrorCodes(errorCodes);

		return context;
	}
	/**
	 * transform the main context to subtransaction context after subtransaction return result.
	 * @param context
	 */
	public void copy(Context context){

		// Merges into the existing maps. On a key present in both, the other context's value wins,
		// and keys found only here are kept. Foreach maps merge per tag the same way.
		this.getTransitionMap().putAll(context.getTransitionMap());
		this.getStepMap().putAll(context.getStepMap());
		this.getTransactionMap().putAll(context.getTransactionMap());
		this.getGlobalMap().putAll(context.getGlobalMap());
		for (Entry<String, Map<String, Object>> entry : context.foreachMap.entrySet()) {
			if (!foreachMap.containsKey(entry.getKey())) {
				foreachMap.put(entry.getKey(), new HashMap<String, Object>());
			}
			foreachMap.get(entry.getKey()).putAll(entry.getValue());
		}
	}
	public void setCodetableMap(Map<String, Map<String, String>> codeTables){
		codetableMap = codeTables;
	}
	
	/**
	 * @return the counterMap
	 */
	public Map<String, ICounterDef> getCounterMap() {
		return counterMap;
	}
	/**
	 * @param counterMap the counterMap to set
	 */
	public void setCounterMap(Map<String, ICounterDef> counterMap) {
		this.counterMap = counterMap;
	}
	/**
	 * @return the modulesMap
	 */
	public Map<String, IModuleDef> getModulesMap() {
		return modulesMap;
	}
	/**
	 * @param modulesMap the modulesMap to set
	 */
	public void setModulesMap(Map<String, IModuleDef> modulesMap) {
		this.modulesMap = modulesMap;
	}	
	/**
	 * get all the variables merged into one map; later scopes overwrite earlier ones in order of
	 * transaction, step, foreach, transition and global.
	 * @return
	 */
	public Map<String, Object> getVariableMap() {

		// Later putAll calls win, so precedence here differs from getVariable and global overrides
		// transition. For example, transition X=1 and global X=2 give getVariable("X")=1 but
		// getVariableMap().get("X")=2.
		variableMap.clear();
		Map<String, Object> transitionMap = getTransitionMap();
		Map<String, Object> stepMap = getStepMap();
		Map<String, Object> transactionMap = getTransactionMap();
		Map<String, Object> globalMap = getGlobalMap();
		List<Map<String, Object>> foreachMaps = getCurrentInstanceForeachMaps();
		
		variableMap.putAll(transactionMap);
		variableMap.putAll(stepMap);
		if(foreachMaps != null) {
			// Applied from the outermost foreach inward, so the innermost loop's value wins on a
			// shared key.
			for(int i = foreachMaps.size() -1;  i >= 0; i--) {
				variableMap.putAll(foreachMaps.get(i));
			}
		}
		variableMap.putAll(transitionMap);
		variableMap.putAll(globalMap);
		
		// "this", "super" and "system" are written last and replace any variables with those
		// names. getResource may create a GenericResource here.
		Object obj = this.getResource().getObject();
		
		variableMap.put("this", obj);	
		variableMap.put("super", this.getResource());
		variableMap.put("system", new Sys());
		
		return variableMap;
	}
	public String getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	
    /**
     * close all connections of DB.
     * @throws Exception 
     */
    public void closeAllConnection() throws Exception{
    	// Unlike closeConnectionAdaptors, a null adaptor value throws NullPointerException here,
    	// and an exception from one close skips the rest.
    	for(String key : connectionAdaptors.keySet()){
    		connectionAdaptors.get(key).close();
    	}
    }
    
    /**
     * roll back all connections of DB.
     * @throws Exception 
     */
    public void rollbackAllConnection() throws Exception{
    	// As in closeAllConnection, a null value or a failed rollback stops the loop.
    	for(String key : connectionAdaptors.keySet()){
    		connectionAdaptors.get(key).rollback();
    	}
    }
	public Map<String, Object> getInputMap() {
		return inputMap;
	}
	public Map<String, Object> getOutputMap() {
		return outputMap;
	}
	public void setInputMap(Map<String, Object> inputMap) {
		this.inputMap = inputMap;
	}
	public void setOutputMap(Map<String, Object> outputMap) {
		this.outputMap = outputMap;
	}
	public void closeJedis(){
		this.jedisManager.closeJedis();
	}
	public void closeTibco() throws Exception{
		// Getting the resource creates one if none is set. A missing "__TibcoProxy" parameter
		// makes this a no-op.
		TibcoProxy tibcoproxy =(TibcoProxy) this.getResource().getResourceParameter("__TibcoProxy");
		if(tibcoproxy!=null){
			tibcoproxy.close();
		}
	}
	public JedisManager getJedisManager() {
		return jedisManager;
	}
	public void setJedisManager(JedisManager jedisManager) {
		this.jedisManager = jedisManager;
	}
	
}
