/*
 * Runs a named transaction from a named interface definition and reports the outcome as a
 * ResultMsg. It first looks up the interface in the bean factory, or parses it, and finds the
 * transaction in it. It then fills a Context with the logger, variables, an expression parser,
 * error codes and code tables, and hands the Context to a TransactionInstance. The call overloads
 * lead into two bodies: one reuses a caller's Context and takes the logger stored under "__LOG",
 * the other takes the logger and Context as arguments. On failure both mark the result failed.
 * Both then close resources, may restart the transaction on another thread, and append the
 * Context's log buffer to a detail file. main turns the result into a process exit code.
 */
package com.quavovik.eibs.main;

import com.quavovik.eibs.core.exception.SysCode;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.core.service.instance.ITransactionInstance;
import com.quavovik.eibs.core.service.instance.TransactionInstance;
import com.quavovik.eibs.el.AbstractEL;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.el.ApacheJexl;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.ConfigParser;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.util.ExceptionUtil;
import com.quavovik.eibs.util.LocaleUtil;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 客户端ETL类
 * 创建对象有很多种方式:静态的call方法或main方法,以及通过 <code> Context </code>
 */
public class Client {
	/**
	 * Compared with the interface and transaction versions to choose between the ApacheJexl and
	 * ApacheEL parsers.
	 */
	public static String VERSION = "2.0";
	public Client() {
	}
	/**
	 * 调用ETL
	 * @param interfaceName	接口名
	 * @param transactionName	函数名
	 * @return result
	 */
	public static ResultMsg scall(String interfaceName, String transactionName){
		// Client has no instance fields, so a fresh instance per static call carries no state
		// between calls.
		return new Client().call(interfaceName, transactionName);
	}
	/**
	* 调用ETL
	*
	* @param interfaceName	接口名
	* @param transactionName	函数名
	* @param objs			参数
	* @return result
	*/
	public static ResultMsg scall(String interfaceName, String transactionName, Object[] objs){
		return new Client().call(interfaceName, transactionName, objs);
	}
	/**
	 * 调用事务
	 * @param interfaceName ETL文件名
	 * @param transactionName ETL事务名
	 * @param pre 日志名前缀
	 * @param merge 是否合并日志文件
	 * @param objs 事务参数
	 * @return 运行结果
	 */
	public ResultMsg call(String interfaceName, String transactionName, String pre, boolean merge, Object... objs){
		// The logger depends on the interface, the transaction, the file-name prefix and the merge
		// flag; the run then gets a new, empty Context.
		Logger logger = LogUtil.getTrnLog(interfaceName, transactionName, pre, merge);
		return call(interfaceName, transactionName, objs, logger);
	}
	public ResultMsg call(String interfaceName, String transactionName, Object... objs){
		// A null prefix and false merge select the default transaction log.
		return call(interfaceName, transactionName, null, false, objs);
	}
	/**
	* 调用事务,保留一些主context资源到子ETL
	*
	* @param interfaceName
	* @param transactionName
	* @param fcontext
	* @param objs
	* @param logger
	* @return
	*/
	public ResultMsg call(String interfaceName, String transactionName, Context fcontext, Object[] objs, Logger logger){
		// Only the executor and CntConnection of the parent's resource are copied into the new
		// Context, so the sub-transaction shares them but none of the parent's variables; fcontext
		// must be non-null.
		Context context = null;
		context = new Context();
		context.getResource().setExecutor(fcontext.getResource().getExecutor());
		context.getResource().setCntConnection(fcontext.getResource().getCntConnection());
		return call(interfaceName, transactionName, objs, logger, context);
	}
	/**
	 * 外部调用当前事务
	 * @param interfaceName ETL文件名
	 * @param transactionName ETL事务名
	 * @param objs 事务参数
	 * @param logger 调用事务的父日志
	 * @return 运行结果
	 */
	public ResultMsg call(String interfaceName, String transactionName, Object[] objs, Logger logger){
		// A new Context, so nothing is shared with any caller.
		Context context = null;
		context = new Context();
		return call(interfaceName, transactionName, objs, logger, context);
	}
	//超时检测
	private class Detect implements Runnable {
		private String parentThreadName;
		/**
		 * Default of 20000 ms; both call bodies use the four-argument constructor with the
		 * transaction's own timeout.
		 */
		private long delay = 20000L;
		private Logger log;
		private java.util.Date startTime;

