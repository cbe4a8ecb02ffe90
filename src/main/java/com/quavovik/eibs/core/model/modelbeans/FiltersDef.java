/*
 * Serializable bean that groups filter definitions under a string id and links them to an
 * interface definition. The filter list starts empty and is shared by reference through its
 * accessors. The id stays null until it is set.
 */
package com.quavovik.eibs.core.model.modelbeans;

import com.quavovik.eibs.core.model.IFilterDef;
import com.quavovik.eibs.core.model.IInterfaceDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FiltersDef implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	/**
	 * Transient, so it is skipped when serialized, reads back as null and must be reattached.
	 */
	private transient IInterfaceDef interfaceDefinition;
	private List<IFilterDef> filters = new ArrayList<IFilterDef>();
	
	/**
	 * @return the definition
	 */
	public IInterfaceDef getInterfaceDefinition() {
		return interfaceDefinition;
	}

	/**
	 * @param definition the definition to set
	 */
	public void setInterfaceDefinition(IInterfaceDef definition) {
		this.interfaceDefinition = definition;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public List<IFilterDef> getFilters() {
		return filters;
	}
	public void setFilters(List<IFilterDef> filters) {
		this.filters = filters;
	}
}
