/*
 * Serializable bean holding a list of convertor definitions and a transient link to an interface
 * definition. The list is passed by reference through its accessors, so adding to the returned
 * list changes this bean. The link is not written when serialized and comes back null.
 */
package com.quavovik.eibs.core.model.modelbeans;

import com.quavovik.eibs.core.model.IConvertorDef;
import com.quavovik.eibs.core.model.IInterfaceDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConvertorsDef implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public List<IConvertorDef> convertors = new ArrayList<IConvertorDef>();
	private transient IInterfaceDef interfaceDefinition;
	
	public List<IConvertorDef> getConvertors() {
		return convertors;
	}
	public void setConvertors(List<IConvertorDef> convertors) {
		this.convertors = convertors;
	}
	public IInterfaceDef getInterfaceDefinition() {
		return interfaceDefinition;
	}
	public void setInterfaceDefinition(IInterfaceDef interfaceDefinition) {
		this.interfaceDefinition = interfaceDefinition;
	}
}
