/*
 * Starts one cron task by id and returns true if it is already running or the start path finishes
 * without an exception, and false otherwise. A non-null state gets a stop callback that closes the
 * task. Definitions are reread from the "services" source and written to the "tasks" file. Each
 * matching "on" definition is started, and the bean factory memory is initialized after every
 * successful pass.
 */
package com.quavovik.eibs.server.manager;

import com.quavovik.eibs.core.model.ITaskDef;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.ConfigParser;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.quartz.CronTask;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.Serializable2FileUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.sss.common.model.IState;

public class TaskManagerUtil {

	private static Logger logger = LogUtil.getLogger("services");

	/**
	 * if task can't start , return false;
	 * 
	 * @param taskId
	 * @param stock
	 * @param state
	 * @param args
	 */
	public static boolean task(final String taskId, final boolean stock,
			final IState state, final Object[] args) {
		// An already running task counts as success, and nothing is reparsed.
		if (Server.taskMap.containsKey(taskId)) {
			logger.info("task id[" + taskId + "] has been started");
			return true;
		}
		logger.info("task id[" + taskId + "] will be started");
		Server.dealBDHotDeploy();// 配置文件检测
		// state may be null; the three-argument overload passes null and registers no callback.
		if (state != null) {
			state.setStopCallback(new IState.IStopCallback() {
				@Override
				public void stop() {
					logger.info("callback stop");
					try {
						CronTask task = Server.taskMap.get(taskId);
						// closeTask runs on both the normal and the failure path, so a stop
						// request always reaches Server.
						Server.closeTask(taskId);

					} catch (Exception e) {
						logger.error("stop task error" + e.getMessage());
						Server.closeTask(taskId);
					}
				}
			});
		}
		logger.info("before to satart task....");
		ConfigParser parser =  ParserFactory.getInstance(logger);
		List<ITaskDef> taskDefs = parser.getTaskDefs("services");
		Serializable2FileUtil.writeObject(taskDefs , "tasks");
		try {
			for (ITaskDef sd : taskDefs) {
				if (taskId.equals(sd.getId())
						&& sd.getState().equals("on")
						&& !Server.taskMap.containsKey(taskId)) {
					// If no definition matches or its state is not "on", nothing starts and the
					// method still returns true.
					Server.startTask(sd, args);
				}
			}
			Server.initBeanFactoryMemory(parser , FactoryManager.getBeanFactory());
		} catch (Exception e) {
			e.printStackTrace();
			// Closes the task through Server instead of only removing the map entry.
			Server.closeTask(taskId);
			return false;
		}
		return true;
	}

	public static boolean task(String taskId, boolean stock,
			final Object[] args) {
		return task(taskId, stock, null, args);
	}

	/**
	 * Unlike ServerUtil.removeTask, this stops the task through Server.closeTask rather than only
	 * unregistering it.
	 */
	public static void removeTask(String taskId) {
		Server.closeTask(taskId);
	}

	public static boolean isStarted(final String taskId) {
		return Server.taskMap.containsKey(taskId);
	}
}
