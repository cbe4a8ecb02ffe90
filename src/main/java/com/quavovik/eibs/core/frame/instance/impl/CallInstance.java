/*
 * Runs one configured call step. The names and prefix are evaluated against the context and the
 * arguments are prepared by the filter. Then the mode either hands the transaction to another
 * thread, or the type picks a synchronous Client call. Results are saved through the filter under
 * the definition's scope and tag. For the checked types, a failed result is copied into the
 * context and thrown as InterfaceException. Finally the sub-context outputs are merged into the
 * caller's output map.
 */
package com.quavovik.eibs.core.frame.instance.impl;

import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.debug.AbsDebugInstance;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.ICallDef;
import com.quavovik.eibs.core.model.impl.AbsDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.core.service.TransactionThread;
import com.quavovik.eibs.core.service.instance.impl.AbsFilter;
import com.quavovik.eibs.core.threadpool.ThreadPoolFactory;
import com.quavovik.eibs.el.AbstractEL;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class CallInstance extends AbsDebugInstance {

	private ICallDef callDef;
	private AbsFilter filter;

	/**
	 * The definition is cast to AbsDef for the superclass, so it must also extend AbsDef, or a
	 * ClassCastException is thrown.
	 */
	public CallInstance(ICallDef callDef, AbsFilter filter) {
		super((AbsDef)callDef);
		this.callDef = callDef;
		this.filter = filter;
	}

	@Override
	public void normalProcess(Context context) {
		ResultMsg resultMsg = null;
		AbstractEL elParser = context.getElParser();
		ILog logger = TrnLogFactory.getTrnLog();

		// Names are evaluated as expressions rather than taken literally; a null evaluation result
		// fails here with NullPointerException.
		String iName = elParser.getExPression(context, callDef.getInterfaceName(), null).toString();
		String tName = elParser.getExPression(context, callDef.getTransactionName(), null).toString();

		String type = callDef.getType();
		String mode = callDef.getMode();
		String pre = elParser.getExPression(context, callDef.getPre(), null).toString();
		// Boolean.valueOf yields true only for "true" in any letter case; null or any other text
		// gives false.
		boolean megre = Boolean.valueOf(callDef.getMerge());

		// 处理Argument
		Object[] args = filter.dealArguments(callDef.getArguments());
		// 实例化subcontext
		Context subcontext = new Context();
		// 给subcontext实例化map
		subcontext.setInputMap(context.getInputMap());

		// 按模式在线程中执行调用
		if(!StringUtil.isEmpty(mode) && !mode.equals("T")){
			// 同步执行
			if(mode.equals("S")){
				// Mode S blocks on a fresh thread until the transaction ends; its result is not
				// kept, so nothing is saved to the filter.
				TransactionThread run = new TransactionThread(iName, tName, args);
				Thread t = new Thread(run);
				t.start();
				try {
					t.join();
				} catch (InterruptedException e) {
					// On interruption the call is only logged, and the method still goes on to
					// merge outputs.
					logger.error(context , "Thread of call [ InterfaceName=" + callDef.getInterfaceName() + ", TransactionName=" +
							callDef.getTransactionName() + " ] is error.");
				}
			} else if(mode.equals("AS")){
				// Mode AS runs the transaction later on a pool thread, so the arguments are
				// deep-copied first and the caller's own objects stay separate from it;
				// non-serializable arguments fail with InterfaceException.
				Object[] nwargs = (Object[]) cloneBySer(args);
				TransactionThread run = new TransactionThread(iName, tName, nwargs, pre);
				// The Future is saved instead of a result, so the outcome is reached through it
				// later.
				Future<?> f = ThreadPoolFactory.getFixedExecutor(20, "callTrn_" + iName + "_" + tName).submit(run);
				// 采用上下文方式向外保存
				filter.saveToContext(callDef.getScope(), callDef.getTag(), f);
			} else if(mode.equals("single")){
				// 这时候最后一个参数是tranKey--或者其他
				if(args != null && args.length > 0){
					// The last argument, converted to text, picks the executor: args ["a", 42]
					// give key "42", and a null last argument gives "null". Null or empty args run
					// nothing.
					String key =  new StringBuilder().append(args[args.length -1]).toString();
					logger.info(context , "execute single call key = " + key);
					Executor singleExecutor = ThreadPoolFactory.getSingleExecutor(key);
					TransactionThread run = new TransactionThread(iName, tName, args);
					logger.info(context , "queue size = " + ((ThreadPoolExecutor)singleExecutor).getQueue().size());
					singleExecutor.execute(run);
				}
			}
		} else {
			// Reached when mode is empty or "T"; any other mode outside S, AS and single runs no
			// call. A null type throws NullPointerException here.
			if(type.equals("subx")){
				// 重新生一个log
				subcontext.addVariable("transaction", "__LOG", LogUtil.getTrnLog(DateUtil.CURRENT_DATE, iName, tName));
				// subx gives the sub-context a new log, built from the current date and the two
				// names, before calling.
				resultMsg = new Client().call(subcontext, iName, tName, args);
				filter.saveToContext(callDef.getScope(), callDef.getTag(), resultMsg);
				// 处理错误
				if(!resultMsg.isSuccess()) {
					context.getResource().setErrorcode(resultMsg.getReturnCode());
					context.setObject(resultMsg.getContent());
					context.getResource().setDescrption(resultMsg.getDescription());
					context.getResource().setDescription(resultMsg.getDescription());
					Exception e = resultMsg.getCauseException();
					// An InterfaceException cause is rethrown unchanged so its id is kept; any
					// other cause, or none, is wrapped under id 10000.
					if(e instanceof InterfaceException) {
						throw (InterfaceException)e;
					}
					throw new InterfaceException("10000", "call sub-transaction exception", resultMsg.getCauseException());
				}
			} else if(type.equals("sub")){
				// sub reuses the caller's __LOG logger; a non-Logger value stored there throws
				// ClassCastException.
				Logger log = (Logger)context.getVariable("__LOG");
				resultMsg = new Client().call(log, iName, tName, args, subcontext);
				filter.saveToContext(callDef.getScope(), callDef.getTag(), resultMsg);
				// 处理错误
				if(!resultMsg.isSuccess()) {
					context.getResource().setErrorcode(resultMsg.getReturnCode());
					context.setObject(resultMsg.getContent());
					context.getResource().setDescrption(resultMsg.getDescription());
					context.getResource().setDescription(resultMsg.getDescription());
					Exception e = resultMsg.getCauseException();
					if(e instanceof InterfaceException) {
						throw (InterfaceException)e;
					}
					throw new InterfaceException("10000", "call sub-transaction exception", resultMsg.getCauseException());
				}
			} else if(type.equals("sub_conn")){
				// 直接使用当前context调用,不创建新的context
				ResultMsg callerMsg = context.getResultMsg();
				// sub_conn runs in the caller's own context, so the caller's result message is
				// saved before the call and put back after it, ahead of the failure check.
				resultMsg = new Client().call(iName, tName, args, null, context);
				context.setResultMsg(callerMsg);
				filter.saveToContext(callDef.getScope(), callDef.getTag(), resultMsg);
				if(!resultMsg.isSuccess()) {
					// Only the error code is copied here; content and description are left
					// unchanged.
					context.getResource().setErrorcode(resultMsg.getReturnCode());
					Exception e = resultMsg.getCauseException();
					if(e instanceof InterfaceException) {
						throw (InterfaceException)e;
					}
					throw new InterfaceException("10000", "call sub-transaction exception", resultMsg.getCauseException());
				}
			} else if(type.equals("chain")){
				// chain passes the prefix and merge flag and never checks success, so a failure
				// shows only in the saved result.
				resultMsg = new Client().call(iName, tName, args, null, subcontext, pre, megre);
				filter.saveToContext(callDef.getScope(), callDef.getTag(), resultMsg);
			} else if(type.equals("sub_chain")){
				Logger log = (Logger)context.getVariable("__LOG");
				resultMsg = new Client().call(iName, tName, args, log, subcontext);
				filter.saveToContext(callDef.getScope(), callDef.getTag(), resultMsg);
			} else if(type.equals("chain_context")){
				Logger log = (Logger)context.getVariable("__LOG");
				// chain_context copies the sub-context back into the caller whether or not the
				// call succeeded.
				resultMsg = new Client().call(log, iName, tName, args, subcontext);
				filter.saveToContext(callDef.getScope(), callDef.getTag(), resultMsg);
				// 复制用
				context.copy(subcontext);
			} else if(type.equals("sub_context")){
				Logger log = (Logger)context.getVariable("__LOG");
				resultMsg = new Client().call(log, iName, tName, args, subcontext);
				filter.saveToContext(callDef.getScope(), callDef.getTag(), resultMsg);
				// 处理错误
				if(!resultMsg.isSuccess()) {
					context.getResource().setErrorcode(resultMsg.getReturnCode());
					context.setObject(resultMsg.getContent());
					context.getResource().setDescrption(resultMsg.getDescription());
					context.getResource().setDescription(resultMsg.getDescription());
					Exception e = resultMsg.getCauseException();
					if(e instanceof InterfaceException) {
						throw (InterfaceException)e;
					}
					throw new InterfaceException("10000", "call sub-transaction exception", resultMsg.getCauseException());
				}
				// 复制用
				context.copy(subcontext);
			}
		}
		// 将subcontext的输出转移到当前context
		@SuppressWarnings("unchecked")
		Map<String, Object> outMap = new HashMap<String, Object>();
		// Caller outputs go in first and sub-context outputs override equal keys: caller {a=1,b=2}
		// and sub {b=3} give {a=1,b=3}. Any exception thrown above skips this merge.
		if (context.getOutputMap() != null) {
			outMap.putAll(context.getOutputMap());
		}
		outMap.putAll(subcontext.getOutputMap());
		context.setOutputMap(outMap);
		subcontext.getOutputMap().clear();
	}

	/**
	 * 通过序列化进行深复制
	 * @param baseObj
	 * @throws InterfaceException 序列化或反序列化失败时
	 */
	public Object cloneBySer(Object baseObj) {
		Object o = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(baseObj);
			// Closing flushes the object stream, so the byte array holds the complete serialized
			// form before it is read back.
			oos.close();
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			o = ois.readObject();
			ois.close();
		} catch (IOException ioe) {
			// Only the message text of the failure is kept; the original exception is not attached
			// as the cause.
			throw new InterfaceException("10000",
					"call clone IOException" + ioe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			throw new InterfaceException("10000",
					"call clone ClassNotFoundException" + cnfe.getMessage());
		}
		return o;
	}
}
