package com.quavovik.eibs.util.mbeans;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * API: JVM性能监控常用工具方法
 * 
 * JVMMonitorUtil 提供一些常用的监控方法
 */

public class JVMMonitorUtil {


	/**
	 * 获取当前JVM的堆（heap）基本信息
	 *
	 * @return 堆（heap）基本信息(Map):
	 * <br>{ InitHeapMemory    		( 初始化时堆内存 = Xms )	<br>
	 *		 UsedHeapMemory     	( 当前堆内存使用量 ) 		<br>
	 *		 TotalHeapMemory		( 当前已分配的堆内存总量 ) <br>
	 *		 HeapMemoryUsage    	( 当前堆内存使用率 )		<br>
	 *		 FreeHeapMemory			( 当前空闲的堆内存 )		<br>
	 *		 MaxHeapMemory			( 最大堆内存	 )		}
	 */
	public static Map<String,String[]> getJVMHeapMemory(){

		// 定义内存监控MXBean
		MemoryMXBean 		mm;

		// 定义返回参数
		Map<String,String[]> JVMHeapMemory;
		long 				initHeapMemory;
		long 				usedHeapMemory;
		long 				totalHeapMemory;
		String 				usage;
		long 				freeHeapMemory;
		long 				maxHeapMemory;

		// 定义辅助参数
		String pathBuf;
		DecimalFormat  formater;

		// 获取内存监控MXBean
		mm 				= 	ManagementFactory.getMemoryMXBean();

		// 变量赋值
		JVMHeapMemory 	= 	new LinkedHashMap();

		// Each getHeapMemoryUsage() call takes a new snapshot, so init, used and committed here
		// may come from slightly different moments.
		initHeapMemory 	=	mm.getHeapMemoryUsage().getInit();
		usedHeapMemory 	=	mm.getHeapMemoryUsage().getUsed();
		totalHeapMemory = 	mm.getHeapMemoryUsage().getCommitted();

		formater 		=	new DecimalFormat("#.##");
		// Percent is of committed heap, not max; "#.##" keeps up to two decimals and drops
		// trailing zeros, e.g. 50 MB used of 200 MB committed gives "25", and 1 of 3 gives
		// "33.33".
		usage 			=	formater.format(100*(double)usedHeapMemory/(double)totalHeapMemory);
		// Read from Runtime rather than the MXBean snapshot, so it is not guaranteed to equal
		// committed minus used above.
		freeHeapMemory 	=	Runtime.getRuntime().freeMemory();
		// Max is -1 when undefined, which sizeFormat reports as "-1.0" "B".
		maxHeapMemory	=	mm.getHeapMemoryUsage().getMax();

		// Path-like key prefixes keep entries from different sections distinct once
		// getJVMInformation merges them into one map.
		pathBuf			= 	"/JVMHeapMemory/";
		
		// Every value is a two-element array {number, unit}; main relies on both indexes existing.
		JVMHeapMemory.put(pathBuf+"InitHeapMemory" 		, TypeFormat.sizeFormat(initHeapMemory));
		JVMHeapMemory.put(pathBuf+"UsedHeapMemory" 		, TypeFormat.sizeFormat(usedHeapMemory));
		JVMHeapMemory.put(pathBuf+"TotalHeapMemory" 	, TypeFormat.sizeFormat(totalHeapMemory));
		JVMHeapMemory.put(pathBuf+"HeapMemoryUsage" 	, new String[]{usage,"%"});
		JVMHeapMemory.put(pathBuf+"FreeHeapMemory" 		, TypeFormat.sizeFormat(freeHeapMemory));
		JVMHeapMemory.put(pathBuf+"MaxHeapMemory" 		, TypeFormat.sizeFormat(maxHeapMemory));

		return JVMHeapMemory;
	}
	
	
	
