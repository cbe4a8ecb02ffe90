/*
 * Describes an identified transaction with a detail, expression, description, version and log
 * level. It holds an ordered list of steps, a process definition and a link to its interface
 * definition. Singleton and reload flags and a long timeout complete it.
 */
package com.quavovik.eibs.core.model;

import java.util.List;

public interface ITransactionDef extends IDefinition {

	public String getId();

	public void setId(String id);

	public String getDetail();

	public void setDetail(String detail);

	public String getExpression();

	public void setExpression(String expression);

	public List<IStepDef> getSteps();

	/**
	 * Together with the transaction list held by IInterfaceDef, this link lets a transaction and
	 * its interface definition reference each other.
	 */
	public IInterfaceDef getInterfaceDef() ;

	public void setInterfaceDef(IInterfaceDef interfaceDef) ;

	public void setSteps(List<IStepDef> steps);

	public String getDescription();

	public void setDescription(String description);

	public IProcessDef getProcessDef();

	public void setProcessDef(IProcessDef processDef);

	public String getVersion();

	public void setVersion(String version);

	public String getLogLevel();

	public void setLogLevel(String logLevel);
	
	public boolean isSingleton();

	public void setSingleton(boolean isSingleton);

	public long getTimeout();

	public void setTimeout(long timeout);
	
	public boolean isReload();

	public void setReload(boolean isreload);

}
