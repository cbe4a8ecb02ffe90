/*
 * Describes a named property with a value, scope, argument list, encrypt setting and flg string.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface IPropertyDef {
	/**
	 * As an interface field, this string is implicitly public, static and final, so every
	 * implementer shares the same constant.
	 */
	public final static String ENCRYPT_PRE = "x";

	public String getName();

	public void setName(String name);

	public String getValue();

	public void setValue(String value);

	public String getScope();

	public void setScope(String scope);

	public List<IArgumentDef> getArguments();

	public void setArguments(List<IArgumentDef> arguments);
	
    public String getEncrypt();

    public void setEncrypt(String encrypt);

    public String getFlg();

	public void setFlg(String flg);

}