	/**
	 * 获取当前JVM的非堆（non-Heap）基本信息
	 *
	 * @return 非堆（non-Heap）基本信息(Map):
	 * <br>{ InitNonHeapMemory 		( 初始化时非堆内存 )				<br>
	 *		 UsedNonHeapMemory  	( 当前非堆内存使用量 ) 			<br>
	 *		 TotalNonHeapMemory		( 当前已分配的非堆内存总量 ) 		<br>
	 *		 NonHeapMemoryUsage		( 当前非堆内存使用率)			<br>
	 *		 MaxNonHeapMemory}		( 最大非堆内存)
	 */
	public static Map<String,String[]> getJVMNonHeapMemory(){

		// 定义内存监控MXBean
		MemoryMXBean 		mm;

		// 定义返回参数
		Map<String,String[]> JVMNonHeapMemory;
		long 				initNonHeapMemory;
		long 				usedNonHeapMemory;
		long 				totalNonHeapMemory;
		String 				usage;
		long 				maxNonHeapMemory;

		// 定义辅助参数
		String pathBuf;
		DecimalFormat  formater;

		// 获取内存监控MXBean
		mm 				= 	ManagementFactory.getMemoryMXBean();

		// 变量赋值
		JVMNonHeapMemory= 	new LinkedHashMap();

		initNonHeapMemory 	=	mm.getNonHeapMemoryUsage().getInit();
		usedNonHeapMemory 	=	mm.getNonHeapMemoryUsage().getUsed();
		totalNonHeapMemory  = 	mm.getNonHeapMemoryUsage().getCommitted();

		formater 		=	new DecimalFormat("#.##");
		// Same ratio as the heap figure: used over committed non-heap.
		usage 			=	formater.format(100*(double)usedNonHeapMemory/(double)totalNonHeapMemory);
		// Non-heap max is often undefined (-1), shown as "-1.0" "B".
		maxNonHeapMemory =	mm.getNonHeapMemoryUsage().getMax();

		pathBuf			= 	"/JVMNonHeapMemory/";
		
		JVMNonHeapMemory.put(pathBuf+"InitNonHeapMemory" 	, TypeFormat.sizeFormat(initNonHeapMemory));
		JVMNonHeapMemory.put(pathBuf+"UsedNonHeapMemory" 	, TypeFormat.sizeFormat(usedNonHeapMemory));
		JVMNonHeapMemory.put(pathBuf+"TotalNonHeapMemory" 	, TypeFormat.sizeFormat(totalNonHeapMemory));
		JVMNonHeapMemory.put(pathBuf+"NonHeapMemoryUsage" 	, new String[]{usage,"%"});
		JVMNonHeapMemory.put(pathBuf+"MaxNonHeapMemory" 	, TypeFormat.sizeFormat(maxNonHeapMemory));

		return JVMNonHeapMemory;
	}
	
	
	
	
	/**
	 * 获取当前JVM的内存池（MemoryPool）基本信息
	 *
	 * @return 内存池（MemoryPool）基本信息(Map):
	 * <br>{ Name				( 内存池的名称 )						<br>
	 * 		 Type  				( 内存池的类型 ) 						<br>
	 *		 Init				( 某JVM启动时内存池的初始内存大小 )	 	<br>
	 *		 Total				( 某JVM内存池已分配的内存 ) 	<br>
	 *		 Used				( 某JVM内存池当前使用大小 )		<br>
	 *		 Max				( 某JVM内存池最大可用大小 )	}
	 */
	public static Map<String,String[]> getJVMMemoryPool(){

		// 获取内存池监控MXBean
		List<MemoryPoolMXBean> mpmList = ManagementFactory.getMemoryPoolMXBeans();

		// 定义返回参数
		Map<String,String[]> 	JVMMemoryPool;
		MemoryPoolMXBean 		mpm;

		// 定义辅助参数
		String pathBuf;

		// 初始化
		JVMMemoryPool 	= 	new LinkedHashMap();

		// Pools are numbered from 1 in list order, so a number is only meaningful within one JVM
		// run.
		for (int i=0;i<mpmList.size();i++)
		{
			// 内存池实例参数获取
			mpm = mpmList.get(i);

			pathBuf			= 	"/JVMMemoryPool/"+String.valueOf(i+1)+"/";

			// "*" fills the unit slot for values that have no unit.
			JVMMemoryPool.put(pathBuf+"Name"	, new String[]{String.valueOf(mpm.getName()),"*"});
			JVMMemoryPool.put(pathBuf+"Type"	, new String[]{String.valueOf(mpm.getType()),"*"});
			JVMMemoryPool.put(pathBuf+"Init"	, TypeFormat.sizeFormat(mpm.getUsage().getInit()));
			JVMMemoryPool.put(pathBuf+"Total"	, TypeFormat.sizeFormat(mpm.getUsage().getCommitted()));
			JVMMemoryPool.put(pathBuf+"Used"	, TypeFormat.sizeFormat(mpm.getUsage().getUsed()));
			JVMMemoryPool.put(pathBuf+"Max"		, TypeFormat.sizeFormat(mpm.getUsage().getMax()));

		}

		return JVMMemoryPool;
		
	}
	
	
	
	
	/**
	 * 获取当前JVM的运行线程基本信息
	 *
	 * @return 运行线程基本信息(Map):
	 * <br>{ ThreadCount		( 当前活动线程数量，包括守护线程和非守护线程 )		<br>
	 * 		 PeakThread  		( 自Java虚拟机启动或峰值重置以来峰值活动线程数 ) 	<br>
	 *		 DaemonThread		( 当前活动的守护线程数 )							<br>
	 *		 TotalStartedThread	( 自Java虚拟机启动以来创建和启动的线程总数 ) 			<br>
	 *		 TotalCpuTime		( 当前线程的总CPU时间) 								<br>
	 *		 TotalUserTime		( 当前线程的总用户时间）							<br>
	 *		 每个活动线程的信息:							<br>
	 *				{ ThreadId  		( 线程的ID )									<br>
	 * 				 ThreadName			( 线程的名称 ) 									<br>
	 *				 ThreadState  		( 线程的状态 ) 									<br>
	 *				 BlockedCount  		( 线程进入BLOCKED状态的总次数 ) 					<br>
	 *				 BlockedTime  		( 线程在BLOCKED状态花费的总时间 ) 				<br>
	 *				 LockOwnerId		( 线程所等待的锁上面的线程)						<br>
	 *				 LockOwnerName		( 线程所等待的锁上面的线程)						<br>
	 *				 WaitedCount  		( 线程进入WAITING或TIMED_WAITING状态的总次数 ) 	<br>
	 *				 WaitedTime  		( 线程在WAITING或TIMED_WAITING花费的总时间 ) 		<br>
	 *				 ThreadCpuTime		( 给定线程的CPU时间(纳秒)）						<br>
	 *				 ThreadUserTime		( 给定线程用户模式下的CPU时间（纳秒）)}				<br>
	 *
	 * }
	 */
	public static Map<String,String[]> getJVMThread(){

		// 定义线程监控MXBean
		ThreadMXBean 		tm;

		// 定义返回参数
		Map<String,String[]> 	JVMThread;
		int 				threadCount;
		int 				peakThreadCount;
		int 				daemonThreadCount;
		long 				totalStartedThreadCount;
		long 				currentThreadCpuTime;
		long 				currentThreadUserTime;

		long[] 				allThread;
		ThreadInfo 			threadInfo;

		// 定义辅助参数
		String pathBuf;
		String strBuf;

		// 获取线程监控MXBean
		tm 						= 	ManagementFactory.getThreadMXBean();

		// 变量赋值
		JVMThread 				= 	new LinkedHashMap();

		threadCount 			=	tm.getThreadCount();
		peakThreadCount 		=	tm.getPeakThreadCount();
		daemonThreadCount		=	tm.getDaemonThreadCount();
		totalStartedThreadCount =	tm.getTotalStartedThreadCount();
		// These MXBean times are in nanoseconds and are divided down to milliseconds for
		// timeFormat. They cover only the thread calling this method, and -1 (measurement
		// disabled) becomes 0 after the division.
		currentThreadCpuTime	=	tm.getCurrentThreadCpuTime() / 1000000L;
		currentThreadUserTime 	=	tm.getCurrentThreadUserTime() / 1000000L;

		pathBuf					= 	"/JVMThread/";
		
		JVMThread.put(pathBuf+"ThreadCount" 		, new String[]{String.valueOf(threadCount),"*"});
		JVMThread.put(pathBuf+"PeakThread" 			, new String[]{String.valueOf(peakThreadCount),"*"});
		JVMThread.put(pathBuf+"DaemonThread" 		, new String[]{String.valueOf(daemonThreadCount),"*"});
		JVMThread.put(pathBuf+"TotalStartedThread" 	, new String[]{String.valueOf(totalStartedThreadCount),"*"});
		JVMThread.put(pathBuf+"TotalCpuTime" 		, TypeFormat.timeFormat(currentThreadCpuTime));
		JVMThread.put(pathBuf+"TotalUserTime" 		, TypeFormat.timeFormat(currentThreadUserTime));

		// The IDs are a snapshot; a thread can end before it is queried, which is why
		// getThreadInfo is checked for null.
		allThread = tm.getAllThreadIds();	

		for(long id : allThread)		
		{	
			// Per-thread keys use the numeric id under the same "/JVMThread/" prefix, so they
			// cannot clash with the named summary keys.
			strBuf					= 	"/JVMThread/"+String.valueOf(id)+"/";

			if(tm.getThreadInfo(id)!=null)
			{
				threadInfo 			= 	tm.getThreadInfo(id);

				JVMThread.put(strBuf+"ThreadId" 			, new String[]{String.valueOf(threadInfo.getThreadId()),"*"});
				JVMThread.put(strBuf+"ThreadName" 			, new String[]{threadInfo.getThreadName(),"*"});
				JVMThread.put(strBuf+"ThreadState" 			, new String[]{String.valueOf(threadInfo.getThreadState()),"*"});
				JVMThread.put(strBuf+"BlockedCount" 		, new String[]{String.valueOf(threadInfo.getBlockedCount()),"*"});
				// Raw milliseconds, not passed through timeFormat; -1 when contention monitoring
				// is off.
				JVMThread.put(strBuf+"BlockedTime" 			, new String[]{String.valueOf(threadInfo.getBlockedTime()),"*"});
				// -1 and "null" when the thread is not waiting on a lock owned by another thread.
				JVMThread.put(strBuf+"LockOwnerId" 			, new String[]{String.valueOf(threadInfo.getLockOwnerId()),"*"});
				JVMThread.put(strBuf+"LockOwnerName" 		, new String[]{String.valueOf(threadInfo.getLockOwnerName()),"*"});
				JVMThread.put(strBuf+"WaitedCount" 			, new String[]{String.valueOf(threadInfo.getWaitedCount()),"*"});
				JVMThread.put(strBuf+"WaitedTime" 			, new String[]{String.valueOf(threadInfo.getWaitedTime()),"*"});
				
			}

			// Written even when the info lookup returned null; a dead thread's CPU time is -1,
			// which divides to 0 and shows as "0毫秒".
			JVMThread.put(strBuf+"ThreadCpuTime" 		, TypeFormat.timeFormat(tm.getThreadCpuTime(id) / 1000000L));
			JVMThread.put(strBuf+"ThreadUserTime" 		, TypeFormat.timeFormat(tm.getThreadUserTime(id) / 1000000L));
			
		} 

		return JVMThread;
		
	}
	
	
	
	
	
