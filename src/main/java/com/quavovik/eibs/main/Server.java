/*
 * Boots and controls the integration platform process. main reads flags from sys.properties,
 * enables debug mode, chooses between a hot-deploy watchdog thread and a one-off config check,
 * writes the process id, then blocks in an accept loop on an inner control port. Each connection
 * carries one length-prefixed text command; dealMsg dispatches it to start or stop services and
 * cron tasks, switch the standby bean factory, or run a monitor script. All state is static and
 * shared: services live in servers and tasks in taskMap, each keyed by id. Presence in a map is
 * the only "running" marker the command handlers consult.
 */
package com.quavovik.eibs.main;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.debug.DebugMode;
import com.quavovik.eibs.core.exception.SysCode;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.model.ITaskDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.ConfigParser;
import com.quavovik.eibs.factory.parser.IHotDeployParser;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.factory.parser.impl.XmlParser;
import com.quavovik.eibs.listener.helpers.Watchdog;
import com.quavovik.eibs.monitor.StreamGobbler;
import com.quavovik.eibs.quartz.CronTask;
import com.quavovik.eibs.server.AbsServer;
import com.quavovik.eibs.server.ChannelServer;
import com.quavovik.eibs.server.HttpServer;
import com.quavovik.eibs.server.IServerInstance;
import com.quavovik.eibs.server.InitServer;
import com.quavovik.eibs.server.LinkServer;
import com.quavovik.eibs.server.RocketMQServer;
import com.quavovik.eibs.server.RocketMQServerOns;
import com.quavovik.eibs.server.ShortSocketServer;
import com.quavovik.eibs.server.SnmpServer;
import com.quavovik.eibs.server.SocketServer;
import com.quavovik.eibs.server.TerminalServer;
import com.quavovik.eibs.server.TibcoJmsServer;
import com.quavovik.eibs.server.UdpServer;
import com.quavovik.eibs.server.WSServer;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.ExceptionUtil;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.Serializable2FileUtil;
import com.quavovik.eibs.util.StaticInfomation;
import com.quavovik.eibs.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class Server {

	/**
	 * Logger name is "services_" followed by the current date as eight digits (year, month, day),
	 * fixed once when the class loads.
	 */
	private static Logger log = LogUtil.getLogger(new StringBuilder("services_").append(DateUtil.formatNow("yyyyMMdd")).toString()); // 初始化日志

	/**
	 * Shared context for every static log call; startServer also hands this same instance to every
	 * server it creates.
	 */
	private static Context context = new Context();

	/**
	 * Cached pool that runs tasks whose id starts with an underscore; it creates threads on demand
	 * and reuses idle ones.
	 */
	private static ExecutorService executorService = Executors.newCachedThreadPool();

	private static ILog logger = TrnLogFactory.getTrnLog();

	/**
	 * Running cron tasks by task id; startTask puts, closeTask removes, and the tasklist command
	 * shows "on" only for ids present here.
	 */
	public static Map<String, CronTask> taskMap = new HashMap<String, CronTask>();

	/**
	 * Created lazily by createHotDeloDeployListener and then reused by dealHotDeploy, esbHotDeploy
	 * and the init command.
	 */
	public static Watchdog listener;// 热部署监听器

	/**
	 * Created on the first bdlisntenerSart call and kept for the life of the process.
	 */
	public static Watchdog bdlistener;// 伙伴银行热加载

	/**
	 * Resolved against the base path from CommonFunctionUtils.getCommonURL(""), not against the
	 * working directory.
	 */
	public final static String PID_FILE_NAME = "cfg/pid.properties";

	/**
	 * Read by callShell for the script names stored under the keys "start" and "stop".
	 */
	public final static String MONITER = "cfg/monitor.properties";

	/**
	 * main skips the pid file and the inner control server while this is true.
	 */
	public static boolean startError = false;

	/**
	 * Running services by service id; startServer puts, closeServer removes, and containsKey is
	 * used everywhere as the already-started check.
	 */
	public static Map<String, IServerInstance> servers = new HashMap<String, IServerInstance>();

	// 内部服务器集合(main函数进行服务启动)
	private static Map<String, ServerSocket> innerServer = new HashMap<String, ServerSocket>();

	static {
		// Runs once at class load so the log is registered under "__LOG" in the "transaction"
		// scope before any static method logs.
		context.addVariable("transaction", "__LOG", log);
	}

	// 热更新模块
	public static void dealHotDeploy(String[] args) {
		// 在这里添加热部署动作，并判断是否需要热部署
		ConfigParser parser = ParserFactory.getInstance(BeaLogFactory.getBeaLog(log));
		// Throws UnsupportedOperationException when the configured parser cannot hot deploy, and
		// that exception propagates out of main.
		IHotDeployParser hotParser = checksupportedDeploy(parser);
		// Only the exact string "on" enables hot deploy; null or any other value turns it off. The
		// flag is global and the init command reads it later.
		Serializable2FileUtil.hotDeploy = "on".equals(hotParser.getHotDeployState());
		if (Serializable2FileUtil.hotDeploy) {
			try {
				// Starts the shared watchdog thread and returns at once; the watchdog then runs
				// independently.
				startHotDeploy(hotParser);
			} catch (InterruptedException e) {
				logger.info(context, "hot deploy abort.");
			}
		} else {
			// With hot deploy off, only an XML parser gets a watchdog. The first call creates it;
			// later calls just re-check the configuration synchronously.
			if (parser instanceof XmlParser) {
				if (listener == null)
					listener = createHotDeloDeployListener(hotParser);
				else
					listener.checkAndConfigure();
			}
		}
	}

	/**
	 * Narrows the parser to the hot-deploy interface or fails fast, so callers never hold a parser
	 * without hot-deploy support.
	 */
	private static IHotDeployParser checksupportedDeploy(ConfigParser parser) {
		if (!(parser instanceof IHotDeployParser)) {
			throw new UnsupportedOperationException(parser.getClass() + " does not support hot deployment.");
		}
		return (IHotDeployParser) parser;
	}

    // esb 文件监听热更新
    public static void esbHotDeploy() {
        ConfigParser parser = ParserFactory.getInstance(BeaLogFactory.getBeaLog(log));
        IHotDeployParser hotParser = checksupportedDeploy(parser);
        try {
            // Runs esbrun on the shared lazily created watchdog; any exception, including one from
            // creating it, is logged as an abort and swallowed.
            createHotDeloDeployListener(hotParser).esbrun();
        } catch (Exception e) {
            logger.info(context, "hot deploy abort.");
        }
    }

	// 伙伴银行动态加载配置项
	public static void dealBDHotDeploy() {
		// 在这里添加热部署动作，并判断是否需要热部署
		ConfigParser parser = ParserFactory.getInstance(BeaLogFactory.getBeaLog(log));
		IHotDeployParser hotParser = checksupportedDeploy(parser);
		// Overwrites the same global flag that dealHotDeploy sets, so whichever call runs last
		// decides its value.
		Serializable2FileUtil.hotDeploy = "on".equals(hotParser.getHotDeployState());
		if (Serializable2FileUtil.hotDeploy) {
			try {
				// Failures are logged and swallowed so the caller carries on without the
				// partner-bank listener.
				bdlisntenerSart(hotParser);
			} catch (Exception e) {
				logger.error(context, "start error:", e);
				logger.info(context, "hot deploy abort.");
			}
		}
	}

	// 初始化内存
	public static void initBeanFactoryMemory(ConfigParser parser, BeanFactory beanFactory) {
		// 向beanfactory实例list中对应的实例添加配置信息
		parser.mainFileToMemo(beanFactory);
	}

	/**
	 * Delegates to runListeners, which creates the shared watchdog if needed and starts it.
	 */
	public static void startHotDeploy(IHotDeployParser parser) throws InterruptedException {
		// 动用监听器进行监听
		runListeners(parser);
	}

	/**
	 * Ids beginning with "_" run on the pooled executor; any other id gets its own start() call.
	 */
	public static void startTask(ITaskDef taskDef) {
		CronTask task = new CronTask(taskDef);
		if (taskDef.getId().startsWith("_")) {
			executorService.execute(task);
		} else {
			task.start();
		}
		// Recorded after launch. A second start with the same id replaces the entry, which is why
		// dealMsg and startServers check containsKey before calling.
		taskMap.put(taskDef.getId(), task);
		logger.info(context, new StringBuilder("start task [").append(taskDef.getId()).append("]").toString());
	}

	/**
	 * This overload passes args to the task and always calls start(), even for ids that begin with
	 * "_".
	 */
	public static void startTask(ITaskDef taskDef, Object[] args) {
		CronTask task = new CronTask(taskDef, args);
		task.start();
		taskMap.put(taskDef.getId(), task);
		logger.info(context, new StringBuilder("start task [").append(taskDef.getId()).append("]").toString());
	}

	/**
	 * Interrupts the task when it is known, and removes the id either way; an unknown id is a
	 * no-op apart from the remove.
	 */
	public static void closeTask(String id) {
		CronTask task = taskMap.get(id);
		if (task != null) {
			task.interrupt();
			System.out.println(new StringBuilder("close task [").append(id).append("]").toString());
		}
		taskMap.remove(id);
	}

	// socket命令处理
	private static synchronized String dealMsg(String msg, String hostname) {
		// Every branch overwrites this reply except "debug", so a "debug" command gets this text
		// back.
		String desp = "failed exception ,Please check !";
		String line = System.getProperty("line.separator");
		String[] args;// //存放命令的每个参数
		// The local context shadows the static one and is used only for the incoming-message log
		// line below.
		Context context = new Context();
		context.addVariable("transaction", "__LOG", log);
		ConfigParser parser = null;

		parser = ParserFactory.getInstance(BeaLogFactory.getBeaLog(log));
		logger.info(context, new StringBuilder("message info=").append(msg).toString());
		// Splits on single spaces, so repeated spaces yield empty tokens; for example "start  s1"
		// gives ["start", "", "s1"] and args[1] is "". A command that needs a second token but
		// lacks one throws here, and dealInnerServer then replies with its fixed warning text.
		args = msg.split(" ");
		for (int i = 0; i < args.length; i++)// 去空格
		{
			args[i] = args[i].trim();
		}
		if (args[0].equals("startall")) // 按照配置文件启动所有服务
		{
			// Unlike startServers, this ignores each definition's state, so "off" services are
			// started as well.
			List<IServiceDef> list = parser.getServiceDefs("services");
			for (IServiceDef sd : list) {
				if (!servers.containsKey(sd.getId())) {
					startServer(sd);
				}
			}
			List<ITaskDef> tasks = parser.getTaskDefs("services");
			for (ITaskDef task : tasks) {
				if (!taskMap.containsKey(task.getId())) {
					startTask(task);
				}
			}
			desp = "services start up success";
		} else if (args[0].equals("stopall")) // 关闭所有服务，包括定时服务
		{
			// Only ids defined in the configuration are closed; closeTask runs for every defined
			// task, running or not.
			List<IServiceDef> list = parser.getServiceDefs("services");
			for (IServiceDef sd : list) {
				String id = sd.getId();
				if (servers.containsKey(id)) {
					closeServer(id);
				}
			}
			List<ITaskDef> tasks = parser.getTaskDefs("services");
			for (ITaskDef task : tasks) {
				String id = task.getId();
				closeTask(id);
			}
			desp = "services stop success";
		} else if (args[0].equals("serverlist") || msg.equals("sl"))// 服务列表
		{
			List<IServiceDef> list = parser.getServiceDefs("services");
			StringBuffer sb = new StringBuffer();
			// Column widths are 30 for the id and 10 for the state; the description is appended
			// without padding.
			sb.append(String.format("%-30s%-10s%-40s", "service", "state", "description")).append(line);
			sb.append("--------------------------------------------------------------------------------").append(line);
			for (IServiceDef sd : list) {
				String id = sd.getId();
				sb.append(String.format("%-30s", id));
				if (servers.containsKey(id)) {
					sb.append(String.format("%-10s", "on"));
				} else {
					sb.append(String.format("%-10s", "off"));
				}
				sb.append(sd.getDescription()).append(line);
			}
			desp = sb.toString();
		} else if (args[0].equals("start")) // 按照id启动指定服务
		{
			// A service that is already running is still reported as started.
			String id = args[1];
			IServiceDef sd = parser.getServiceDef(id);
			if (sd != null) {
				if (!servers.containsKey(id)) {
					startServer(sd);
				}
				desp = new StringBuilder("service [").append(id).append("] start success.").toString();
			} else {
				desp = new StringBuilder("service [").append(id).append("] not exist.").toString();
			}
		} else if (args[0].equals("stop")) // 关闭指定服务
		{
			String id = args[1];
			IServiceDef sd = parser.getServiceDef(id);
			if (sd != null) {
				// Requires only that the id is defined; if the service is not running, closeServer
				// does nothing, but success is still reported.
				closeServer(id);
				desp = new StringBuilder("service [").append(id).append("] stop success.").toString();
			} else {
				desp = new StringBuilder("service [").append(id).append("] not exist.").toString();
			}
		} else if (args[0].equals("starttask"))// 启动定时服务
		{
			String id = args[1];
			List<ITaskDef> tasks = parser.getTaskDefs("services");
			boolean start = false;
			// Looks the id up among configured tasks by linear search; a task found but already
			// running is still reported as started.
			for (ITaskDef taskDef : tasks) {
				if (taskDef.getId().equals(id)) {
					if (!taskMap.containsKey(id)) {
						startTask(taskDef);
					}
					start = true;
					break;
				}
			}
			if (!start) {
				desp = new StringBuilder("task [").append(id).append("] not exists").toString();
			} else {
				desp = new StringBuilder("task [").append(id).append("] started").toString();
			}
		} else if (args[0].equals("stoptask")) // 关闭定时服务
		{
			String id = args[1];
			// Checks taskMap only, so any running task can be stopped, whether or not it is still
			// in the configuration.
			if (taskMap.containsKey(id)) {
				closeTask(id);
				desp = new StringBuilder("task [").append(id).append("] closed successfully").toString();
			} else {
				desp = new StringBuilder("task [").append(id).append("] not started").toString();
			}
		} else if (args[0].equals("tasklist") || args[0].equals("tl"))// 定时服务列表
		{
			StringBuffer sb = new StringBuffer();
			List<ITaskDef> tasks = parser.getTaskDefs("services");
			sb.append(String.format("%-30s%-10s%-40s", "tasks", "state", "description")).append(line);
			sb.append("--------------------------------------------------------------------------------").append(line);
			for (ITaskDef task : tasks) {
				String id = task.getId();
				sb.append(String.format("%-30s", id));
				if (taskMap.containsKey(id)) {
					sb.append(String.format("%-10s", "on"));
				} else {
					sb.append(String.format("%-10s", "off"));
				}
				sb.append(task.getDescription()).append(line);
			}
			desp = sb.toString();
		} else if (args[0].equals("exit"))// 关闭调用后台进程
		{
			// Only sets the reply. dealInnerServer compares this exact string after replying and
			// then calls System.exit(0), so changing the text stops exit from working.
			desp = "exit Interface Platform success.";
		} else if (args[0].equals("init"))// 热部署内存操作
		{
			// Runs only while hot deploy is off; otherwise the watchdog already owns reloading.
			if (!Serializable2FileUtil.hotDeploy) {
				ConfigParser hotParser = ParserFactory.getInstance(BeaLogFactory.getBeaLog(log));

				IHotDeployParser hotDeployParser = checksupportedDeploy(hotParser);
				// 更新内存工厂内容
				createHotDeloDeployListener(hotDeployParser).checkAndConfigure();
				// The reply reports FactoryManager.curFactoryNum after the reconfigure.
				desp = new StringBuilder("init memory:").append(FactoryManager.curFactoryNum).toString();
				// The flag is read again after checkAndConfigure, so the watchdog starts only if
				// that call left hot deploy on.
				if (Serializable2FileUtil.hotDeploy) {
					runListeners(hotDeployParser);
				}
			} else {
				desp = "this action is not activated.";
			}

		} else if (args[0].equals("-help"))// 显示帮助命令
		{
			StringBuffer buff = new StringBuffer();
			// Help text listing each command with its description in two 40-column fields.
			buff.append("----------------------------星桥接口平台服务控制台中心--------------------------").append(line);
			buff.append(String.format("%-40s%-40s", "command（命令）", "description(描述)")).append(line);
			buff.append("--------------------------------------------------------------------------------")
					.append(line);
			buff.append(String.format("%-40s", "startall"))
					.append(String.format("%-40s", "启动所有服务(包括定时服务)")).append(line);
			buff.append(String.format("%-40s", "stopall"))
					.append(String.format("%-40s", "关闭所有服务(包括定时服务)")).append(line);
			buff.append(String.format("%-40s", "start xxx"))
					.append(String.format("%-40s", "启动某个服务(xxx为服务id)")).append(line);
			buff.append(String.format("%-40s", "stop xxx"))
					.append(String.format("%-40s", "关闭某个服务(xxx为服务id)")).append(line);
			buff.append(String.format("%-40s", "serverlist(sl)"))
					.append(String.format("%-40s", "查看服务列表")).append(line);
			buff.append(String.format("%-40s", "starttask xxx"))
					.append(String.format("%-40s", "启动某个定时服务(xxx为定时服务id)")).append(line);
			buff.append(String.format("%-40s", "stoptask xxx"))
					.append(String.format("%-40s", "关闭某个定时服务(xxx为定时服务id)")).append(line);
			buff.append(String.format("%-40s", "tasklist(tl)"))
					.append(String.format("%-40s", "查看定时服务列表")).append(line);
			buff.append(String.format("%-40s", "exit"))
					.append(String.format("%-40s", "关闭接口平台服务进程")).append(line);
			buff.append(String.format("%-40s", "init"))
					.append(String.format("%-40s", "内存切换(热部署)")).append(line);
			buff.append(String.format("%-40s", "-help"))
					.append(String.format("%-40s", "查看相关命令解释")).append(line);
			buff.append(String.format("%-40s", "quit"))
					.append(String.format("%-40s", "退出接口平台服务控制台中心")).append(line);
			buff.append(String.format("%-40s", "switch all"))
					.append(String.format("%-40s", "更新内存中所有服务")).append(line);
			buff.append(String.format("%-40s", "switch interfaceid transactionid"))
					.append(String.format("%-40s", "更新内存中指定服务")).append(line);
			buff.append("--------------------------------------------------------------------------------");
			desp = buff.toString();
		} else if (args[0].equals("monitor")) {
			// 在这里调用脚本（windows系统调用bat，linux系统调用sh）重启监控
			desp = callShell(args);
		} else if (args[0].equals("debug")) // debug命令不做处理
		{
		} else if (args[0].startsWith("switch")) // switch命令
		{
			// The configuration is loaded into the standby factory first, and the active factory
			// switches only if loading succeeds. On failure the method returns at once and the
			// active factory is left as it was.
			BeanFactory beanFactory = FactoryManager.getNextBeanFactory();
			// startsWith matches any first token beginning with "switch"; the second token selects
			// the mode.
			if (args[1].equals("all")) // 所有服务，包括定时服务
			{
				if (parser.mainFileToMemo(beanFactory)) {
					FactoryManager.switchNext();
				} else {
					desp = "switch all fail";
					return desp;
				}
				desp = "switch all Successful implementation.";
			} else if (args.length == 3) // 指定某项服务
			{
				if (parser.mainFileToMemo(beanFactory, args[1], args[2])) {
					FactoryManager.switchNext();
				} else {
					desp = new StringBuilder("switch ").append(args[1]).append(" ").append(args[2]).append(" fail")
							.toString();
					return desp;
				}
				desp = new StringBuilder("switch ").append(args[1]).append(" ").append(args[2])
						.append(" Successful implementation").toString();
			} else {
				desp = "No such command,please check your command !";
			}
		} else {
			desp = "No such command,please check your command !";
		}
		return desp;
	}

	// 主函数
	public static void main(String[] args) {
		// When SAME_LOG parses as true (case-insensitive), DateUtil.CURRENT_DATE is pinned to the
		// startup date.
		String same_log = PropertyUtil.getProperty("sys.properties", "SAME_LOG");
		if(!StringUtil.isEmpty(same_log) && Boolean.valueOf(same_log)){
			DateUtil.CURRENT_DATE = DateUtil.formatNow("yyyyMMdd");
		}
		// Debug mode is registered before hot deploy starts any listener.
		checkDebugMode();
		// 热更新模块

		dealHotDeploy(args);
		// dealInnerServer blocks in its accept loop, so printSysInfo runs only after that loop
		// ends, the server is disabled, or no port is given.
		if (!startError) {
			// The pid is written before the control port opens.
			writeCurrentPidToFile();
			dealInnerServer(args);
		}
		/** 打印jvm默认系统属性 */
		printSysInfo();
	}

	/**
	 * Dumps all JVM system properties to the log by listing them into an in-memory buffer.
	 */
	private static void printSysInfo() {
		// 打印jvm默认系统属性
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Autoflush makes sure list() output reaches the buffer before toString reads it.
		PrintStream ps = new PrintStream(baos, true);
		System.getProperties().list(ps);
		logger.info(context, "--打印jvm默认系统参数--");
		logger.info(context, baos.toString());
		try {
			ps.close();
			baos.close();
		} catch (IOException e) {
			logger.error(context, "关闭IO流异常", e);
		}
	}

	/**
	 * 检查是否开启debug模式，自动开启debug
	 */
	private static void checkDebugMode() {
		// A missing DEBUG key yields null, which Boolean.valueOf treats as false.
		boolean isDebug = Boolean.valueOf(PropertyUtil.getProperty("sys.properties", "DEBUG"));
		if (isDebug) {
			DebugMode.singleInstance().register("DEBUG");
		}
	}

	/**
	 * Reads the port from cfg/beainner.properties and runs the full main sequence with it; like
	 * main, this blocks in the accept loop.
	 */
	public static void start() {
		String port = PropertyUtil.getProperty("cfg/beainner.properties", "port");
		if (StringUtil.isEmpty(port)) {
			logger.error(context, "port is null,please check cfg/beainner.properties");
			return;
		}
		Server.main(new String[] { port });
	}

	public static void dealInnerServer(String[] args) {
		// 内部服务是否开启标志
		String usr_port_flg = PropertyUtil.getProperty("sys.properties", "USR_SVR_PORT");
		if (StringUtil.isEmpty(usr_port_flg)) {
			usr_port_flg = "true";
		}
		boolean usr_svr_flg = Boolean.valueOf(usr_port_flg);
		if (!usr_svr_flg) {
			return;
		}
		ServerSocket serverSocket = null;
		// args[0] must be the port number; parseInt sits outside the try, so a non-numeric port
		// throws NumberFormatException to the caller.
		if (args == null || args.length == 0) {
			logger.error(context, "Please give port of ServerManager!");
			return;
		}
		int port = 0;
		String strport = args[0];
		port = Integer.parseInt(strport);
		try {
			serverSocket = new ServerSocket(port);
			// Registered so closeAllInnerServers can close it. Closing makes accept throw "socket
			// closed", which is swallowed below, and the method returns.
			innerServer.put(strport, serverSocket);
			Socket socket = null;
			while (true) {
				// 接收连接
				socket = serverSocket.accept();
				// 读取输入流消息前4字节
				byte[] buffer = new byte[4];
				try {
					// Frame header: four GBK digits giving the body length; "0007stopall" carries
					// the seven-byte command "stopall". readFully throws if the stream ends early.
					org.apache.commons.io.IOUtils.readFully(socket.getInputStream(), buffer);
					int len = Integer.parseInt(new String(buffer, "GBK"));
					logger.info(context, new StringBuilder("message len is").append(len).toString());
					buffer = new byte[len];
					org.apache.commons.io.IOUtils.readFully(socket.getInputStream(), buffer);
				} catch (Exception e) {
					// 报文不完整或长度不是数字: 只关闭这个连接, 继续接收命令
					logger.error(context, "read command error", e);
					// A short or non-numeric header drops only this connection; the loop keeps
					// accepting.
					org.apache.commons.io.IOUtils.closeQuietly(socket);
					continue;
				}
				String desp = "";
				// The body is decoded with the platform default charset, not GBK, and trimmed of
				// surrounding whitespace.
				String str = new String(buffer).trim();
				try {
					// dealMsg is synchronized, so commands run one at a time with the other
					// synchronized members of this class.
					desp = dealMsg(str, socket.getInetAddress().getHostAddress());
					buffer = desp.getBytes();
					// A reply is framed the same way, with a zero-padded four-digit length.
					// Replies of 10000 bytes or more get a longer prefix because %04d only pads.
					if (buffer.length != 0) {
						org.apache.commons.io.IOUtils.write(String.format("%04d", buffer.length),
								socket.getOutputStream());
						org.apache.commons.io.IOUtils.write(buffer, socket.getOutputStream());
					}
				} catch (Exception e) {
					// Any exception from dealMsg, such as a missing second token, is answered with
					// this fixed warning frame instead.
					e.printStackTrace();
					String exceptionStr = "Warning:if the command contains whitespace ,please check whether \" contained !";
					buffer = exceptionStr.getBytes();
					org.apache.commons.io.IOUtils.write(String.format("%04d", buffer.length),
							socket.getOutputStream());
					org.apache.commons.io.IOUtils.write(buffer, socket.getOutputStream());
				} finally {
					// Each connection carries exactly one command and is closed after the reply.
					org.apache.commons.io.IOUtils.closeQuietly(socket);
					logger.info(context, "socket is closed");
					// Exit happens only after the reply is written and the socket closed, so the
					// client still receives the exit confirmation.
					if ("exit Interface Platform success.".equals(desp)) {
						System.exit(0);
					}
				}
			}

		} catch (Exception e) {
			// This is the normal shutdown path once closeAllInnerServers closes the socket; any
			// other failure ends the loop with a stack trace.
			if (e instanceof SocketException && e.getMessage().equals("socket closed")) {
				// 屏蔽java关闭异常
			} else {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lazy single instance shared by all hot-deploy entry points; once created, later parsers
	 * passed in are ignored.
	 */
	private static Watchdog createHotDeloDeployListener(IHotDeployParser parser) {
		if (listener == null) {
			listener = parser.createHotDeployListener();
		}
		return listener;
	}

	private static void runListeners(IHotDeployParser parser) {
		// Starts the shared watchdog as a thread.
		createHotDeloDeployListener(parser).start();
	}

	private static synchronized void bdlisntenerSart(IHotDeployParser parser) {
		if (bdlistener == null) {
			bdlistener = parser.createBDHotDeployListener();
		}

		// A thread can be started only once, so start is called only while the thread is still
		// NEW; repeated calls are no-ops.
		if (bdlistener.getState().equals(Thread.State.NEW)) {
			bdlistener.start();
		}
	}

	/**
	 * Returns the runtime name, or null when no runtime bean is available.
	 */
	public static String getServersPid() {
		String pidName = null;
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		if (runtime != null) {
			pidName = runtime.getName();// 返回"进程号@主机名"形式
		}
		return pidName;
	}

	/**
	 * 将当前应用的进程号写到文件cfg/pid.properties
	 */
	public static void writeCurrentPidToFile() {
		FileOutputStream fos = null;
		try {
			String pidname = getServersPid();
			// Keeps the part before the last "@", so "4321@node1" becomes "4321"; a name with no
			// "@" is used whole.
			int index = pidname.lastIndexOf("@");
			if (index != -1) {
				pidname = pidname.substring(0, index);
			}
			if (!StringUtil.isEmpty(pidname)) {
				String path = CommonFunctionUtils.getCommonURL("").getPath() + "/" + PID_FILE_NAME;
				path = CommonFunctionUtils.decodeURL(path);
				File file = new File(path);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				// FileOutputStream truncates the file, so it only ever holds the single line
				// "pid=<number>".
				fos = new FileOutputStream(file);
				org.apache.commons.io.IOUtils.write(new StringBuilder("pid=").append(pidname).toString(), fos);
			}
		} catch (IOException e) {
			logger.error(context, "interfacePlatform Write PID error :", e);
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(fos);
		}
	}

	/***
	 * 匹配当前系统，使用系统对应的脚本进行启动
	 * 
	 * @param args
	 */
	public static String callShell(String[] args) {
		String desp = null;
		String shellname = "";
		// Only "start" or "stop" selects a script; any other value leaves the name empty.
		if (args[1].equals("start")) {
			shellname = PropertyUtil.getProperty(MONITER, "start");
		} else if (args[1].equals("stop")) {
			shellname = PropertyUtil.getProperty(MONITER, "stop");
		}
		// The text after the last dot picks the launcher. An empty name has no dot, so
		// substring(0) gives "" and the Windows branch is taken.
		int lindex = shellname.lastIndexOf(".");
		String laststr = shellname.substring(lindex + 1, shellname.length()).trim();
		if (!"sh".equals(laststr)) {
			// Two extra slots make room for the cmd prefix. For "monitor start a b", the four args
			// become six: cmd, /c, start, script, a, b.
			String[] cmdargs = new String[args.length + 2];
			// 添加命令标示符
			cmdargs[0] = "cmd";
			cmdargs[1] = "/c";
			cmdargs[2] = "start";
			cmdargs[3] = shellname;
			for (int i = 4; i < cmdargs.length; i++) {
				cmdargs[i] = args[i - 2];
			}
			desp = excuteShell(cmdargs);
			return desp;
		}
		// Reuses the caller's array in place, so "monitor start x" becomes ["sh", script, "x"].
		args[0] = "sh";
		args[1] = shellname;
		desp = excuteShell(args);
		return desp;
	}

	/***
	 * args数组中第一个参数必须包含命令标示符，目前是sh 或者cmd,如果是cmd 需要绑定第二个参数为/c
	 * 
	 * @param cmmand
	 * @return
	 */
	public static String excuteShell(String[] cmmand) {
		// Stays at failure unless the process exits with code 0; any exception, including an exec
		// failure, also returns this text.
		String desp = "monitor startup failed";
		InputStream in = null;
		InputStream errorin = null;
		StringBuffer stringBuffer = new StringBuffer();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		try {
			stringBuffer.append(dateFormat.format(new Date())).append("准备执行Shell命令 ");
			for (String str : cmmand) {
				logger.info(context, new StringBuilder("cmand parameter:").append(str).toString());
				stringBuffer.append(str).append(" ");
			}
			stringBuffer.append("\r\n");
			Process proc = null;
			Runtime runtime = Runtime.getRuntime();
			proc = runtime.exec(cmmand);
			if (proc != null) {
				stringBuffer.append("进程号：").append(proc.toString()).append("\r\n");
				// Both output streams are drained on their own threads so the child cannot stall
				// on a full pipe before waitFor returns.
				StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR", log);
				StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT", log);
				errorGobbler.start();
				outputGobbler.start();
				// Blocks until the script ends; because dealMsg is synchronized, other commands
				// wait meanwhile.
				int a = proc.waitFor();
				logger.info(context, new StringBuilder("pid flag=").append(a).toString());
				if (a == 0) {
					desp = "monitor startup successed";
				}
			} else {
				stringBuffer.append("没有pid\r\n");
			}
		} catch (Exception ioe) {
			logger.info(context, "ioeerror", ioe);
			stringBuffer.append("执行Shell命令时发生异常：\r\n").append(ioe.getMessage()).append("\r\n");
		} finally {
			// The accumulated command line and any error text are logged whether execution
			// succeeded or not.
			logger.info(context, new StringBuilder("shell mssage:").append(stringBuffer.toString()).toString());
			org.apache.commons.io.IOUtils.closeQuietly(in);
			org.apache.commons.io.IOUtils.closeQuietly(errorin);
		}

		return desp;
	}

	public static synchronized void closeServer(String id) {
		// Every instance in servers is assumed to extend AbsServer.
		AbsServer server = (AbsServer) servers.get(id);
		if (server instanceof SocketServer) {
		}
		// Unknown or already-stopped ids leave the map unchanged.
		if (server != null) {
			server.close();
			servers.remove(id);
		}
	}

	public static void startServers() {
		ConfigParser parser = ParserFactory.getInstance(BeaLogFactory.getBeaLog(log));
		// 启动接口平台服务
		List<IServiceDef> servicelist = parser.getServiceDefs("services");
		// Writes the service definitions to "services" through Serializable2FileUtil before
		// anything starts.
		Serializable2FileUtil.writeObject(servicelist, "services");
		try {
			for (IServiceDef sd : servicelist) {
				// 如果为on 并且未启动
				if (sd.getState().equals("on") && !servers.containsKey(sd.getId())) {
					startServer(sd);
				}
			}
			// 启动定时服务
			List<ITaskDef> taskDefs = parser.getTaskDefs("services");
			Serializable2FileUtil.writeObject(taskDefs, "tasks");
			for (ITaskDef taskDef : taskDefs) {
				// 如果为on 并且定时服务未启动
				if (taskDef.getState().equals("on") && !taskMap.containsKey(taskDef.getId())) {
					startTask(taskDef);
				}
			}
			// 初始化内存map
			initBeanFactoryMemory(parser, FactoryManager.getBeanFactory());
		} catch (Exception e) {
			// An exception stops the remaining loop, so later services, tasks and the memory
			// initialisation are skipped.
			e.printStackTrace();
		}
	}

	public synchronized static void startServer(IServiceDef serviceDef, Object... args) {
		// Each server gets a fresh expression parser but shares the static context.
		ApacheEL elParser = new ApacheEL(context);
		AbsServer server = null;
		try {
			String type = serviceDef.getType();
			String id = serviceDef.getId();

			if ("webservice".equals(type)) {
				logger.info(context, new StringBuilder("[starting] webservice ").append(id).toString());
				server = new WSServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("WebService '").append(serviceDef.getId()).append("' Service Thread").toString());
				// The extra args reach only webservice, socket, shortSocket and http servers; the
				// other types never receive them.
				server.setArgs(args);
				server.start();
				logger.info(context, new StringBuilder("[started] webservice ").append(id).toString());
			} else if ("socket".equals(type)) {
				logger.info(context, new StringBuilder("[starting] socketservice ").append(id).toString());
				server = new SocketServer(context, serviceDef, elParser);
				server.setName(new StringBuilder("Socket '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.setArgs(args);
				server.start();
				logger.info(context, new StringBuilder("[started] socketservice ").append(id).toString());
			} else if ("shortSocket".equals(type)) {
				logger.info(context, new StringBuilder("[starting] socketservice ").append(id).toString());
				server = new ShortSocketServer(context, serviceDef, elParser);
				server.setName(new StringBuilder("Socket '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.setArgs(args);
				server.start();
				logger.info(context, new StringBuilder("[started] socketservice ").append(id).toString());
			}
			// httpserver服务
			else if ("http".equals(type)) {
				logger.info(context, new StringBuilder("[starting] HttpServer ").append(id).toString());
				server = new HttpServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("HttpServer '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.setArgs(args);
				server.start();
				logger.info(context, new StringBuilder("[started] HttpServer ").append(id).toString());
			} else if ("udp".equals(type)) {// udpserver服务
				logger.info(context, new StringBuilder("[starting] UdpServer ").append(id).toString());
				server = new UdpServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("UdpServer '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] UdpServer ").append(id).toString());
			} else if ("init".equals(type)) {
				logger.info(context, new StringBuilder("[starting] InitServer ").append(id).toString());
				server = new InitServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("InitServer '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] InitServer ").append(id).toString());
			} else if ("link".equals(type)) {
				logger.info(context, new StringBuilder("[starting] LinkServer ").append(id).toString());
				server = new LinkServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("LinkServer '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] LinkServer ").append(id).toString());
			} else if ("snmp".equals(type)) {
				logger.info(context, new StringBuilder("[starting] SnmpServer ").append(id).toString());
				server = new SnmpServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("SnmpServer '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] SnmpServer ").append(id).toString());
			} else if ("channel".equals(type)) {
				logger.info(context, new StringBuilder("[starting] ChannelServer ").append(id).toString());
				server = new ChannelServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("ChannelServer '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] ChannelServer ").append(id).toString());
			} else if ("terminal".equals(type)) {
				logger.info(context, new StringBuilder("[starting] TerminalServer ").append(id).toString());
				server = new TerminalServer(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("TerminalServer '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] TerminalServer ").append(id).toString());
			} else if ("tibco".equals(type)) {
				logger.info(context, new StringBuilder("[starting] tibco ").append(id).toString());
				server = new TibcoJmsServer(context, serviceDef, elParser);
				server.setName(new StringBuilder("tibco '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] TibcoServer ").append(id).toString());
			} else if ("rocketmq".equals(type)) {
				logger.info(context, new StringBuilder("[starting] rocketmq ").append(id).toString());
				server = new RocketMQServer(context, serviceDef, elParser);
				server.setName(new StringBuilder("rocketmq '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] RocketMQServer ").append(id).toString());
			} else if ("rocketmqons".equals(type)) {
				logger.info(context, new StringBuilder("[starting] rocketmqons ").append(id).toString());
				server = new RocketMQServerOns(context, serviceDef, elParser);
				server.setName(
						new StringBuilder("rocketmqons '").append(serviceDef.getId()).append("' Server Thread").toString());
				server.start();
				logger.info(context, new StringBuilder("[started] RocketMQServer ").append(id).toString());
			}
			// Runs for every type, so a type that matches no branch stores null under its id.
			servers.put(id, server);
		} catch (Exception e) {
			// On failure the error code is logged and written into the shared context's resource
			// description, and the id stays out of servers, so a later startall tries again.
			SysCode sysid = ExceptionUtil.getErrorCode(context, e);
			String id = sysid.getId();
			String errortext = sysid.getErrorText();
			logger.error(context, errortext, e);
			context.getResource().setDescrption(id);
			context.getResource().setDescription(id);
		}
	}

	public synchronized static void closeAllServers() {
		// Closes every running service, then clears the map in one step after the loop.
		for (Iterator<String> it = servers.keySet().iterator(); it.hasNext();) {
			IServerInstance instance = servers.get(it.next());
			instance.close();
		}
		servers.clear();
		// Iterates over a copy of the keys because closeTask removes entries from taskMap while
		// the loop runs.
		for (Iterator<String> ittask = new java.util.ArrayList<String>(taskMap.keySet()).iterator(); ittask.hasNext();) {
			String key = ittask.next();
			closeTask(key);
		}
		taskMap.clear();
		// Also resets the static data held in StaticInfomation.
		StaticInfomation.clear();
	}

	public synchronized static void closeAllInnerServers() {
		// Closing each control socket ends its blocked accept loop in dealInnerServer; an
		// IOException on one is logged and the loop moves on to the next.
		for (Iterator<String> it = innerServer.keySet().iterator(); it.hasNext();) {
			ServerSocket instance = innerServer.get(it.next());
			try {
				if (instance != null) {
					instance.close();
				}
			} catch (IOException e) {
				logger.error(context, "close inner socket error:", e);
			}
		}
		innerServer.clear();
	}
}
