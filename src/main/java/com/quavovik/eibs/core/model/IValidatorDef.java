/*
 * Describes a validator node by id, condition string, error code and description. Its argument
 * definitions can be replaced as a list or added one at a time.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface IValidatorDef extends IAbsDef {

	public String getId();

	public void setId(String id);

	public String getCondition();

	public void setCondition(String condition);

	public String getErrorCode();

	public void setErrorCode(String errorCode);

	public String getDescription();

	public void setDescription(String description);

	public void addArgument(IArgumentDef argumentDef);

	public void setArguments(List<IArgumentDef> arguments);

	public List<IArgumentDef> getArguments();

}