		private Detect(String parentThreadName, java.util.Date startTime, Logger log) {
			this.parentThreadName = parentThreadName;
			this.log = log;
			this.startTime = startTime;
		}

		private Detect(String parentThreadName, java.util.Date startTime, long delay, Logger log) {
			this(parentThreadName, startTime, log);
			this.delay = delay;
		}

		@Override
		public void run() {
			try {
				this.log.debug(this.parentThreadName + " detect thread startup.");
				Thread.sleep(this.delay);
				// Integer division, so a 2500 ms delay is reported as "after 2 seconds".
				this.log.error(this.parentThreadName + " start on " + this.startTime + ", after " + this.delay / 1000 + " seconds timeout.");
			} catch (InterruptedException e) {
				this.log.error(this.parentThreadName + " detect thread interrupted error.");
			}
		}
	}
	/**
	 * Loads and caches an interface definition ahead of a call. Unlike the call bodies, it always
	 * uses the default parser and caches the interface whatever its type; the transaction
	 * definition is used only to reach its interface.
	 */
	public static void initInterfaceDef(String interfaceName,
			String transactionName,Logger logger ){
		ConfigParser parser = ParserFactory.getInstance(logger);
		BeanFactory beanFactory = FactoryManager.getBeanFactory();
		IInterfaceDef interfaceDef = null;
		ITransactionDef transDef = null;
		interfaceDef = beanFactory.getInterface(interfaceName);
		if ( interfaceDef != null ){
			transDef = parser.getTransactionDef(interfaceDef, transactionName);
		}
		else{
			transDef = parser.getTransactionDef(interfaceName, transactionName);
			interfaceDef = transDef.getInterfaceDef();
			beanFactory.addInterface(interfaceName, interfaceDef);
		}
	}
	/**
	 *	使用已有的context调用事务
	 * @param context
	 * @param interfaceName
	 * @param transactionName
	 * @param objs 
	 * @return 
	 */
	public ResultMsg call(Context context, String interfaceName, String transactionName, Object[] objs){
		// Reuses a logger an earlier run stored under "__LOG" in this Context, and falls back to
		// the default transaction log otherwise.
		Logger logger = (Logger)context.getVariable("__LOG");
		if( logger==null )
			logger = LogUtil.getTrnLog(interfaceName, transactionName);
		long currentTime = System.currentTimeMillis();
		java.util.Date startTime = new java.util.Date(currentTime);
		// Name such as "ifc_trn_12345", given to the current thread and to its watchdog so their
		// log lines match.
		String threadName = interfaceName + "_" + transactionName + "_" + currentTime;

		// Starts as a success so that a Throwable thrown before msg is reassigned still returns a
		// result object.
		ResultMsg msg = new ResultMsg(true);
		ConfigParser parser = null;

		String detail = "";
		// Set only after the transaction definition resolves, so a failure to load definitions
		// never triggers a restart.
		boolean reload = false;//是否重新运行本次事务
		try {
			//设置Logger
			context.addVariable("transaction", "__LOG", logger);
			context.addVariable("transaction", "__DATE_VAR", CommonFunctionUtils.format(new Date(), "yyyyMMdd"));
			BeanFactory beanFactory = FactoryManager.getBeanFactory();
			parser = ParserFactory.getInstance(logger);
			// Interface names beginning with "__" are parsed with the "xml" parser instead of the
			// default one.
			if( interfaceName.startsWith("__") ){
				parser = ParserFactory.getInstance(logger, "xml");
			}
			IInterfaceDef interfaceDef = null;
			ITransactionDef transDef = null;
			// A cached interface is reused; otherwise it is parsed, and only interfaces whose type
			// is "server" are cached, so any other type is parsed again on every call.
			interfaceDef = beanFactory.getInterface(interfaceName);
			if ( interfaceDef != null ){
				transDef = parser.getTransactionDef(interfaceDef, transactionName);
			}
			else{
				transDef = parser.getTransactionDef(interfaceName, transactionName);
				interfaceDef = transDef.getInterfaceDef();
				if( interfaceDef.getType().equals("server") )
					beanFactory.addInterface(interfaceName, interfaceDef);
			}
			reload = transDef.isReload();
			context.addVariable("transaction", "__LOG_LEVEL", transDef.getLogLevel());
			//设置超时检测启动日志
			long timeout = transDef.getTimeout();
			// Renames the current thread before starting the watchdog; the name is not restored
			// afterwards.
			if (timeout > 0) {
				Thread.currentThread().setName(threadName);
				Thread t = new Thread(new Detect(threadName, startTime, timeout, logger));
				t.setName(threadName + " detect thread");
				t.setDaemon(true);
				t.start();
			}
			String   iELversion= interfaceDef.getVersion();// 接口的版本
			String   tELVersion= transDef.getVersion();// 事务的版本
			// Example: interface "2.0" with no transaction version gives "2.0" and ApacheJexl;
			// interface "1.0" with transaction "1.0" keeps "1.0" and uses ApacheEL.
			if( iELversion.equals(VERSION) && StringUtil.isEmpty(tELVersion) ){//事务版本没设置时沿用接口版本
				transDef.setVersion(VERSION);
				tELVersion=VERSION;
			}
			String trasLogLevel = transDef.getLogLevel();
			context.setLogLevel(trasLogLevel);
			//记录日志一些信息
			context.getResource().setInterfaceName(interfaceName);
			context.addVariable("transaction", "interfaceName", interfaceName);
			context.getResource().setTransactionName(transactionName);
			context.addVariable("transaction", "transactionName", transactionName);
			context.addVariable("transaction", "__scope", interfaceDef.getDefaultScope());
			//处理多个输入参数，有则设置 ，没有则添加
			setCallInput(context);
			//处理context，把函数申明放入表达式解析器
			AbstractEL apacheEL = null;
			// The two parsers take different function maps from the interface: getFuncMap with the
			// Context for Jexl, getFunctionMap for ApacheEL.
			if(tELVersion.equals(VERSION) ){
				apacheEL=new ApacheJexl(context);
				apacheEL.setFunctionMap(interfaceDef.getFuncMap(),context);
				apacheEL.dealElExpression(context, "");
			}
			else{//其他版本使用ApacheEL
				apacheEL=new ApacheEL(context);
				apacheEL.setFunctionMap(interfaceDef.getFunctionMap());
			}
			context.setElParser(apacheEL);

			// This object is also stored in the Context before execute, so the transaction
			// instance and the caller share the same result.
			msg = new ResultMsg(true);

			//初始化错误代码及基表
			context.setErrorCodes(interfaceDef.getErrorCodes());
			context.setCodetableMap(interfaceDef.getCodetableMap());
			context.setDynamicCodetableMap(interfaceDef.getDynamicCodetableMap());
			context.setModulesMap(interfaceDef.getModuleMap());
			context.setCounterMap(interfaceDef.getCountermap());
			LocaleUtil.initLanguage(context, interfaceDef.getLanguage(), logger);
			context.setInterfaceDef(interfaceDef);
			if (transDef != null) {
				//获取参数并运行ETL
				context.getResource().setObject(objs);
				context.getResource().setTransArgs(objs);

				detail = transDef.getDetail();
				// The detail setting is evaluated as an expression to get a file path, and the
				// finally block appends the log buffer to that file.
				if (!StringUtil.isEmpty(detail)) {
					detail = (String)apacheEL.getExPression(context, detail, null);
				}
				// A new log buffer, error code "00000" and normal description are set before
				// execute, which can overwrite them.
				context.getResource().setLogbuffer(new StringBuffer());
				context.getResource().setErrorcode("00000");
				context.getResource().setDescription("操作正常");

				context.setResultMsg(msg);
				execute(transDef, context);
			}

		} catch (Exception e) {
			logger.error("transaction error:", e);
			// The language is reset to "zh" before looking up the error text, because the
			// interface's language may never have been set.
			LocaleUtil.initLanguage(context, "zh", logger);
			SysCode sysCode = ExceptionUtil.getErrorCode(context, e);
			String errorMsg =sysCode.getErrorText();
			String errorId = sysCode.getId();
			logger.error("[error:" + errorId + "] " + errorMsg);
			msg.setSuccess(false);
			msg.setCauseException(e);
			msg.setContent(errorId);
			context.getInputMap().clear();
			context.getOutputMap().clear();
			return msg ;
		} catch (Throwable e) {
			logger.error("transaction throwable error:", e);
			msg.setSuccess(false);
			return msg;
		}finally {
			logger.debug("transaction finally.");
			FileOutputStream fos = null;
			try {
				context.closeAllConnection();
				context.closeJotm();
				context.closeJedis();
				// Connections are already closed at this point; the rerun gets the same Context
				// and arguments, and a null logger sends it through this context-based call, which
				// finds the logger under "__LOG".
				if (reload){
					logger.info("transaction reload.");
					new reloadThread(context,  interfaceName,  transactionName,  objs, (Logger)null).start();
				}
				StringBuffer sb = context.getResource().getLogbuffer();
				if (!StringUtil.isEmpty(detail)) {
					File file = new File(detail);

					if (file.getParentFile() != null && !file.getParentFile().exists())
						file.getParentFile().mkdirs();
					if (!file.exists())
						file.createNewFile();
					fos = new FileOutputStream(file, true);

					String logmsg = sb.toString();
					// Turns literal backslash sequences into real line breaks, e.g. the two
					// characters "\" and "n" become a newline; "\r\n" is replaced first so the
					// pair becomes one CRLF.
					logmsg=logmsg.replace("\\r\\n", "\r\n").replace("\\r", "\r").replace("\\n", "\n");
					IOUtils.write(logmsg, fos);
				}
			} catch (SQLException e) {
				logger.error("sql connection close error.",e);
			} catch (IOException e) {
				logger.error("logbuf file read or write error",e);
			} catch (Exception e) {
				logger.error("Close connection error",e);
			}finally {
				// closeQuietly drops any close error, so it cannot replace the result.
				if(fos!=null) IOUtils.closeQuietly(fos);
			}
			logger.debug("transaction finally done.");
		}
		return msg;
	}
	//重新运行接口或者事务
	private class reloadThread extends Thread {
		private Context context;
		private String interfaceName;
		private String transactionName;
		private Object[] objs;
		private Logger logger;

