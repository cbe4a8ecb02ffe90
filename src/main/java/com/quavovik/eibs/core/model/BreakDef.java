/*
 * Model node for a break element, which XStream maps to the "break" XML tag.
 */
package com.quavovik.eibs.core.model;

import com.quavovik.eibs.core.model.impl.AbsDef;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("break")
public class BreakDef extends AbsDef {

	@Override
	public String getUnique() {
		return "break";
	}

}
