/*
 * Base connection step that reads its settings from the properties of an IConnectionDef,
 * evaluating each raw value through the EL parser against the current Context. Call setIDef,
 * setContext and setElPaser before any property helper, because the helpers dereference
 * connectionDef, context and elParser. Typed getters return a caller default when a value is
 * empty. setTimeOut fills four timeout fields from optional properties and keeps the zero defaults
 * when a property is missing or zero. Public helpers format dates, read environment variables,
 * query XML files and generate beans.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.bean.ParseConfig;
import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.IExecutableDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.IConnectionInstance;
import com.quavovik.eibs.el.AbstractEL;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.StringUtil;
import com.quavovik.eibs.util.XmlUtil;

import org.dom4j.Document;

public class AbsConnection implements IConnectionInstance {
	
    
	/**
	 * Defaults for the timeout fields; a setter replaces one only when its property evaluates to a
	 * non-zero integer.
	 */
	private static final int		CLIENT_CONNECT_TIMEOUT			= 0;
	private static final int		CLIENT_RECEIVE_TIMEOUT			= 0;
	private static final int		CLIENT_SO_TIMEOUT				= 0;
	private static final int		DEFAULT_TIMEOUT			        = 0;
	
	
	protected int connectTimeout = CLIENT_CONNECT_TIMEOUT;
	protected int receiveTimeout = CLIENT_RECEIVE_TIMEOUT;
	protected int soTimeout = CLIENT_SO_TIMEOUT;
	protected int default_timeout = DEFAULT_TIMEOUT;
	
	/**
	 * Assigned by setIDef, which casts any IExecutableDef to IConnectionDef; a def of another type
	 * fails there with ClassCastException.
	 */
	protected IConnectionDef connectionDef;
    protected Context context;
    protected ILog logger = TrnLogFactory.getTrnLog();
    protected AbstractEL elParser;
    
    @Override
	public void setContext(Context context) {
		this.context = context;
	}   
    
    @Override
	public void setIDef(IExecutableDef ExecutableDef) {
		this.connectionDef = (IConnectionDef)ExecutableDef;
	}
    
    @Override
	public IExecutableDef getIDef() {
		return connectionDef;
	}

    /**
     * Does nothing here; subclasses provide the actual work.
     */
    @Override
	public void execute(Context context) {
	
    }
    
    protected String returnClassName() {
		return this.getClass().getName();
	}
    
    
    /**
     * The type is lower-cased, so "TCP" and "tcp" compare equal; when StringUtil.isEmpty reports
     * it empty, this logs and throws code 00302.
     */
    protected String getType() throws InterfaceException {
    	String type = connectionDef.getType();
    	
    	if (StringUtil.isEmpty(type)) {
    		logger.error(context, "Type attribute of " + returnClassName() + " is null.");
    		throw new InterfaceException("00302");
    	}
    	
    	return type.toLowerCase();
    }
    
    
    /**
     * A missing property is allowed only when canBeEmpty is true; otherwise this logs and throws
     * code 00301.
     */
    protected IPropertyDef getProperty(String name, boolean canBeEmpty) throws InterfaceException {
    	IPropertyDef prop = connectionDef.getProperty(name);
    	
    	if (!canBeEmpty && prop == null) {
    		logger.error(context, returnClassName() + " lack "  + name + " property.");
    		throw new InterfaceException("00301");
    	}
    	
    	return prop;
    }
    
    
    protected IPropertyDef getProperty(String name) {
    	return getProperty(name, false);
    }
    
    
    protected String getPropertyValue(String name) {
    	return getPropertyValue(getProperty(name));
    }
    
    protected String getPropertyValue(String name,boolean canBeEmpty) {
    	return getPropertyValue(getProperty(name,canBeEmpty));
    }
    
    /**
     * An empty value returns flg; otherwise Boolean.valueOf applies, so any text other than "true"
     * (any case) gives false, e.g. "yes" gives false.
     */
    public boolean getPropertyValueBoolean(String name,boolean flg){
    	String value =  getPropertyValue(name,true);
    	if (StringUtil.isEmpty(value)){
    		return flg;
    	}else{
    		return Boolean.valueOf(value);
    	}
    	
    }
    
    /**
     * Non-numeric text such as "10s" makes Integer.parseInt throw NumberFormatException.
     */
    public int getPropertyValue(String name,int val){
    	String value =  getPropertyValue(name,true);
    	if (StringUtil.isEmpty(value)){
    		return val;
    	}else{
    		return Integer.parseInt(value);
    	}
    	
    }
    
    public String getPropertyValue(String name,String val){
    	String value =  getPropertyValue(name,true);
    	if (StringUtil.isEmpty(value)){
    		return val;
    	}else{
    		return value;
    	}
    	
    }
    
    /**
     * A missing property and a null EL result both give "", so callers cannot tell them apart; a
     * result of Integer 30 becomes "30".
     */
    protected String getPropertyValue(IPropertyDef prop) {
    	if (prop == null){
    		return "";
    	}
    	
    	Object result = elParser.getExPression(context, prop.getValue(), null);
    	String value = result == null ? "" : result + "";
    	
    	return value;
    }
    
    /**
     * Same evaluation, but the result keeps its type, and a missing property gives null instead of
     * "".
     */
    protected Object getPropertyValueOfObject(IPropertyDef prop) {
    	if (prop == null){
    		return null;
    	}
    	
    	Object value = elParser.getExPression(context, prop.getValue(), null);
    	
    	return value;
    }
    
    
    /**
     * The property is required; an empty value makes Integer.valueOf throw NumberFormatException.
     */
    protected int getPropertyValueInt(String name) {
    	return Integer.valueOf(getPropertyValue(name));
    }
    
    
    /**
     * An empty value gives 0, which the timeout setters treat as not configured.
     */
    protected int getPropertyValueInt(String name,boolean canBeEmpty) {    	
    	String str = getPropertyValue(name,canBeEmpty);
    	if (StringUtil.isEmpty(str)){
    		return 0;
    	}else{
    		return Integer.valueOf(str);
    	}
    
    }
    
    
    /**
     * Stores the evaluated required property under its own name in the given scope; the
     * one-argument form passes a null scope.
     */
    protected void addProp2Context(String scope, String name) {
    	String nam = getPropertyValue(name);
        context.addVariable(scope, name, nam);
    }
    
    protected void addProp2Context(String name) {
        addProp2Context(null, name);
    }
    
    protected void setTimeOut() {
    	setConnectTimeOut();
		setReceiveTimeOut();
		setSoTimeOut();
		setDefaultTimeOut();
		
    }
    
    /**
     * The local variable shadows the field, hence this.; connect_timeout "5000" sets 5000, while a
     * missing value or "0" keeps the current value.
     */
    protected void setConnectTimeOut() {
		int connectTimeout = getPropertyValueInt("connect_timeout", true);
		
		if (connectTimeout != 0) {
			this.connectTimeout = connectTimeout;
		}
		logger.debug(context, "Connect timeout = " + this.connectTimeout);
	}

	protected void setReceiveTimeOut() {
		int receiveTimeout = getPropertyValueInt("receive_timeout", true);
		
		if (receiveTimeout != 0) {
			this.receiveTimeout = receiveTimeout;
		}
		logger.debug(context, "Receive timeout = " + this.receiveTimeout);
	}
	
	protected void setSoTimeOut() {
		int soTimeout = getPropertyValueInt("so_timeout", true);
		
		if (soTimeout != 0) {
			this.soTimeout = soTimeout;
		}
		logger.debug(context, "soTimeout timeout = " + this.soTimeout);
	}
	
	protected void setDefaultTimeOut() {
		int default_timeout = getPropertyValueInt("default_timeout", true);
		
		if (default_timeout != 0) {
			this.default_timeout = default_timeout;
		}
		logger.debug(context, "Default timeout = " + this.default_timeout);
	}
    
	/**
	 * Parses the config file at configpath and writes generated Java beans and classes into
	 * generatepath, logging through the context's bean log.
	 */
	public void GenerateBeans(String configpath,String generatepath){
		
		ParseConfig parseConfig = new ParseConfig();
		
		parseConfig.setLogger(BeaLogFactory.getBeaLog(context));
		
		parseConfig.generateJavaBeanAndClass(parseConfig.parse(configpath),generatepath);
		
	}
	
	public String formatNow(String pattern){		
		return DateUtil.formatNow(pattern);
	}
	
	public String formatNow(){		
		return DateUtil.formatNow(DateUtil.defaultFormate);
	}
	
	public String getenv(String name){		
		return System.getenv(name);
	}
	
	/**
	 * The xpath must match a node, because the text of the first match is read directly.
	 */
	public String getExtXmlValue(String filename,String xpath){
		Document doc = XmlUtil.getDocument(filename);
		return doc.selectSingleNode(xpath).getText();
	}

	@Override
	public void setElPaser(AbstractEL apacheEL) {
		this.elParser = apacheEL;
		
	}
	

   

   
}
