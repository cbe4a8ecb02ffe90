/*
 * Answers a paged log search: reads files, time range, page and rows from the HTTP request held as
 * the context object, then runs LogFileSearcher and replaces the context object with the query
 * result.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.monitor.nms.LogFileSearcher;
import com.quavovik.eibs.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

public class LogMonitorPageFilter extends AbsFilter {

	@Override
	public void execute(Context context) {
		logger.info(context, "############LogMonitorPageFilter is running############");
		context.setCurrentInstance(this);
		super.execute(context);

		HttpServletRequest request = (HttpServletRequest)context.getObject();
		String files = request.getParameter("files");
		String starttime = request.getParameter("starttime");
		String endtime = request.getParameter("endtime");
		// page and rows are required: a missing or non-numeric parameter throws
		// NumberFormatException.
		int page = Integer.valueOf(request.getParameter("page")).intValue();
		int records = Integer.valueOf(request.getParameter("rows")).intValue();
		// An empty files parameter passes null to the searcher; "a.log,b.log" becomes two file
		// names.
		LogFileSearcher searcher = new LogFileSearcher(StringUtil.isEmpty(files)?null:files.split(",")); 
		searcher.setTime(starttime, endtime);
		
		context.setObject(searcher.query(page,records)); 
		logger.info(context, "############LogMonitorPageFilter has finished running############");
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) throws Exception {
		return null;
	}
}
