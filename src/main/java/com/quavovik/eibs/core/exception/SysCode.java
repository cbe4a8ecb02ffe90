/*
 * Plain value object for one error code entry: an id, its reference text and a description.
 */
package com.quavovik.eibs.core.exception;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 错误码: errorCodes.xml中的&lt;sysCode id ref/&gt;, ref形如"接口id.外部错误码,..."; errorText为错误描述
 */
public class SysCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String ref;
	private String errorText;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	@Override
	public boolean equals(Object obj) {
		// Commons Lang compares the fields by reflection and skips static ones such as
		// serialVersionUID. hashCode uses the same reflective approach, so equal codes hash alike
		// in sets and maps.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
