/*
 * Represents a FieldDef with two extra XML attributes, key and srckey, and is serialized through
 * NullStringConverter. Its unique name is built only from the inherited etag.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.model.converter.NullStringConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("subfield")
@XStreamConverter(NullStringConverter.class)
public class SubfieldDef extends FieldDef implements Serializable ,ISubfieldDef{

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String key;

	
	@XStreamAsAttribute
	private String srckey;

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/**
	 * Reflection equality also covers the fields inherited from FieldDef, not only key and srckey.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean b = EqualsBuilder.reflectionEquals(this, obj);
		return b;
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
	
	/**
	 * For an etag of "AMT" this gives "subfield:AMT". Key and srckey play no part, so subfields
	 * with the same etag share the same unique string.
	 */
	@Override
	public String getUnique(){
		return new StringBuilder().append("subfield").append(":").append(this.getEtag()).toString();
	}

	@Override
	public String getSrckey() {
		return this.srckey;
	}

	@Override
	public void setSrckey(String srckey) {
	    this.srckey = srckey;
	}
}
