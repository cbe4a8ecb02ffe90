/*
 * Describes a convertor node with a tag, scope, value, error code and description. Its argument
 * definitions can be replaced as a whole list or added one at a time.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface IConvertorDef extends IAbsDef {

	public String getTag();

	public void setTag(String tag);

	public String getScope();

	public void setScope(String scope);

	public String getValue();

	public void setValue(String value);

	public String getErrorCode();

	public void setErrorCode(String errorCode);

	public String getDescription();

	public void setDescription(String description);

	public void addArgument(IArgumentDef argumentDef);

	public void setArguments(List<IArgumentDef> arguments);

	public List<IArgumentDef> getArguments();

}