		private reloadThread(Context context, String interfaceName, String transactionName, Object[] objs, Logger logger) {
			this.context = context;
			this.interfaceName = interfaceName;
			this.transactionName = transactionName;
			this.objs = objs;
			this.logger = logger;
		}

		@Override
		public void run() {
			ISocketProxy socketProxy = this.context.getResource().getSocketProxy();
			if (socketProxy != null)
				socketProxy.close();
			if (this.logger != null) {
				new Client().call(this.interfaceName, this.transactionName, this.objs, this.logger, this.context);
			} else {
				new Client().call(this.context, this.interfaceName, this.transactionName, this.objs);
			}
		}
	}
	/**
	 * Same as the next overload, with the logger given first.
	 */
	public ResultMsg call(Logger logger, String interfaceName, String transactionName, Object[] objs, Context context){
		return call(interfaceName, transactionName, objs, logger, context);
	}
	public ResultMsg call(String interfaceName, String transactionName, Object[] objs, Logger logger, Context context){
		// A null prefix and false merge matter only when logger is null.
		return call(interfaceName, transactionName, objs, logger, context, null, false);
	}
	/**
	 * 调用事务
	 * @param interfaceName ETL文件名
	 * @param transactionName ETL事务名
	 * @param objs 事务参数
	 * @param logger 调用事务的父日志
	 * @return 运行结果
	 */
	public ResultMsg call(String interfaceName, String transactionName, Object[] objs, Logger logger, Context context, String pre, boolean merge){
		// The prefix and merge flag are used only when no logger is given.
		if( logger==null )
			logger = LogUtil.getTrnLog(interfaceName, transactionName, pre, merge);
		long currentTime = System.currentTimeMillis();
		java.util.Date startTime = new java.util.Date(currentTime);
		String threadName = interfaceName + "_" + transactionName + "_" + currentTime;
		ResultMsg msg = new ResultMsg(true);
		ConfigParser parser = null;
		String detail = "";
		boolean reload = false;//是否重新运行本次事务
		try {
			//设置Logger
			context.addVariable("transaction", "__LOG", logger);
			context.addVariable("transaction", "__DATE_VAR", CommonFunctionUtils.format(new Date(), "yyyyMMdd"));
			BeanFactory beanFactory = FactoryManager.getBeanFactory();
			parser = ParserFactory.getInstance(logger);
			if( interfaceName.startsWith("__") ){
				parser = ParserFactory.getInstance(logger, "xml");
			}

			IInterfaceDef interfaceDef = null;
			ITransactionDef transDef = null;
			interfaceDef = beanFactory.getInterface(interfaceName);
			if ( interfaceDef != null ){
				transDef = parser.getTransactionDef(interfaceDef, transactionName);
			}else{
				transDef = parser.getTransactionDef(interfaceName, transactionName);
				interfaceDef = transDef.getInterfaceDef();
				if( interfaceDef.getType().equals("server") )
					beanFactory.addInterface(interfaceName, interfaceDef);
			}
			reload = transDef.isReload();
			context.addVariable("transaction", "__LOG_LEVEL", transDef.getLogLevel());
			//设置超时检测启动日志
			long timeout = transDef.getTimeout();
			if (timeout > 0){
				Thread.currentThread().setName(threadName);
				Thread t = new Thread(new Detect(threadName, startTime, timeout, logger));
				t.setName(threadName + " detect thread");
				t.setDaemon(true);
				t.start();
			}
			String iELversion= interfaceDef.getVersion();// 接口的版本
			String tELVersion = transDef.getVersion();// 事务的版本
			if( iELversion.equals(VERSION) && StringUtil.isEmpty(tELVersion) ){//事务版本没设置时沿用接口版本
				transDef.setVersion(VERSION);
				tELVersion=VERSION;
			}
			String trasLogLevel = transDef.getLogLevel();
			context.setLogLevel(trasLogLevel);
			//记录日志一些信息
			context.getResource().setInterfaceName(interfaceName);
			context.addVariable("transaction", "interfaceName", interfaceName);
			context.getResource().setTransactionName(transactionName);
			context.addVariable("transaction", "transactionName", transactionName);
			context.addVariable("transaction", "__scope", interfaceDef.getDefaultScope());
			//处理多个输入参数，有则设置 ，没有则添加
			setCallInput(context);
			//处理context，把函数申明放入表达式解析器
			AbstractEL apacheEL = null;
			if(tELVersion.equals(VERSION)){
				apacheEL=new ApacheJexl(context);
				apacheEL.setFunctionMap(interfaceDef.getFuncMap(),context);
				apacheEL.dealElExpression(context, "");//初始化变量到jexl
			}else{//其他版本使用ApacheEL
				apacheEL=new ApacheEL(context);
				apacheEL.setFunctionMap(interfaceDef.getFunctionMap());
			}
			context.setElParser(apacheEL);

			msg = new ResultMsg(true);


			//初始化错误代码及基表
			context.setErrorCodes(interfaceDef.getErrorCodes());
			context.setCodetableMap(interfaceDef.getCodetableMap());
			context.setDynamicCodetableMap(interfaceDef.getDynamicCodetableMap());
			context.setModulesMap(interfaceDef.getModuleMap());
			context.setCounterMap(interfaceDef.getCountermap());
			LocaleUtil.initLanguage(context, interfaceDef.getLanguage(), logger);
			context.setInterfaceDef(interfaceDef);

			if (transDef != null) {
				//获取参数并运行ETL
				context.getResource().setObject(objs);
				context.getResource().setTransArgs(objs);

				detail = transDef.getDetail();
				if (!StringUtil.isEmpty(detail)) {
					detail = (String)apacheEL.getExPression(context, detail, null);
				}
				context.getResource().setLogbuffer(new StringBuffer());
				context.getResource().setErrorcode("00000");
				context.getResource().setDescription("操作正常");
				context.setResultMsg(msg);
				execute(transDef, context);
			}
		} catch (Exception e) {
			logger.error("transaction error:", e);
			LocaleUtil.initLanguage(context, "zh", logger);
			SysCode sysCode = ExceptionUtil.getErrorCode(context, e);
			String errorMsg =sysCode.getErrorText();
			String errorId = sysCode.getId();
			logger.error("[error:" + errorId + "] " + errorMsg);
			msg.setSuccess(false);
			msg.setCauseException(e);
			msg.setContent(errorId);
			context.getInputMap().clear();
			context.getOutputMap().clear();
			try {
				context.rollbackAllConnection();
			} catch (Exception e1) {
				logger.error("transaction rollback error:", e1);
			}
			return msg ;
		} catch (Throwable e) {
			logger.error("transaction throwable error:", e);
			try {
				context.rollbackAllConnection();
			} catch (Exception e1) {
				logger.error("transaction rollback error:", e1);
			}
			msg.setSuccess(false);
			return msg;
		}finally {
			FileOutputStream fos = null;
			try {
				context.closeAllConnection();
				context.closeJotm();
				context.closeJedis();
				if (reload){
					logger.info("transaction reload.");
					// The rerun keeps this logger and so uses the five-argument body.
					new reloadThread(context,  interfaceName,  transactionName,  objs, logger).start();
				}
				StringBuffer sb = context.getResource().getLogbuffer();
				if (!StringUtil.isEmpty(detail)) {
					File file = new File(detail);

					if (file.getParentFile() != null && !file.getParentFile().exists())
						file.getParentFile().mkdirs();
					if (!file.exists())
						file.createNewFile();
					fos = new FileOutputStream(file, true);
					String logmsg = sb.toString();
					logmsg=logmsg.replace("\\r\\n", "\r\n").replace("\\r", "\r").replace("\\n", "\n");
					IOUtils.write(logmsg, fos);
				}
			} catch (SQLException e) {
				logger.error("sql connection close error.",e);
			} catch (IOException e) {
				logger.error("logbuf file read or write error",e);
			} catch (Exception e) {
				logger.error("Close connection error",e);
			}finally {
				if(fos!=null) IOUtils.closeQuietly(fos);
			}
			logger.debug("transaction finally done.");
		}
		return msg;
	}


