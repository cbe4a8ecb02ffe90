/*
 * Describes a step node with an id, a level, a link to a transaction and an ordered list of nodes
 * to execute. IN_TYPE and OUT_TYPE are shared string constants.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface IStepDef extends IAbsDef {

	public String IN_TYPE = "in";

	public String OUT_TYPE = "out";

	public String getId();

	public void setId(String id);

	public ITransactionDef getTransaction() ;

	public void setTransaction(ITransactionDef transaction) ;

	public String getLevel();

	public void setLevel(String level);

	public List<IAbsDef> getExecuteList();

	public void setExecuteList(List<IAbsDef> executeList) ;

}
