/*
 * Contract for running a transaction definition: the definition, interface and transaction ids,
 * context and EL parser each have a setter, and execute takes no arguments and returns nothing.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;

public interface ITransactionInstance {

	public static final String EXCEPTION_STEP_SYMBOL = "exception";

	ITransactionDef getDef();
	void setDef(ITransactionDef def);
	String getInterfaceId();
	String getTransactionId();
	Context getContext();
	void execute();
	public void setInterfaceId(String interfaceId);
	public void setTransactionId(String transactionId);
	public void setContext(Context context);
	public void setElParser(ApacheEL elParser);
}
