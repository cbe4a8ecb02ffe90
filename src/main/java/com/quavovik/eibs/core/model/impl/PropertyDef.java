/*
 * Holds a named property from a "property" XML element, with name and value as attributes and
 * arguments as implicit child elements. getValue decrypts the stored value through XPwdCoder for
 * password-style names, so whatever setValue or the XML supplies is the stored, possibly
 * encrypted, form.
 */
package com.quavovik.eibs.core.model.impl;

import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.factory.parser.impl.XPwdCoder;
import com.quavovik.eibs.util.StringUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("property")
public class PropertyDef implements IPropertyDef,Serializable{

	private static final long serialVersionUID = 1L;

	@XStreamAsAttribute
	private String name;
	@XStreamAsAttribute
	private String value;
	@XStreamOmitField
	private String scope;

	@XStreamOmitField
	private String encrypt;

	@XStreamOmitField
	private String flg;


	@XStreamImplicit
	private List<IArgumentDef> arguments  = new ArrayList<IArgumentDef>();
	
	public PropertyDef(){}
	
	public PropertyDef(String name,String value){
		super();
		this.name = name;
		this.value = value;
	}


	@Override
	public String getEncrypt() {
		return encrypt;
	}

	@Override
	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * The name must be non-null. The name "xpassword" is always decrypted, using "DES" when
	 * encrypt is empty. Other names beginning with "x" are decrypted with encrypt only when it is
	 * set. For example, "xkey" with no encrypt, or any name not starting with "x", returns the
	 * stored text unchanged.
	 */
	@Override
	public String getValue() {
		if(name.equals("xpassword")){
			return new XPwdCoder().decrypt(value,StringUtil.isEmpty(encrypt) ? "DES" :encrypt);
		}else if(!StringUtil.isEmpty(encrypt)&&name.startsWith("x")){
	    	 return new XPwdCoder().decrypt(value,encrypt);
		}else{
	    	 return value;
	    }
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getScope() {
		return scope;
	}
	@Override
	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public List<IArgumentDef> getArguments() {
		return arguments;
	}

	@Override
	public void setArguments(List<IArgumentDef> arguments) {
		this.arguments = arguments;
	}

	/**
	 * Reflection compares the raw stored value, not the decrypted one, as well as the omitted
	 * fields scope, encrypt and flg.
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
	@Override
	public String getFlg() {
		return flg;
	}
	@Override
	public void setFlg(String flg) {
		this.flg = flg;
	}
}
