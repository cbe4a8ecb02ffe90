/*
 * Runs in its own JVM to start a service and a task through the manager utilities, keep their stop
 * callbacks, and print whether each is registered before and after stopping. OutsideSystemsTest
 * matches the printed lines in order.
 */
package com.quavovik.eibs.messaging;

import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.server.manager.ServerManagerUtil;
import com.quavovik.eibs.server.manager.TaskManagerUtil;

import java.nio.file.Paths;

import org.sss.common.model.IState;

/** 测试用: 宿主平台, 经 IState 启动并停止一个服务和一个任务, 打印所见 */
public class HostPlatform {

	public static void main(String[] args) throws Exception {
		// Callbacks go into an array because a lambda can only write through an effectively final
		// reference; slot 0 is the service and slot 1 the task. If the second service call ran its
		// lambda, slot 0 would become null and stop[0].stop() would throw.
		final IState.IStopCallback[] stop = new IState.IStopCallback[2];
		ServerManagerUtil.service("initSvc", false, c -> stop[0] = c, null);
		// 已启动: 直接返回, 不再登记回调
		ServerManagerUtil.service("initSvc", false, c -> stop[0] = null, null);
		Peers.waitFor(Paths.get("init.out"), "init", 30000);
		System.out.println("service " + Server.servers.containsKey("initSvc"));
		stop[0].stop();
		System.out.println("service " + Server.servers.containsKey("initSvc"));

		boolean started = TaskManagerUtil.task("markTask", false, c -> stop[1] = c, new Object[] { "task.out" });
		Peers.waitFor(Paths.get("task.out"), "task", 30000);
		System.out.println("task " + started + " " + TaskManagerUtil.isStarted("markTask"));
		stop[1].stop();
		System.out.println("task " + TaskManagerUtil.isStarted("markTask"));
		// Exits explicitly with status 0 instead of waiting for other threads to finish.
		System.exit(0);
	}
}
