/*
 * Splits input lines into chunks and submits each chunk to a fixed thread pool as a CallableClient
 * call of the configured interface and transaction. Input comes from the context object when it is
 * a List, otherwise from the lines of the file named by the filepath variable. The list of
 * futures, in submission order, replaces the context object, and the named pool is then passed to
 * ThreadPoolFactory.shutdown.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.core.threadpool.ThreadPoolFactory;
import com.quavovik.eibs.main.client.CallableClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class BatchFilter extends AbsFilter {

	@Override
	public void execute(final Context context) {
		// 将属性定义保存到Context中
		propertySaveToContext();

		// Read from variables saved by propertySaveToContext; threadnum and lines must be integer
		// strings, or parseInt throws NumberFormatException.
		String threadnumStr = (String) context.getVariable("threadnum");
		String linesStr = (String) context.getVariable("lines");
		String interfaceName = (String) context.getVariable("call_interface");
		String transactionName = (String) context.getVariable("call_transaction");

		int threadNum = Integer.parseInt(threadnumStr);
		int eachReadLine = Integer.parseInt(linesStr);

		// 读取输入
		Object object = context.getObject();

		List<String> contentList = null;

		// 如果报文输入为List类型
		if (object instanceof List) {
			// Unchecked cast; the elements are used as String lines.
			contentList = (List<String>) object;

		} else {// 从文件读取
			String filepath = (String) context.getVariable("filepath");

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(filepath);

				// IOUtils.readLines(InputStream) decodes with the platform default charset.
				contentList = IOUtils.readLines(fis);

			} catch (FileNotFoundException e) {
				throw new InterfaceException("00601", "file [" + filepath + "] not found.", e);

			} catch (IOException e) {
				throw new InterfaceException("00602", "file [" + filepath + "] read error.", e);

			} finally {
				if (fis != null) {
					IOUtils.closeQuietly(fis);
				}
			}

		}

		// The pool name joins the interface and transaction names so the same key can be passed to
		// shutdown.
		String execName = "batchFilter_" + interfaceName + "_" + transactionName;
		final ExecutorService exec = ThreadPoolFactory.getFixedExecutor(threadNum, execName);

		int lineCount = contentList.size();
		int curLine = 0;
		List<Future<ResultMsg>> resultMsgList = new ArrayList<Future<ResultMsg>>();
		int count = 0;
		// 遍历每行
		while (curLine < lineCount) {

			List<String> list = new ArrayList<String>();

			// 存到子线程的数量
			for (int i = 0; i < eachReadLine; i++) {
				if (curLine < lineCount) {
					list.add(contentList.get(curLine));
					curLine++;
				} else {
					break;
				}
			}

			// The second argument is the one-based number of the chunk's first line: 250 lines
			// with lines=100 give chunks of 100, 100 and 50 starting at 1, 101 and 201.
			Future<ResultMsg> futureResultMsg = exec.submit(new CallableClient(interfaceName, transactionName, new Object[] { list,Integer.valueOf(count*eachReadLine+1), context }));

			count++;
			
			resultMsgList.add(futureResultMsg);
		}
		
		context.setObject(resultMsgList);
		
		ThreadPoolFactory.shutdown(execName);

	}



	
	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}

}