	/***
	 * 执行事务
	 * @param transDef 事务定义
	 * @param context 运行上下文
	 */
	public void execute(ITransactionDef transDef, Context context) {
		// Any exception from the instance goes up to the caller's catch, which builds the failure
		// result.
		ITransactionInstance instance = null;
		instance =  new TransactionInstance(transDef, context);
		instance.execute();
	}

	/**
	 * 外部JAVA程序调用
	 * @param args 参数(ETL文件名、事务名、参数) 
	 */
	public static void main(String[] args) {
		// Exit codes: fewer than two arguments give 1, success gives 0, a flagged or ignored
		// exception or a five-digit content gives 1, and anything else gives 2. isToException is
		// checked first, so it gives 1 even when the run succeeded. Example: failed content
		// "10001" exits 1, content "E1" exits 2.
		Client client = new Client();
		ResultMsg resultMsg = null;
		if (args.length < 2) {
			System.exit(1);
		} else if (args.length == 2) {
			resultMsg = client.call(args[0], args[1]);
		} else if (args.length > 2) {
			// Arguments after the second become String parameters, e.g. ["ifc","trn","a","b"]
			// gives {"a","b"}.
			Object[] objects = new Object[args.length-2];
			for (int i=0; i<objects.length; i++) {
				objects[i] = args[i+2];
			}
			resultMsg = client.call(args[0], args[1], objects);
		}
		if (resultMsg == null) {
			System.exit(1);
		} else {
			if (resultMsg.isToException()) {
				System.exit(1);
			}
			if (resultMsg.isIgnoredException()) {
				System.exit(1);
			} else if (resultMsg.isSuccess()) {
				System.exit(0);
			} else if (resultMsg.getContent().toString().matches("\\d{5}")) {
				System.exit(1);
			} else {
				System.exit(2);
			}
		}
	}
	//将输入参数放入事务变量后清空输入
	public void setCallInput(Context context) {
		Map<String, Object> map = context.getInputMap();
		for (String key : map.keySet()) {
			context.addVariable("transaction", key, map.get(key));
		}
		// The map is cleared after the loop, not during it, which keeps the key iteration valid;
		// the same inputs are not applied again by a later call on this Context.
		context.getInputMap().clear();
	}

}
