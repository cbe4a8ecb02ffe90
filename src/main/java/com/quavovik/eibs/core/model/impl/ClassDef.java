/*
 * Serializable holder for three strings (classname, classtype and impl) with plain get and set
 * accessors and no other logic.
 */
package com.quavovik.eibs.core.model.impl;

import java.io.Serializable;

public class ClassDef implements Serializable {
	private static final long serialVersionUID = 1L;
	private String classname;
	private String classtype;
	private String impl;

	public String getclassname() {
		return classname;
	}

	public void setclassname(String classname) {
		this.classname = classname;
	}

	public String getclasstype() {
		return classtype;
	}

	public void setclasstype(String classtype) {
		this.classtype = classtype;
	}

	public String getimpl() {
		return impl;
	}

	public void setimpl(String impl) {
		this.impl = impl;
	}
}
