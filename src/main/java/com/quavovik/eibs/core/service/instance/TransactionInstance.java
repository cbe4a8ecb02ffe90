/*
 * Runs one configured transaction against a shared Context and leaves the outcome in the context's
 * result message. A static registry keeps one instance per "interfaceId_transactionId" key;
 * getInstance swaps in the new definition and context, then executes, and singleton transactions
 * also serialize on a per-key monitor from getLock. A transaction either walks a process tree of
 * tasks, foreach and if nodes, or runs its steps in order, with the "exception" and "__finally"
 * steps kept aside. Each step item passes through runStepSubDef, which loads executable classes by
 * reflection, retries them, and dispatches loops, conditions, logs, break and continue. Failures
 * go through handleExpcetion, which rolls back and writes an error code, and any code other than
 * "00000" diverts control to the exception step.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.exception.SysCode;
import com.quavovik.eibs.core.model.BreakDef;
import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IExecutableDef;
import com.quavovik.eibs.core.model.IForeachDef;
import com.quavovik.eibs.core.model.IIfDef;
import com.quavovik.eibs.core.model.ILogDef;
import com.quavovik.eibs.core.model.IProcessDef;
import com.quavovik.eibs.core.model.IStepDef;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.model.IWhileDef;
import com.quavovik.eibs.core.model.impl.ContinueDef;
import com.quavovik.eibs.core.model.impl.ProcessDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.impl.AbsFilter;
import com.quavovik.eibs.el.AbstractEL;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.util.ExceptionUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionInstance implements ITransactionInstance {

	/**
	 * Fallback package for resolving executable class names when the interface definition gives no
	 * base package of its own.
	 */
	private String defaultBasePackage = "com.quavovik.eibs.core.service.instance.impl";
	
	private ITransactionDef def;
	
	private IProcessDef processDef;
	
	private String interfaceId;
	
	private String transactionId;
	
	protected Context context;
	
	protected ILog logger;
	
	protected AbstractEL elParser;
	
	protected String basePackage;
	
	/**
	 * Set once the process exception task has run, so later process items become no-ops;
	 * executeProcess resets it before every run.
	 */
	private boolean exceptionHandled = false;
	
	private Object lock = new Object();
	
	/**
	 * Instances cached by "interfaceId_transactionId"; read and written only inside the static
	 * synchronized methods, which share the class monitor.
	 */
	private static Map<String,TransactionInstance> map = new HashMap<String,TransactionInstance>();
	
	/**
	 * One monitor object per "interfaceId_transactionId" key, created on first request and kept
	 * for the life of the class.
	 */
	private static Map<String, Object> lockMap = new HashMap<String, Object>();
	
	/**
	 * Repeated calls for the same key return the same object, e.g. interface "A" with transaction
	 * "T1" always maps to key "A_T1", so all singleton runs of that pair contend on one monitor.
	 */
	public synchronized static Object getLock(ITransactionDef def){
		Object lock = null;
		String key = new StringBuilder(String.valueOf(def.getInterfaceDef().getId())).append("_").append(def.getId()).toString();
		if(!lockMap.containsKey(key)){
			lock = new Object();
			lockMap.put(key, lock);
		}
		return lockMap.get(key);
	}

	/**
	 * Returns nothing; it looks up or creates the cached instance and runs it. Because execute is
	 * called while the static class monitor is held, every run started here finishes before
	 * another call through this method can begin.
	 */
	public synchronized static void getInstance(ITransactionDef def,Context context){
		String key = new StringBuilder(String.valueOf(def.getInterfaceDef().getId())).append("_").append(def.getId()).toString();
		TransactionInstance transinstance = null;
		if(!map.containsKey(key)){
			transinstance = new TransactionInstance(def,context);
			map.put(key, transinstance);
		}else{
			transinstance = map.get(key);
		}
		// Only the definition and context are replaced; interfaceId, transactionId, logger,
		// elParser and basePackage keep the values set when the instance was first built.
		transinstance.setDef(def);
		transinstance.setContext(context);
		transinstance.execute();
	}
	
	public TransactionInstance() {
		
	}
	
	/**
	 * Requires a definition whose interface definition is set and a context that supplies the EL
	 * parser; both are read immediately.
	 */
	public TransactionInstance(ITransactionDef def,Context context) {
		this.def = def;
		this.context = context;
		this.logger = TrnLogFactory.getTrnLog();
		this.elParser = context.getElParser();
		this.interfaceId = def.getInterfaceDef().getId();
		this.transactionId = def.getId();
		this.basePackage = def.getInterfaceDef().getBasePackage();
		if(StringUtil.isEmpty(basePackage)){
			this.basePackage = defaultBasePackage;
		}
	}
	
	

	@Override
	public ITransactionDef getDef() {
		return def;
	}

	@Override
	public void setDef(ITransactionDef def) {
		this.def = def;
	}

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	@Override
	public String getInterfaceId() {
		return interfaceId;
	}

	@Override
	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	@Override
	public String getTransactionId() {
		return transactionId;
	}

	@Override
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	
	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setElParser(ApacheEL elParser) {
		this.elParser = elParser;
	}

	/**
	 * Singleton definitions lock on the shared per-key monitor from getLock, not on this
	 * instance's own lock field, so separate instances with the same key still exclude each other.
	 */
	@Override
	public void execute(){
		if (this.def.isSingleton()) {
			Object lock = getLock(this.def);
			synchronized (lock) {
				excuteWithoutLock();	
			}
		} else {
			excuteWithoutLock();
		}
	}
	
	public void excuteWithoutLock() {
		excuteTransaction();
	}

	/**
	 * Serializes on this instance's private monitor rather than the per-key one and logs that the
	 * transaction is singleton before running.
	 */
	public void excuteWithLock() {
		synchronized(lock){
			logger.info(context, new StringBuilder("<--------  Interface of [").append(interfaceId).
					append("_").append(transactionId).append("] is singleton !!!  -------->").toString());
			excuteTransaction();
		}
	}
	
	public void excuteTransaction() {
		logger.info(context,new StringBuilder("############Execution transaction [")
					.append(transactionId).append("] in interface [").append(context.getVariable("interfaceName"))
					.append("].").append("############").toString());
		// Resets per-run flags in transaction scope; both break and continue flags true mean
		// nothing is pending, which runStepSubDef needs before it will run any item.
		context.addVariable("transaction", "socket_timeout_occurs", false);
		context.addVariable("transaction", "____subStepErrorPrinted", false);
		context.addVariable("transaction","____breakDone",true);
		context.addVariable("transaction","____continueDone",true);
		// Kept in a field because executeStep and the process walkers read its exception task
		// name.
		processDef = def.getProcessDef();
		if (processDef != null) {
			executeProcess(processDef);
		} else {
			executeDefault();
		}
		// Whichever path ran, the result message is filled from the resource's current error code,
		// description and the context object.
		context.getResultMsg().setReturnCode(context.getResource()
							.getErrorcode());
		context.getResultMsg().setDescription(context.getResource()
							.getDescrption());
		context.getResultMsg().setContent(context.getObject());
		logger.info(context,new StringBuilder("############transaction [")
							.append(transactionId).append("] in interface [")
							.append(context.getVariable("interfaceName")).append("] is done.").append("############").toString());
	}
	
	/**
	 * Finds the "__finally" step first, then runs every other step in order, skipping "exception"
	 * and "__finally". Before taking each next step it checks the error code; anything but "00000"
	 * rolls back adaptors, stores the cause, runs the "exception" step and ends the loop. The
	 * finally step runs afterwards.
	 */
	private void executeDefault() {
		
		IStepDef curStep = null;
		IStepDef finallyCurStep = null;
		String curStepName = null;

		// Only the first step whose id is "__finally" is kept.
		for (Iterator<IStepDef> it = def.getSteps().iterator(); it.hasNext();) {
			IStepDef tmp = (IStepDef) it.next();
			if ("__finally".equals(tmp.getId())) {
				finallyCurStep = tmp;
				break;
			}
		}

		for (Iterator<IStepDef> it = def.getSteps().iterator(); it.hasNext();) {
			try {
				// The check runs before it.next(), so a failure in one step is acted on at the top
				// of the following iteration.
				if (!context.getResource().getErrorcode().equals("00000")) {
					try {
						context.rollbackConnectionAdaptors();
					} catch (SQLException e) {
						logger.error(context, e.getMessage());
						// Returning here leaves both the exception step and the finally step
						// unrun.
						return;
					}
					context.addVariable("transaction", "__cause",
							context.getResultMsg().getCauseException());
					executeStep("exception");		
					context.getResultMsg().setContent(context.getObject());
					break;
				}
				curStep = it.next();
				curStepName = curStep.getId();
				if (("exception".equals(curStepName))
						|| ("__finally".equals(curStepName))) {
					continue;
				}
				logger.info(context, new StringBuilder("The current step is ")
						.append(curStepName).toString());
				traverseExecutable(curStep);
			} finally {
				// The step map is cleared after every iteration, including skipped steps and
				// failures.
				context.getStepMap().clear();
			}
		}

		try {
			if (finallyCurStep != null) {
				traverseExecutable(finallyCurStep);
			}
		} finally {
			context.getStepMap().clear();
		}
		logger.debug(context, "The default process is done.");
	}

	/**
	 * Looks the step up by name, which throws "00019" when absent, runs it with clearing, and
	 * marks the result as an exception path when the step is the exception step: "exception" in
	 * default mode, or the process's exception task name.
	 */
	private void executeStep(String curStepName) {
		logger.info(context,new StringBuilder("############The current step [")
							.append(curStepName).append("] begin to run").toString());
		IStepDef curStep = getStepDef(curStepName);
		traverseExecutable(curStep);
		if (((processDef == null) && (curStepName.equals("exception")))
				|| ((processDef != null) && (curStepName
						.equals(processDef.getExceptionTaskName())))) {
			context.getResultMsg().setToException(true);
		}
		context.getStepMap().clear();
		logger.info(context,new StringBuilder("############The current step [")
							.append(curStepName).append("] finished to run").toString());
	}

	/**
	 * Runs a step without marking toException; with clear false the transition map survives each
	 * item and, on failure, the context object is set to the error code. The foreach
	 * ignored-exception path uses this form.
	 */
	private void executeStep(String curStepName, boolean clear) {
		logger.info(context, new StringBuilder("The current step is [").append(
				curStepName).append("]").toString());
		IStepDef curStep = getStepDef(curStepName);
		traverseExecutable(curStep, false);
		if (clear) {
			context.getStepMap().clear();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void executeProcessSubList(Object sub) {
		if (exceptionHandled) {
			return;
		}
		if (!context.getResource().getErrorcode().equals("00000")) {
			if (!StringUtil.isEmpty(processDef.getExceptionTaskName())) {
				executeStep(processDef.getExceptionTaskName());
				context.getResultMsg().setSuccess(false);
				context.getResultMsg().setContent(context.getObject());
			}
			this.exceptionHandled = true;
			return;
		}
		if (sub instanceof ProcessDef.TaskDef) {
			ProcessDef.TaskDef curTask = (ProcessDef.TaskDef) sub;
			executeStep(curTask.getName());
		} else if (sub instanceof IForeachDef) {
			IForeachDef foreachDef = (IForeachDef) sub;
			List<IAbsDef> list = foreachDef.getSubList();
			String tag = foreachDef.getTag();
			// The evaluated tag names the context variable that holds the loop index.
			String contextKey = (String) elParser.getExPression(context, tag,null);
			String begin = foreachDef.getBegin();
			// Begin defaults to 0 and step to 1; end is parsed as a double and truncated, so "5.0"
			// gives 5. With begin 0, step 2 and end 5 the index takes 0, 2 and 4.
			int beginValue = StringUtil.isEmpty(begin) ? 0
					: Integer.parseInt(elParser.getExPression(context, begin,null)
							.toString());
			String step = foreachDef.getStep();
			int stepValue = StringUtil.isEmpty(step) ? 1
					: Integer.parseInt(elParser.getExPression(context, step,null)
							.toString());
			String end = foreachDef.getEnd();
			int endValue = (int) Double.parseDouble(elParser.getExPression(
					context, end,null).toString());
			String scope = foreachDef.getScope();
			String condition = foreachDef.getCondition();
			// The "_size" variable holds endValue, not the number of iterations.
			context.addVariable(scope,
					new StringBuilder(String.valueOf(contextKey)).append("_size").toString(),
					Integer.valueOf(endValue));
			
			for(; beginValue < endValue; beginValue += stepValue){
				context.addVariable(scope, contextKey, Integer.valueOf(beginValue));
				foreachDef.setCurrentCount(beginValue);
				
				// The condition is evaluated after the index is stored, so it can refer to it; a
				// false condition skips only that iteration.
				if (StringUtil.isEmpty(condition)
						|| ((!StringUtil.isEmpty(condition)) && (((Boolean) elParser
								.getExPression(context, condition,null)).booleanValue()))) {
					for (Iterator<IAbsDef> it = list.iterator(); it.hasNext();) {
						Object object = it.next();
						executeProcessSubList(object);
					}
				}
			}
		} else if (sub instanceof IIfDef) {
			boolean ifValue = false;
			IIfDef ifDef = (IIfDef) sub;
			// Keys are condition expressions tried in the order the key set yields; the first that
			// evaluates to true runs its list and stops the search. Each expression must yield a
			// Boolean or the cast fails.
			Map<String, Object> map = ifDef.getConditionMap();
			for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				Object object = elParser.getExPression(context, key,null);
				if (ifValue = ((Boolean) object).booleanValue()) {
					Object value = map.get(key);
					List<Object> instances = (List) value;
					for (Iterator<Object> elseIt = instances.iterator(); elseIt
							.hasNext();) {
						Object instance = elseIt.next();
						executeProcessSubList(instance);
					}
					break;
				}
			}
			// The else list runs only when no condition matched; a null else list ends the node.
			if (!ifValue) {
				Object object = ifDef.getElseCondition();
				if (object == null) {
					return;
				}
				List<Object> instances = (List)ifDef.getElseCondition();
				for (Iterator<Object> it = instances.iterator(); it.hasNext();) {
					Object instance = it.next();
					executeProcessSubList(instance);
				}
			}
		}
	}

	/**
	 * Resets exceptionHandled and walks the top-level items. If the last item failed there is no
	 * later call to notice it, so the check below runs the exception task once; e.g. a process
	 * with a single task that fails reaches the exception task only here.
	 */
	private void executeProcess(final IProcessDef process) {
		logger.info(context, "############Perform a custom process.");
		this.exceptionHandled = false;
		List<IAbsDef> subList = process.getSubList();
		int listSize = subList.size();
		for (int i = 0; i < listSize; i++) {
			Object sub = subList.get(i);
			executeProcessSubList(sub);
		}
		if ((!context.getResource().getErrorcode().equals("00000"))
				&& (!this.exceptionHandled)
				&& (!StringUtil.isEmpty(this.processDef.getExceptionTaskName()))) {
			executeStep(processDef.getExceptionTaskName());
			context.getResultMsg().setSuccess(false);
			context.getResultMsg().setContent(context.getObject());
			this.exceptionHandled = true;
		}
		logger.debug(context, "The custom process is done.");
	}

	private void traverseExecutable(IStepDef curStep) {
		traverseExecutable(curStep, true);
	}

	/**
	 * Walks the cause chain, so an exception whose cause's cause is a SocketTimeoutException still
	 * returns true.
	 */
	private boolean isCausedBySocketTimeout(Exception e) {
		Throwable t = e;
		while (t != null) {
			if (t instanceof SocketTimeoutException) {
				return true;
			}

			t = t.getCause();
		}

		return false;
	}

	/**
	 * Runs the step's items in order and stops at the first exception. The error is recorded
	 * through handleExpcetion, success cleared, and the cause stored as the wrapped exception when
	 * an InterfaceException carries one. With clear true the transition map is cleared after every
	 * item, even failed ones.
	 */
	private void traverseExecutable(IStepDef curStep, boolean clear) {	

		Object obj = null;
		for (Iterator<IAbsDef> it = curStep.getExecuteList().iterator(); it.hasNext();) {
			obj = it.next();
			try {
				runStepSubDef(obj);	
			} catch (Exception e) {
				handleExpcetion(e);
				context.getResultMsg().setSuccess(false);
				if ((e instanceof InterfaceException)
						&& (((InterfaceException) e).getException() != null)) {
					context.getResultMsg().setCauseException(
							((InterfaceException) e).getException());
				} else {
					context.getResultMsg().setCauseException(e);
				}

				if (!clear) {
					context.setObject(context.getResource().getErrorcode());
				}

				break;

			} finally {
				if (clear) {
					context.getTransitionMap().clear();
				}
			}
		}
	}


	/**
	 * Linear search by step id returning the first match; a missing step is logged and raised as
	 * InterfaceException "00019".
	 */
	private IStepDef getStepDef(String stepName) {
		Iterator<IStepDef> it = null;
		IStepDef curStep = null;
		for(it = def.getSteps().iterator(); it.hasNext();){
			IStepDef step = (IStepDef)it.next();
			if(step.getId().equals(stepName)){
				curStep = step;
				break;
			}
		}
		if(curStep == null){
			logger.error(context,new StringBuilder("step [").append(stepName).append("] not exist").toString());
			throw new InterfaceException("00019");
		}
		return curStep;
	}
	
	/**
	 * Step-level foreach whose index lives in the given scope, "step" when none is set. A pending
	 * break ends the loop at the start of the next pass; otherwise the continue flag is reset so a
	 * continue only skips the rest of the previous pass.
	 */
	private void runForeachDef(IForeachDef foreachDef) throws Exception {

			List<IAbsDef> list = foreachDef.getSubList();
			String tag = foreachDef.getTag();
			String contextKey = (String) elParser.getExPression(context, tag,null);
			String begin = foreachDef.getBegin();
			int beginValue = StringUtil.isEmpty(begin) ? 0
					: Integer.parseInt(elParser.getExPression(context, begin,null)
							.toString());
			String step = foreachDef.getStep();
			int stepValue = StringUtil.isEmpty(step) ? 1
					: Integer.parseInt(elParser.getExPression(context, step,null)
							.toString());
			String end = foreachDef.getEnd();
			int endValue = (int) Double.parseDouble(elParser.getExPression(
					context, end,null).toString());
			String scope = foreachDef.getScope();
			String condition = foreachDef.getCondition();
			boolean ignoreException = foreachDef.isIgnoreExption();

			if(StringUtil.isEmpty(scope)){
				context.addVariable("step",
						new StringBuilder(String.valueOf(contextKey)).append(
								"_size").toString(), Integer.valueOf(endValue));
			}else{
				context.addVariable(scope,
						new StringBuilder(String.valueOf(contextKey)).append(
								"_size").toString(), Integer.valueOf(endValue));
			}
			
			for(; beginValue < endValue; beginValue += stepValue){
				// Here a missing flag counts as a pending break, so the loop exits.
				boolean breakDone = context.getVariable("____breakDone") == null ? false
						: ((Boolean) context.getVariable("____breakDone")).booleanValue();
				if(breakDone){
					context.addVariable("transaction", "____continueDone", true);
				}else{
					context.addVariable("transaction", "____breakDone", true);
					break;
				}
				if(StringUtil.isEmpty(scope)){
					context.addVariable("step", contextKey, Integer.valueOf(beginValue));
				}else{
					context.addVariable(scope, contextKey, Integer.valueOf(beginValue));
				}
				if (StringUtil.isEmpty(condition)
						|| ((!StringUtil.isEmpty(condition)) && (((Boolean) elParser
								.getExPression(context, condition,null))
								.booleanValue()))) {
					Object object = null;
					try {
						for (int i = 0; i<list.size(); i++) {
							object = list.get(i);
							runStepSubDef(object);
						}
					} catch (Exception e) {
						// Without ignoreExption the failure propagates to traverseExecutable and
						// ends the step.
						if (!ignoreException) {
							throw e;
						}
						// For an ignored failure the result is marked ignored and unsuccessful,
						// cycle_exception is true while the "exception" step runs, and the error
						// code is reset to "00000" so the loop and later items carry on.
						context.getResultMsg().setIgnoredException(true);
						context.getResultMsg().setSuccess(false);
						context.getResultMsg().setCauseException(e);
						context.addVariable("transaction", "cycle_exception", true);
						handleExpcetion(e);
						executeStep("exception", false);
						context.getResource().setErrorcode("00000");
						context.getResource().setDescrption(null);
						context.getResource().setDescription(null);
						if(isExecutable(object)){
							IExecutableDef executableDef = (IExecutableDef)object;
							logger.debug(context,new StringBuilder("[ignored exception]error occurs in ").append(executableDef.getId()).toString());	
						}else{
							logger.debug(context,new StringBuilder("[ignored exception]error occurs in ").append(object.getClass()).toString());
						}
					}
				}
				context.addVariable("transaction", "cycle_exception", false);
				// The index is re-read from the context after each pass, so items may move it
				// before the step is added; e.g. a body that sets it to 7 with step 1 makes the
				// next pass run at 8.
				beginValue = ((Integer) context.getVariable(contextKey));
				context.removeForeachMap(tag);
			}

		// Both flags are restored to true after the loop so a break or continue inside it does not
		// skip items that follow the loop.
		boolean breakD = ((Boolean) context.getVariable("____breakDone"))
				.booleanValue();
		if (!breakD) {
			context.addVariable("transaction", "____breakDone", true);
		}

		boolean continuD = ((Boolean) context.getVariable("____continueDone"))
				.booleanValue();
		if (!continuD) {
			context.addVariable("transaction", "____continueDone", true);
		}
		context.remove("step", contextKey);
	}
	
	private boolean isExecutable(Object object){
		if(object instanceof IExecutableDef){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Same branch selection as the process form, but items go through runStepSubDef so their
	 * exceptions propagate to the caller.
	 */
	@SuppressWarnings("unchecked")
	private void runIfDef(IIfDef ifDef) throws Exception {

			boolean ifValue = false;
			Map<String, Object> map = ifDef.getConditionMap();
			for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				Object object = elParser.getExPression(context, key,null);
				if (ifValue = ((Boolean) object)) {
					Object value = map.get(key);
					List<?> instances = (List) value;
					for (Iterator<?> elseIt = instances.iterator(); elseIt.hasNext();) {
						Object instance = elseIt.next();
						runStepSubDef(instance);
					}
					break;
				}
			}
			if (!ifValue) {
				Object object = ifDef.getElseCondition();
				if (object == null) {
					return;
				}
				List<?> instances = (List) ifDef.getElseCondition();
				for (Iterator<?> it = instances.iterator(); it.hasNext();) {
					Object instance = it.next();
					runStepSubDef(instance);
				}
			}
	}
	
	/**
	 * After a filter runs, the context object is saved under the filter's tag in its scope, "step"
	 * by default, so later items can read the filter's output.
	 */
	public void runExecutableInstance(IExecutableInstance executableInstance) throws Exception {
		executableInstance.execute(context);
		if (executableInstance instanceof AbsFilter) {
			AbsFilter filter = (AbsFilter) executableInstance;
			if (StringUtil.isEmpty(filter.getFilterDef().getScope())) {
				filter.saveToContext("step", filter.getFilterDef().getTag(),
						context.getObject());
			} else {
				filter.saveToContext(filter.getFilterDef().getScope(), filter
						.getFilterDef().getTag(), context.getObject());
			}
		}
	}

	/**
	 * Appends the evaluated value to the resource's log buffer; nothing happens when no buffer is
	 * set.
	 */
	private void runLogDef(ILogDef logDef) {
		Object msg = elParser.getExPression(context,logDef.getValue(),null);
		StringBuffer sb = context.getResource().getLogbuffer();
		if (sb != null) {
			sb.append(msg);
		}
	}
	
	/**
	 * The condition is re-evaluated before each pass and must yield a Boolean. Break and continue
	 * flags are handled as in runForeachDef: a pending break ends the loop, otherwise continue is
	 * reset.
	 */
	private void runWhileDef(IWhileDef whileDef) throws Exception {
			String condition = whileDef.getCondition();
			while((Boolean)elParser.getExPression(context, condition,null)) {
				boolean breakDone = context.getVariable("____breakDone") == null ? false
						: ((Boolean) context.getVariable("____breakDone")).booleanValue();
				if(breakDone){
					context.addVariable("transaction", "____continueDone", true);
				}else{
					context.addVariable("transaction", "____breakDone", true);
					break;
				}
				List<IAbsDef> subList = whileDef.getSubList();
				for (IAbsDef sub : subList) {
					runStepSubDef(sub);
				}
			}
	}
	
	@SuppressWarnings("unchecked")
	protected void runStepSubDef(Object obj) throws Exception  {
		boolean breakDone = context.getVariable("____breakDone") == null ? true
				: ((Boolean) context.getVariable("____breakDone")).booleanValue();
		
		boolean continueDone = context.getVariable("____continueDone") == null ? true
				: ((Boolean) context.getVariable("____continueDone")).booleanValue();
		// sub definitions are skipped while a break or continue is pending
		if(breakDone && continueDone){
			boolean subStepErrorPrinted = context.getVariable("____subStepErrorPrinted") == null ? false
					: ((Boolean) context.getVariable("____subStepErrorPrinted")).booleanValue();
			// The item's failure is logged in the catch only when this flag was false on entry.
			if(subStepErrorPrinted){
				context.addVariable("transaction", "____subStepErrorPrinted", false);
			}
			try{
				if(isExecutable(obj)){
					IExecutableDef executableDef = (IExecutableDef)obj;
					Class<?> executableClass = Class.forName(
							new StringBuilder(String.valueOf(this.basePackage)).append(".").append(
									executableDef.getExecuteClass()).toString());
					IExecutableInstance  executableInstance = (IExecutableInstance) executableClass.newInstance();
					context.addVariable(null, "__this", executableInstance);
					executableInstance.setIDef(executableDef);
					executableInstance.setContext(context);
					executableInstance.setElPaser(elParser);
					// The times value is the attempt limit; a success ends the loop and a failure
					// decrements it. With "3", two failures then a success run it three times,
					// while three failures rethrow the third exception. A value of "0" never runs
					// it.
					int times = Integer.parseInt(executableDef.getTimes());
					while(times > 0){
						if(times > 1){
							logger.debug(context,new StringBuilder(String.valueOf(executableDef.getId())).append(" [time:").append(times).append("]").toString());
						}
						boolean flag = true;
						try{
							runExecutableInstance(executableInstance);
						}catch(Exception e){
							flag = false;
							if(times == 1){
								if (e instanceof InterfaceException) {
									InterfaceException ex = (InterfaceException) e;
									// The item's configured error description replaces the
									// exception message, except for id "11111".
									if(!ex.getId().equals("11111") &&
											!StringUtil.isEmpty(executableDef.getErrorDescription())){
										ex.setMessage(executableDef.getErrorDescription());
									}
								}
								throw e;
							}
						}
						if(flag){
							times = 0;
						}else{
							times--;
						}
					}
					breakDone = true;
					continueDone = true;
					context.getTransitionMap().clear();
				}else if(obj instanceof IForeachDef){
						IForeachDef foreachDef = (IForeachDef) obj;
						runForeachDef(foreachDef);
				}else if(obj instanceof IWhileDef){
						IWhileDef whileDef = (IWhileDef) obj;
						runWhileDef(whileDef);
				}else if(obj instanceof IIfDef){
						IIfDef ifDef = (IIfDef) obj;
						runIfDef(ifDef);
				}else if(obj instanceof ILogDef){
						ILogDef logDef = (ILogDef) obj;
						runLogDef(logDef);
				}else if(obj instanceof BreakDef){
					// A break sets the flag false, which makes every later runStepSubDef skip
					// until the enclosing foreach or while sees it and resets it.
					breakDone = false;
					context.addVariable("transaction", "____breakDone", breakDone);
				}else if(obj instanceof ContinueDef){
					// A continue sets its flag false, skipping the remaining items until the
					// enclosing loop resets it at the next pass.
					continueDone = false;
					context.addVariable("transaction", "____continueDone", continueDone);
				}
			}catch(Exception e){
				if(!subStepErrorPrinted){
					logger.error(context, new StringBuilder("error occurs in:").append(obj).toString());
					subStepErrorPrinted = true;
				}
				// A class that cannot be found is reported as InterfaceException "00422"; other
				// exceptions are rethrown unchanged.
				if(e instanceof ClassNotFoundException){
					throw new InterfaceException("00422",e);
				}else{
					throw e;
				}
			}
		}
	}
	
	/**
	 * Always records whether a socket timeout caused the failure. Id "11111" then returns without
	 * rollback or error code changes; anything else rolls back all connections, maps the exception
	 * to a SysCode, and stores its id and text, e.g. text "System error" with message "timeout"
	 * becomes "System error[timeout]".
	 */
	private void handleExpcetion(Exception e) {

		if (isCausedBySocketTimeout(e)) {
			context.addVariable("transaction", "socket_timeout_occurs", true);
		} else {
			context.addVariable("transaction", "socket_timeout_occurs", false);
		}
		if((e instanceof InterfaceException)
				&& (((InterfaceException)e).getId().equals("11111"))){
			return;
		}
		try {
			context.rollbackAllConnection();
		} catch (Exception e1) {
			logger.error(context, "transaction rollback error:", e);
		}
		SysCode sysCode = ExceptionUtil.getErrorCode(context, e);
		String errorText = sysCode.getErrorText();
		String errorId = sysCode.getId();
		context.getResource().setErrorcode(errorId);
		
		String exceptionMsg = e.getMessage();
		if(!StringUtil.isEmpty(exceptionMsg)){
			errorText = new StringBuilder(String.valueOf(errorText)).append("[").append(exceptionMsg).append("]").toString();
		}
		context.getResource().setDescrption(errorText);
		
		context.getResource().setDescription(errorText);
		// The wrapped exception, when an InterfaceException carries one, is what the resource
		// keeps.
		if ((e instanceof InterfaceException)
				&& (((InterfaceException) e).getException() != null)) {
			context.getResource().setException(
					((InterfaceException) e).getException());
		} else {
			context.getResource().setException(e);
		}
		// An EOFException wrapped in an InterfaceException is logged by message only, without a
		// stack trace.
		if ((e instanceof InterfaceException)
				&& (((InterfaceException) e).getException() != null)
				&& (((InterfaceException) e).getException() instanceof EOFException)) {
			logger.error(context,new StringBuilder("【EOFException】").append(((InterfaceException) e).getMessage()).toString());
		}else{
			logger.error(context, new StringBuilder("[error:").append(errorId).
					append("]").append(errorText).toString(), e);
		}
	}
}
