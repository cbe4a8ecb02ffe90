/*
 * Serializable holder that pairs one connection-definitions bean with one filter-definitions bean.
 * Both start as new empty instances, so the getters return non-null values until a setter replaces
 * them.
 */
package com.quavovik.eibs.core.model.modelbeans;

import java.io.Serializable;

public class CommonsDef implements Serializable{
private static final long serialVersionUID = 1L;
	
	private ConnectionsDef connectionsDef = new ConnectionsDef();
	private FiltersDef filtersDef = new FiltersDef();

	public ConnectionsDef getConnectionsDef() {
		return connectionsDef;
	}

	public void setConnectionsDef(ConnectionsDef connectionsDef) {
		this.connectionsDef = connectionsDef;
	}

	public FiltersDef getFiltersDef() {
		return filtersDef;
	}

	public void setFiltersDef(FiltersDef filtersDef) {
		this.filtersDef = filtersDef;
	}
}
