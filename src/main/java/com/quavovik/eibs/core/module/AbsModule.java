/*
 * Base for message modules that hold a raw payload, a module definition and a character encoding,
 * and convert the payload to or from a map of field values through the two abstract methods.
 * Constructors given no encoding take the JVM's file.encoding system property.
 */
package com.quavovik.eibs.core.module;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IModuleDef;

import java.util.Map;

public abstract class AbsModule {
	protected Object obj;
	protected IModuleDef moduleDef;
	protected String encoding;
	
	public AbsModule(IModuleDef moduleDef){
		this.encoding = System.getProperty("file.encoding");
		this.moduleDef = moduleDef;
	}
	
	public AbsModule(String encoding,IModuleDef moduleDef){
		this.encoding = encoding;
		this.moduleDef = moduleDef;
	}
	
	public AbsModule(Object obj,IModuleDef moduleDef){
		this.encoding = System.getProperty("file.encoding");
		this.obj = obj;
		this.moduleDef = moduleDef;	
	}
	
	public AbsModule(String encoding,Object obj,IModuleDef moduleDef){
		this.encoding = encoding;
		this.obj = obj;
		this.moduleDef = moduleDef;	
	}
	
	public abstract Map<String,Object> packModule();
	
	public abstract Map<String,Object> unpackModule();
	
	/**
	 * Looks the field up by etag in the definition's map and returns null when that etag has no
	 * entry.
	 */
	public IFieldDef getModuleFieldDefbyEtag(String etag){
		IFieldDef fieldDef =  moduleDef.getMap().get(etag);
		return fieldDef;
	}
}
