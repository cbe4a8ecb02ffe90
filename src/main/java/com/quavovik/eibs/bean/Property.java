/*
 * Carries the name, type and header text of one generated field or parameter, compared by value.
 */
package com.quavovik.eibs.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * 生成类的属性/方法参数：名称、类型，以及web service参数是否放在soap头中（header）
 */
public class Property implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String header;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public boolean equals(Object obj) {
		// The check uses instanceof, so subclass instances can match. All three fields are
		// compared null-safely, so two Property objects with nothing set are equal.
		if (!(obj instanceof Property))
			return false;
		Property p = (Property) obj;
		return Objects.equals(name, p.name) && Objects.equals(type, p.type) && Objects.equals(header, p.header);
	}
}
