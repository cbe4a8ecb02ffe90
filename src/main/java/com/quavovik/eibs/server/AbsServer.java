/*
 * Base for server threads built from a service definition; it holds the context, definition,
 * expression parser and logger. Its typed getters read the definition's property map and return
 * the given default when a value is null or empty. getRequiredPropertyValue logs and throws
 * InterfaceException 00301 when the value is null.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.util.StringUtil;

public abstract class AbsServer extends Thread implements IServerInstance{
    protected ILog logger;

    protected Context context;

    protected IServiceDef serviceDef;

    /**
     *  接收超时的时间。
     */
    protected int receiveTimeout;

    /**
     *  连接超时的时间。
     */
    protected int connectTimeout;

    protected Object[] args;

    protected ApacheEL elParser;

    public AbsServer(Context context, IServiceDef serviceDef, ApacheEL elParser){
        this.context = context;
        this.elParser = elParser;
        this.logger = TrnLogFactory.getTrnLog();
        this.serviceDef=serviceDef;
    }

    public String getPropertyValue(String name){
        // Map values must be Strings; any other type fails the cast with ClassCastException.
        return (String)this.serviceDef.getPropertyMap().get(name);
    }

    public boolean getPropertyValue(String name,boolean flg){
		String value = (String)serviceDef.getPropertyMap().get(name);
		if (StringUtil.isEmpty(value)){
			return flg;
		}else{			
			// Any text other than "true" in any case gives false, not the default.
			return Boolean.valueOf(value);
		}
	}

	public int getPropertyValue(String name,int val){
		String value = (String)serviceDef.getPropertyMap().get(name);
		if (StringUtil.isEmpty(value)){
			return val;
		}else{
			// Non-numeric text throws NumberFormatException instead of falling back to the
			// default.
			return Integer.parseInt(value);
		}
	}
	
	public String getPropertyValue(String name,String val){
		String value = (String)serviceDef.getPropertyMap().get(name);
		if (StringUtil.isEmpty(value)){
			return val;
		}else{
			return value;
		}
	}

	public String getRequiredPropertyValue(String name){
		String p=getPropertyValue(name);
		// Only null counts as missing, so an empty string is returned as present.
		if(p==null){
			logger.error(this.context, "service ["+this.serviceDef.getId()+"] lack "+name+" property.");
			throw new InterfaceException("00301");
		}
		return p;
	}

	public Object[] getArgs(){
		return args;
	}

	public void setArgs(Object[] args){
		this.args = args;
	}

}
