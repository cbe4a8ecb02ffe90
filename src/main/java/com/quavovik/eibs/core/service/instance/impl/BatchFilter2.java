package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.core.threadpool.ThreadPoolFactory;
import com.quavovik.eibs.main.client.CallableClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Filter可以利用调用另一个接口
 */
public class BatchFilter2 extends AbsFilter {
	
	/**
	 * Workers receive only the file path and a line range and read the file themselves. The file
	 * is read here just to count its lines.
	 */
	@Override
	public void execute(final Context context) {
		//将属性定义保存到Context中 
		propertySaveToContext();
		
		String threadnumStr = (String) context.getVariable("threadnum");
		String linesStr = (String) context.getVariable("lines");
		String interfaceName = (String) context.getVariable("call_interface");
		String transactionName = (String) context.getVariable("call_transaction");
		String filepath = (String) context.getVariable("filepath");
		
		int threadNum = Integer.parseInt(threadnumStr);
		int eachReadLine = Integer.parseInt(linesStr);
		
		File f = new File(filepath);
		int lineCount = getLinesOfFile(f);
		
		String execName = "batchFilter2_" + interfaceName + "_" + transactionName;
		final ExecutorService exec = ThreadPoolFactory.getFixedExecutor(threadNum, execName);
		
		int curLine = 1;
		int endLine,subThreadReadCount;
		List<Future<ResultMsg>> resultMsgList = new ArrayList<Future<ResultMsg>>();
		
		while (curLine <= lineCount) {
			
			// With 250 lines and lines=100, ranges start at 1, 101 and 201 with counts 100, 100
			// and 50.
			subThreadReadCount =  eachReadLine;
			endLine = curLine + eachReadLine;
			
			if (endLine > lineCount){
				subThreadReadCount = lineCount-curLine+1;		
			}
			
			Future<ResultMsg> futureResultMsg = exec.submit(new CallableClient(interfaceName, transactionName, new Object[] { filepath,Integer.valueOf(curLine), Integer.valueOf(subThreadReadCount) }));

			curLine = endLine;
			
			resultMsgList.add(futureResultMsg);
		}
		
		// Futures are stored in range order without waiting for them.
		context.setObject(resultMsgList);
		
		ThreadPoolFactory.shutdown(execName);

	}
	
	/* (non-Javadoc)
	 * @see com.quavovik.eibs.core.service.instance.IFilterInstance#getFieldValue(com.quavovik.eibs.core.model.IFieldDef)
	 */
	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
	
	

    /**
     * Counts lines by reading to the end. A missing file fails with 00601 and a read error with
     * 00602. An empty file gives 0, so no task is submitted.
     */
    public int getLinesOfFile(File f){
	int lines = 0;
	long fileLength = f.length();
	LineNumberReader rf = null;
	try {
		rf = new LineNumberReader(new FileReader(f));
		if (rf != null) {
			while (rf.readLine() != null);
			lines = rf.getLineNumber();
			logger.info(context,"文件行数为："+lines);
			rf.close();
		}
	} catch (FileNotFoundException e) {
		throw new InterfaceException("00601", "file [" + f.getPath() + "] not found.", e);
	} catch (IOException e) {
		throw new InterfaceException("00602", "file [" + f.getPath() + "] read error.", e);
	} finally {
		try {
			if (rf != null) {
				rf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	return lines;
	
    }	

}
