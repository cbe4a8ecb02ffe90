/*
 * Serializable bean holding a list of connection definitions and a link to an interface
 * definition. The list starts empty and is handed out and replaced by reference. The interface
 * link is transient, so it reads back as null after deserialization and must be set again.
 */
package com.quavovik.eibs.core.model.modelbeans;

import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.IInterfaceDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionsDef implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public List<IConnectionDef> connections = new ArrayList<IConnectionDef>();
	private transient IInterfaceDef interfaceDefinition;
	
	public List<IConnectionDef> getConnections() {
		return connections;
	}

	public void setConnections(List<IConnectionDef> connection) {
		this.connections = connection;
	}

	public IInterfaceDef getInterfaceDefinition() {
		return interfaceDefinition;
	}

	public void setInterfaceDefinition(IInterfaceDef interfaceDefinition) {
		this.interfaceDefinition = interfaceDefinition;
	}
}
