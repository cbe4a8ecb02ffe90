/*
 * Definition node with no fields whose unique key is always "continue".
 */
package com.quavovik.eibs.core.model.impl;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("continue")
public class ContinueDef extends AbsDef {
	public String getUnique() {
		return "continue";
	}
}
