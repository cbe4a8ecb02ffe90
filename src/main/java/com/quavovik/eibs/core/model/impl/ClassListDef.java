/*
 * Holds a list of ClassDef entries; the list is null until setclassList is called.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IClassListDef;

import java.util.List;

public class ClassListDef implements IClassListDef {
	private static final long serialVersionUID = 1L;
	private List<ClassDef> classlist;

	public List<ClassDef> getclassList() {
		return classlist;
	}

	public void setclassList(List<ClassDef> classlist) {
		this.classlist = classlist;
	}
}
