/*
 * Runs a user-defined function body in its own fresh Context. The constructor seeds
 * transaction-scope loop and error flags, copies the caller's __LOG variable, EL parser and
 * current instance, and so isolates the function's variables from the caller. executeFunctionDef
 * binds parameters to the declared input tags, runs each sub-step through handleSubList, and stops
 * once a return step sets isReturn.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.model.IReturnDef;
import com.quavovik.eibs.core.model.impl.FunctionDef;
import com.quavovik.eibs.core.service.Context;

public class CustomFunctionInstance extends FunctionInstance {

	private Object returnValue;
	private boolean isReturn = false;

	public CustomFunctionInstance(IFunctionDef def, Context context) {
		super(def);
		this.elParser = context.getElParser();
		this.context = new Context();
		this.context.addVariable("transaction", "____subStepErrorPrinted", false);
		this.context.addVariable("transaction", "____breakDone", true);
		this.context.addVariable("transaction", "____continueDone", true);
		this.context.addVariable("transaction", "__LOG", context.getVariable("__LOG"));
		this.context.setElParser(this.elParser);
		this.context.setCurrentInstance(context.getCurrentInstance());
	}

	@Override
	protected Object handleReturnDef(IReturnDef returnDef) {
		isReturn = true;
		return returnValue = super.handleReturnDef(returnDef);
	}

	@Override
	protected Object executeFunctionDef(Object[] params) {
		FunctionDef funcDef = (FunctionDef)def;
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// Parameters bind by position: params[i] is stored under the tag of input i with a
				// null scope.
				context.addVariable(null, funcDef.getInputs().get(i).getTag(), params[i]);
			}
		}
		for (IAbsDef sub : funcDef.getExecuteList()) {
			handleSubList(sub);
			// Stops at the first return step; if no return step runs, returnValue stays null and
			// null is returned.
			if (isReturn) {
				break;
			}
		}
		return returnValue;
	}

}
