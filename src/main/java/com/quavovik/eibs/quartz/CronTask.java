/*
 * Runs one task definition on a Quartz cron schedule. It waits for each fire time, then either
 * runs a shell command or calls an interface through Client with the configured arguments.
 * Successful client calls are recorded in a per-day text file under taskRecord. That file is read
 * back to skip tasks already done, unless continueExcute is true, and to hold back tasks whose
 * dependencies are not yet listed. For ids starting with "_", a StopServerHandle watchdog runs on
 * the shared cached pool while the work runs and is stopped when it ends. The static record-file
 * methods are synchronized on the class, so concurrent tasks do not interleave reads and writes of
 * that file.
 */
package com.quavovik.eibs.quartz;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.model.ITaskDef;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.quartz.CronExpression;

public class CronTask extends Thread {

	private ITaskDef taskDef;
	/**
	 * Static, so it is shared by every instance; both constructors assign their fields while
	 * holding it.
	 */
	private static Object lock = new Object();
	private Object[] args = null;
	/**
	 * One cached pool shared by all tasks; it runs the timeout watchdogs and drains the error
	 * stream of shell processes.
	 */
	private static ExecutorService executorService = Executors.newCachedThreadPool();
	/**
	 * Checked only at the top of each schedule cycle, so a run already in progress is never cut
	 * short by it.
	 */
	private boolean needStop = false;
	
	public CronTask(ITaskDef taskDef) {
		synchronized (lock) {
			this.taskDef = taskDef;
		}
	}

	
	/**
	 * Also called by StopServerHandle on timeout. If it is set while waiting for a fire time, the
	 * inner sleep loop still reaches that time and taskwork runs once more before the loop exits.
	 */
	public void setStop(){
		needStop = true;
	}
	
	/**
	 * These args are used only when the task definition has no "args" property.
	 */
	public CronTask(ITaskDef taskDef, Object[] args) {
		synchronized (lock) {
			this.taskDef = taskDef;
			this.args = args;
		}
	}