	/**
	 * 获取当前JVM的Runtime基本信息
	 *
	 * @return Runtime基本信息(Map):
	 * <br>{ BootClassPath	( 引导类加载器路径 )						<br>
	 * 		 ClassPath  	( Java类路径 ) 							<br>
	 *		 LibraryPath	( Java库路径 )	 						<br>
	 *		 ManagementSpecVer	( 管理规范版本 ) 						<br>
	 *		 RunningJVMName		( 正在运行JVM的名称 ) 				<br>
	 *		 SpecName  			( Java Virtual Machine规范名称 ) 	<br>
	 *		 SpecVendor			( Java Virtual Machine规范的供应商 )<br>
	 *		 SpecVersion		( Java Virtual Machine规范版本 ) 	<br>
	 *		 StartTime			( 正在运行JVM的开始时间 ) 		<br>
	 *		 VmName				( JVM名称)						<br>
	 *		 VmVendor			( JVM供应商 ) 						<br>
	 *		 VmVersion			( JVM版本 ) 				}			<br>
	 * }
	 */
	public static Map<String,String[]> getJVMRuntime(){

		// 定义运行时监控MXBean
		RuntimeMXBean  		rmb;

		// 定义返回参数
		Map<String,String[]>	JVMRuntime;
		SimpleDateFormat	sdf;

		// 定义辅助参数
		String pathBuf;

		// 获取运行时监控MXBean
		rmb 				= 	ManagementFactory.getRuntimeMXBean();

		// 变量赋值
		JVMRuntime 			= 	new LinkedHashMap();

		pathBuf				= 	"/JVMRuntime/";
		// getBootClassPath throws UnsupportedOperationException when unsupported, so an empty
		// string is stored instead.
		JVMRuntime.put(pathBuf+"BootClassPath" 			, new String[]{rmb.isBootClassPathSupported() ? rmb.getBootClassPath() : "","*"});
		JVMRuntime.put(pathBuf+"ClassPath" 				, new String[]{rmb.getClassPath(),"*"});
		JVMRuntime.put(pathBuf+"LibraryPath" 			, new String[]{rmb.getLibraryPath(),"*"});
		JVMRuntime.put(pathBuf+"ManagementSpecVer" 		, new String[]{rmb.getManagementSpecVersion(),"*"});
		JVMRuntime.put(pathBuf+"RunningJVMName" 		, new String[]{rmb.getName(),"*"});
		JVMRuntime.put(pathBuf+"SpecName" 				, new String[]{rmb.getSpecName(),"*"});
		JVMRuntime.put(pathBuf+"SpecVendor" 			, new String[]{rmb.getSpecVendor(),"*"});
		JVMRuntime.put(pathBuf+"SpecVersion" 			, new String[]{rmb.getSpecVersion(),"*"});

		// Start time is epoch milliseconds, formatted in the default time zone; a local instance
		// is used because SimpleDateFormat is not thread-safe.
		sdf 				= 	new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
  		JVMRuntime.put(pathBuf+"StartTime" 				, new String[]{sdf.format(rmb.getStartTime()),"*"});

  		JVMRuntime.put(pathBuf+"VmName" 				, new String[]{rmb.getVmName(),"*"});
		JVMRuntime.put(pathBuf+"VmVendor" 				, new String[]{rmb.getVmVendor(),"*"});
		JVMRuntime.put(pathBuf+"VmVersion" 				, new String[]{rmb.getVmVersion(),"*"});

		return JVMRuntime;
		
	}
	
	
	

