/*
 * Reads JVM information for this process and checks units and values in it, then checks
 * TypeFormat's size and time formatting on fixed numbers.
 */
package com.quavovik.eibs.util.mbeans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** 本 JVM 的堆、非堆、内存池、线程与运行时信息, 大小与时长按 TypeFormat 格式化 */
public class JVMMonitorUtilTest {

	@Test
	public void reportsThisJvm() {
		// Keys are slash paths; each value is an array whose first element is the value and second
		// the unit.
		Map<String, String[]> info = JVMMonitorUtil.getJVMInformation();
		assertTrue(info.get("/JVMHeapMemory/UsedHeapMemory")[1].matches("B|KB|MB|GB"));
		assertEquals("%", info.get("/JVMNonHeapMemory/NonHeapMemoryUsage")[1]);
		assertTrue(info.containsKey("/JVMMemoryPool/1/Name"));
		assertTrue(Integer.parseInt(info.get("/JVMThread/ThreadCount")[0]) > 0);
		Thread me = Thread.currentThread();
		assertEquals(me.getName(), info.get("/JVMThread/" + me.getId() + "/ThreadName")[0]);
		// CPU 时间是纳秒, 格式化成毫秒前要换算: 这个 JVM 的线程用不到一小时
		assertFalse(info.get("/JVMThread/TotalCpuTime")[0], info.get("/JVMThread/TotalCpuTime")[0].contains("时"));
		assertFalse(info.get("/JVMThread/" + me.getId() + "/ThreadCpuTime")[0].contains("时"));
		assertEquals(System.getProperty("java.vm.version"), info.get("/JVMRuntime/VmVersion")[0]);
		assertTrue(info.get("/JVMRuntime/ClassPath")[0].contains("test-classes"));
	}

	@Test
	public void typeFormat() {
		assertArrayEquals(new String[] { "512.0", "B" }, TypeFormat.sizeFormat(512));
		// Sizes step by 1024: 1536 / 1024 = 1.5 KB, and 3 × 1073741824 bytes = 3.0 GB.
		assertArrayEquals(new String[] { "1.5", "KB" }, TypeFormat.sizeFormat(1536));
		assertArrayEquals(new String[] { "3.0", "GB" }, TypeFormat.sizeFormat(3L * 1073741824));
		// 3723004 ms = 3600000 + 120000 + 3000 + 4, so 1 h 2 min 3 s 4 ms; 120005 ms shows zero
		// seconds but no hours, and null gives 0 ms.
		assertEquals("1时2分3秒4毫秒", TypeFormat.timeFormat(3723004L)[0]);
		assertEquals("2分0秒5毫秒", TypeFormat.timeFormat(120005L)[0]);
		assertEquals("0毫秒", TypeFormat.timeFormat(null)[0]);
	}
}