	/**
	 * Holds this object's monitor for the whole schedule loop; an invalid cron expression only
	 * prints the ParseException, and the thread ends.
	 */
	public void run() {
		synchronized (this) {
			try {
				startTask();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	
	public void startTask() throws ParseException {
		String expression = taskDef.getProperty("expression").getValue();
		CronExpression cron = new CronExpression(expression);
		
		// A null result means the expression has no future fire time, so the loop below never
		// starts.
		Date ni = cron.getNextValidTimeAfter(new Date());

		while(!isInterrupted()&&!needStop&&ni!=null){
			try {
				long t = ni.getTime();
				// Polls once a second instead of sleeping the whole gap, so the work starts within
				// about a second after the fire time.
				while (System.currentTimeMillis() < t)
					Thread.sleep(1000);
				taskwork();
				// Computed from the time the work ends, so fire times that passed during a long
				// run are skipped; with a per-minute expression, work that starts on the minute
				// and runs for 150 seconds makes the next run three minutes after the start.
				ni = cron.getNextValidTimeAfter(new Date());
			} catch (InterruptedException e) {
				System.out.println("interrupted!");
				break;
			}
		}
		System.out.println("task finished.");
	}

	
	private void taskwork() {
		String id = taskDef.getId();
		StopServerHandle s = null;
		boolean done = false;
		// The watchdog measures elapsed time from now; done is always passed as false here.
		if (id.startsWith("_")) {
			long startTime = System.currentTimeMillis();
			s = new StopServerHandle(this, startTime, done);
			executorService.execute(s);
		}
		String interfaceName = taskDef.getProperty("interfacename").getValue();
		String transName = taskDef.getProperty("transname").getValue();
		IPropertyDef argsProp = taskDef.getProperty("args");
		Object[] objs = null;
		// Arguments declared under the "args" property take precedence and keep their declared
		// order; otherwise the constructor args are used, which may be null.
		if(argsProp != null){
			List<IArgumentDef> arguments = taskDef.getProperty("args").getArguments();
			int size = arguments.size();
			objs = new Object[size];
			for(int i = 0; i < size; i++) {
				IArgumentDef argument = arguments.get(i);
				objs[i] = argument.getValue();
			}
		}else{
			objs = args;
		}
		String other = taskDef.getOtherprocess();
		// A non-blank otherprocess replaces the client call, and the dependency, continue and
		// record-file steps below apply only to the client path.
		if (other!=null&&!other.trim().isEmpty()) {
			executeShell(other.trim());
		} else {
			//判断依赖的任务是否全部完成
			String dependence = taskDef.getDepencency();
			if(!StringUtil.isEmpty(dependence)){
				if(constainsNoCompleteTask(taskDef)){
					System.out.println("任务ID:["+taskDef.getId()+"]有未完成的依赖任务,请检查！");
					return;
				}
			}
			//判断已经执行完成的任务是否继续执行
			if(!needContinueExcute(taskDef)){
				System.out.println("任务ID:["+taskDef.getId()+"]已经执行,且属性continueExcute为false，不再执行！");
				return;
			}
			// Only a successful result is recorded, so a failed call stays eligible at the next
			// fire time.
			ResultMsg resultMsg = new Client().call(interfaceName, transName, objs);
			//将完成的任务写入文件
			if(resultMsg.isSuccess()){
				writeTaskId(taskDef);
			}
		}
		System.out.println(interfaceName+","+transName+","+objs);
		// Resets the watchdog clock and then stops it, which ends its poll loop at its next check.
		if (s != null) {
			s.setStartTime(System.currentTimeMillis());
			s.setTotalSleepTime(0L);
		}
		if (id.startsWith("_") && s != null) {
			s.setStop();
		}
	}
	
	
	public static synchronized boolean needContinueExcute(ITaskDef taskDef){
		
		// Boolean.valueOf yields true only for "true" in any case; null or any other text falls
		// through to the record-file check.
		boolean continueExcute = Boolean.valueOf(taskDef.getContinueExcute());
		if(continueExcute){
			return true;
		}
		
		String filePath = getPath(taskDef);
		
		generateCompletedTaskFile(filePath);;
		
		try {
			List<String> list = FileUtils.readLines(new File(filePath));
			
			// The id must equal a whole line of the file exactly.
			if(!list.contains(taskDef.getId())){ //没有执行过,需要执行
				return true;
			}else{
				return false;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Reached only when reading fails, so an unreadable file lets the task run.
		return true;
	}
	
	
	public static synchronized boolean constainsNoCompleteTask(ITaskDef taskDef){
		
		String filePath = getPath(taskDef);
		
		generateCompletedTaskFile(filePath);
		
		try {
			List<String> list = FileUtils.readLines(new File(filePath));
			
			// Entries are split on commas without trimming, so each one must match a recorded line
			// exactly; the first missing entry returns true.
			String[] depencys = taskDef.getDepencency().split(",");
			for(int i=0;i<depencys.length;i++){
				if(!list.contains(depencys[i])){
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Also returned when reading fails, so dependencies then count as complete.
		return false;
	}
	
	/**
	 * 把完成的的任务ID写入到文件中
	 * @param taskDef
	 */
	public static synchronized void writeTaskId(ITaskDef taskDef){
		// The id is appended only if absent, so each id appears at most once per day's file.
		List<String> list = new ArrayList<String>();
		list.add(taskDef.getId());
		try {
			String filePath = getPath(taskDef);
		
			generateCompletedTaskFile(filePath);
			
			List<String> readList = FileUtils.readLines(new File(filePath));
			if(!readList.contains(taskDef.getId())){
				FileUtils.writeLines(new File(filePath), list, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The task's date property is parsed as a day offset from today and must be an integer; "0"
	 * names today's file and "-1" names yesterday's, as completed followed by yyyyMMdd and .txt.
	 */
	private static String getPath(ITaskDef taskDef){
		//文件名根据时间生成
		Date date = CommonFunctionUtils.dateAdd(new Date(), java.util.Calendar.DATE, Integer.parseInt(taskDef.getDate()));
		String filePath = CommonFunctionUtils.getCommonURL("").getPath() +"/taskRecord/completed"+CommonFunctionUtils.format(date,
				"yyyyMMdd") + ".txt";
		return filePath;
	}
	
	/**
	 * Creates the directory and an empty file when missing, so the readLines calls that follow
	 * find a file on first use.
	 */
	private static void generateCompletedTaskFile(String path){ 
		File file = new File(path);
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Splits the command on single spaces with no quoting, so an argument cannot contain a space
	 * and doubled spaces yield empty arguments. Any failure is logged and rethrown as
	 * InterfaceException 00801; the exit code is printed but not returned.
	 */
	public int executeShell(String shellCommand){  
        int success = 0;  
        StringBuffer stringBuffer = new StringBuffer();  
        DateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");  
        InputStream in = null;
        InputStream errorin = null;
        try {  
            stringBuffer.append(dateFormat.format(new Date())).append("准备执行Shell命令 ").append(shellCommand).append(" \r\n");  
            Process pid =null;
			String[] cmdarray = shellCommand.split("\\ ");
			for(String str : cmdarray){
				System.out.println("every command parameter : \n"+str);
			}
			Runtime runtime = Runtime.getRuntime();
			pid = runtime.exec(cmdarray);
            if (null != pid) {  
                stringBuffer.append("进程号："+pid.toString()).append("\r\n");  
                System.out.println("test shell bufferedread............");
                //获得进程的标准输出 
                in=pid.getInputStream();
                //获得进程的错误流
                errorin= pid.getErrorStream();
                //读取两个流的内容
                final InputStream errorStream = errorin;
                // Standard error is read on a pool thread while standard output is read here, so
                // the child process cannot stall on one full pipe while the other is being read.
                Future<String> errorFuture = executorService.submit(new Callable<String>() {
                    public String call() {
                        return loadStream(errorStream);
                    }
                });
                stringBuffer.append(loadStream(in));
                // Blocks until the error stream reaches its end.
                stringBuffer.append(errorFuture.get());
                int a = pid.waitFor(); 
                System.out.println("pid flag="+a);	
            } else {  
                stringBuffer.append("没有pid").append("\r\n");  
            }               
        } catch (Exception ioe) {  
            ioe.printStackTrace();  
            success=1;  
            stringBuffer.append("执行Shell命令时发生异常：").append("\r\n").append(ioe.getMessage()).append("\r\n");
            throw new InterfaceException("00801",  "read file error.",  ioe );
        }finally{
        	System.out.println("shell mssage:"+stringBuffer.toString());
        	
        	IOUtils.closeQuietly(errorin);
        	IOUtils.closeQuietly(in);
        }
        System.out.println("******end*******");
        return success;  
    }
	
	/**
	 * Each byte becomes one char directly, with no charset decoding; an IOException stops reading
	 * and returns what was already collected.
	 */
	public String loadStream(InputStream in) {
		int ptr = 0;
		in = new BufferedInputStream(in);
		StringBuffer buffer = new StringBuffer();
		try {
			while ((ptr = in.read()) != -1) {
				buffer.append((char) ptr);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}
	

	public ITaskDef getTaskDef() {
		return taskDef;
	}

	public void setTaskDef(ITaskDef taskDef) {
		this.taskDef = taskDef;
	}

}