	/**
	 * 获取JVM基本信息
	 *
	 * @return JVM基本信息(Map):
	 * <br>{ InitHeapMemory    		( 初始化时堆内存 = Xms )		<br>
	 *		 UsedHeapMemory     	( 当前堆内存使用量 ) 			<br>
	 *		 TotalHeapMemory		( 当前已分配的堆内存总量 ) <br>
	 *		 HeapMemoryUsage    	( 当前堆内存使用率 )		<br>
	 *		 FreeHeapMemory			( 当前空闲的堆内存 )		<br>
	 *		 MaxHeapMemory			( 最大堆内存	 )			<br>
	 *		 InitNonHeapMemory 		( 初始化时非堆内存 )			<br>
	 *		 UsedNonHeapMemory  	( 当前非堆内存使用量 ) 			<br>
	 *		 TotalNonHeapMemory		( 当前已分配的非堆内存总量 ) 	<br>
	 *		 NonHeapMemoryUsage		( 当前非堆内存使用率)			<br>
	 *		 MaxNonHeapMemory		( 最大非堆内存)				<br>
	 *		 ThreadCount			( 当前活动线程数量，包括守护线程和非守护线程 )	<br>
	 * 		 PeakThread  			( 自Java虚拟机启动或峰值重置以来峰值活动线程数 ) 	<br>
	 *		 DaemonThread			( 当前活动的守护线程数 ) 	<br>
	 *		 TotalStartedThread		( 自Java虚拟机启动以来创建和启动的线程总数 ) 	<br>
	 *		 TotalCpuTime			( 当前线程的总CPU时间) 	<br>
	 *		 TotalUserTime			( 当前线程的总用户时间）	<br>
	 *		 每个活动线程的信息:	<br>
	 *					{ ThreadId  		( 线程的ID )		<br>
	 * 					 ThreadName			( 线程的名称 ) 		<br>
	 *					 ThreadState  		( 线程的状态 ) 		<br>
	 *					 BlockedCount  		( 线程进入BLOCKED状态的总次数 ) 					<br>
	 *					 BlockedTime  		( 线程在BLOCKED状态花费的总时间 ) 					<br>
	 *					 LockOwnerId		( 线程所等待的锁上面的线程)	<br>
	 *					 LockOwnerName		( 线程所等待的锁上面的线程)	<br>
	 *					 WaitedCount  		( 线程进入WAITING或TIMED_WAITING状态的总次数 ) 		<br>
	 *					 WaitedTime  		( 线程在WAITING或TIMED_WAITING花费的总时间 ) 		<br>
	 *					 ThreadCpuTime		( 给定线程的CPU时间(纳秒）)	<br>
	 *					 ThreadUserTime		( 给定线程用户模式下的CPU时间（纳秒）)}	<br>
	 *		 每个内存池的信息:		<br>
	 *				{ Name  			( 内存池的名称 )		<br>
	 *				 Type				( 内存池的类型 )		<br>
	 *				 Init  				( 某JVM启动时内存池的初始内存大小 )	 	<br>
	 *				 Total				( 某JVM内存池已分配的内存 ) 	<br>
	 *				 Used				( 某JVM内存池当前使用大小 )	<br>
	 *				 Max				( 某JVM内存池最大可用大小 )}	<br>
	 *		 BootClassPath			( 引导类加载器路径 )		<br>
	 * 		 ClassPath  			( Java类路径 ) 			<br>
	 *		 LibraryPath			( Java库路径 )	 			<br>
	 *		 ManagementSpecVer		( 管理规范版本 ) 			<br>
	 *		 RunningJVMName			( 正在运行JVM的名称 ) 		<br>
	 *		 SpecName  				( Java Virtual Machine规范名称 ) 	<br>
	 *		 SpecVendor				( Java Virtual Machine规范的供应商 )	<br>
	 *		 SpecVersion			( Java Virtual Machine规范版本 ) 	<br>
	 *		 StartTime				( 正在运行JVM的开始时间 ) 	<br>
	 *		 VmName					( JVM名称)		<br>
	 *		 VmVendor				( JVM供应商 ) 	<br>
	 *		 VmVersion				( JVM版本 ) 	}<br>
	 * }
	 */
	public static Map<String,String[]> getJVMInformation(){

		// LinkedHashMap keeps section order: heap, non-heap, threads, pools, runtime. The distinct
		// prefixes mean putAll never overwrites an entry.
		Map<String,String[]> JVMInformation = new LinkedHashMap();
		
		JVMInformation.putAll(getJVMHeapMemory());
		JVMInformation.putAll(getJVMNonHeapMemory());
		JVMInformation.putAll(getJVMThread());
		JVMInformation.putAll(getJVMMemoryPool());
		JVMInformation.putAll(getJVMRuntime()) ;
		
		return JVMInformation;
		
	}

	
	public static void main(String[] args) {
		
		Map<String,String[]> JVMInformation = getJVMInformation();
		
		for (String s:JVMInformation.keySet()){
			  
			  // Prints value and unit; units are "*" or "" for non-size entries.
			  System.out.println(s +"\t"+JVMInformation.get(s)[0] +"\t"+JVMInformation.get(s)[1]+ "\t");
			  
		  }
		
	}
	
}
