/*
 * Provides synchronized entry points that start or close either a service or a cron task by id. A
 * type of exactly "service" selects the service path, and any other value selects the task path.
 * All calls share one parser built when the class loads. The bean factory memory is initialized
 * only once, on the first start or close call, as tracked by initFlag. dealService and dealTask
 * reread definitions on every call, write them to file, and start the matching "on" entry unless
 * it is already registered.
 */
package com.quavovik.eibs.server.manager;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.model.ITaskDef;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.ConfigParser;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.quartz.CronTask;
import com.quavovik.eibs.server.IServerInstance;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.Serializable2FileUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class ServerUtil {

	private static Logger logger = LogUtil.getLogger("services");

	private static ConfigParser parser = ParserFactory
			.getInstance(BeaLogFactory.getBeaLog(logger));

	/**
	 * Read and written only inside the two synchronized methods, so the one-time initialization
	 * cannot run twice.
	 */
	private static boolean initFlag = false;

	/**
	 * type must not be null, since equals is called on it.
	 */
	public synchronized static void start(final String serviceId,
			String type, Object[] args) {
		if (type.equals("service")) {
			dealService(parser, serviceId, args);
		} else {
			dealTask(parser, serviceId, args);
		}
		if (!initFlag) {
			Server.initBeanFactoryMemory(parser, FactoryManager.getBeanFactory());
			initFlag = true;
		}

	}

	/**
	 * Closing first can also trigger the one-time bean factory initialization if no start came
	 * before it.
	 */
	public synchronized static void close(final String serviceId, String type) {
		if (type.equals("service")) {
			Server.closeServer(serviceId);
		} else {
			Server.closeTask(serviceId);
		}
		if (!initFlag) {
			Server.initBeanFactoryMemory(parser, FactoryManager.getBeanFactory());
			initFlag = true;
		}

	}

	/**
	 * Public and not synchronized, so calling it directly bypasses the class lock that start
	 * takes.
	 */
	public static void dealService(ConfigParser parser, String serviceId,
			Object[] args) {
		if (Server.servers.containsKey(serviceId)) {
			logger.info("service id[" + serviceId + "] has been started");
			return;
		}
		logger.info("service id[" + serviceId + "] will be started");
		Server.dealBDHotDeploy();// 配置文件检测

		logger.info("before to start service....");
		// Parsing sits outside the try, so a parse failure propagates instead of removing the
		// registry entry.
		List<IServiceDef> serviceDefs = parser.getServiceDefs("services");

		Serializable2FileUtil.writeObject(serviceDefs, "services");// 生成java对象到文件

		try {
			for (IServiceDef sd : serviceDefs) {
				if (serviceId.equals(sd.getId())
						&& sd.getState().equals("on")
						&& !Server.servers.containsKey(serviceId)) {
					Server.startServer(sd, args);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			removeServer(serviceId);
		}
	}

	/**
	 * Task definitions are read from the "services" source but written to the "tasks" file.
	 */
	public static void dealTask(ConfigParser parser, String serviceId,
			Object[] args) {
		if (Server.taskMap.containsKey(serviceId)) {
			logger.info("task id[" + serviceId + "] has been started");
			return;
		}
		logger.info("task id[" + serviceId + "] will be started");

		Server.dealBDHotDeploy();

		logger.info("before to start task....");
		// Unlike dealService, parsing is inside the try, so a parse failure also removes the task
		// entry.
		try {
			List<ITaskDef> taskDefs = parser.getTaskDefs("services");
			Serializable2FileUtil.writeObject(taskDefs, "tasks");

			for (ITaskDef ad : taskDefs) {
				if (serviceId.equals(ad.getId())
						&& ad.getState().equals("on")
						&& !Server.taskMap.containsKey(ad.getId())) {
					Server.startTask(ad, args);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			removeTask(serviceId);
		}
	}

	/**
	 * Only unregisters the instance; it is not closed.
	 */
	public static void removeServer(String serviceId) {
		IServerInstance serverInstance = Server.servers.get(serviceId);
		Server.servers.remove(serviceId);
		if (serverInstance != null) {
			serverInstance = null;
		}
	}

	/**
	 * Only unregisters the task; it is not stopped.
	 */
	public static void removeTask(String serviceId) {
		CronTask serverInstance = Server.taskMap.get(serviceId);
		Server.taskMap.remove(serviceId);
		if (serverInstance != null) {
			serverInstance = null;
		}
	}

	/**
	 * Starts the task "swiftrecievetask" with a single argument through the same start path.
	 */
	public static void main(String[] args) {
		start("swiftrecievetask", "task", new Object[] { "AAA" });

	}

}
