/*
 * Keeps SysCode entries unique by id, in insertion order: an entry whose id is already present
 * replaces the old one in place, and any other entry is appended. Equality and hash code compare
 * the list field reflectively.
 */
package com.quavovik.eibs.core.exception;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ErrorCodes implements Serializable {

	private static final long serialVersionUID = 1L;

	List<SysCode> sysCodes = new ArrayList<SysCode>();

	public List<SysCode> getSysCodes() {
		return sysCodes;
	}

	public void setSysCodes(List<SysCode> sysCodes) {
		this.sysCodes = sysCodes;
	}

	public void addSysCode(SysCode sysCode) {
		int curSize = sysCodes.size();
		String id = sysCode.getId();
		int i = 0;
		for(; i< curSize; i++) {
			if(id.equals(sysCodes.get(i).getId())) {
				sysCodes.set(i, sysCode);
				break;
			}
		}
		// The loop leaves i equal to curSize only when no id matched. For example, with ids [A,B],
		// adding B replaces index 1, while adding C gives [A,B,C].
		if(i == curSize) {
			sysCodes.add(sysCode);
		}
	}

	public void addSysCodes(List<SysCode> sysCodes) {
		// Only the entries present before the call are searched, so two inputs that share an id
		// are both appended.
		int curSize = this.sysCodes.size();
		for(int i = 0; i < sysCodes.size(); i++) {
			SysCode sysCode = sysCodes.get(i);
			String id = sysCode.getId();
			int j = 0;
			for(; j < curSize; j++) {
				if(id.equals(this.sysCodes.get(j).getId())){
					this.sysCodes.set(j, sysCode);
					break;
				}
			}
			if(j == curSize) {
				this.sysCodes.add(sysCode);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		 return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
