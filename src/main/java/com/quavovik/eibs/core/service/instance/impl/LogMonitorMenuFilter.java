/*
 * Runs the inherited filter step, then treats the context object as XML text, parses it with
 * LogMenuParser and replaces the context object with the parsed menu. A DocumentException becomes
 * InterfaceException "02801".
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.monitor.nms.LogMenuParser;

import org.dom4j.DocumentException;

public class LogMonitorMenuFilter extends AbsFilter {
	@Override
	public void execute(Context context) {
		logger.info(context, "############LogMonitorMenuFilter is running############");
		context.setCurrentInstance(this);
		super.execute(context);		
		LogMenuParser parser = new LogMenuParser();
		try {
			// The previous step must leave a String here; any other type fails the cast.
			String content = (String)context.getObject();
			context.setObject(parser.parseMenuXML(content));
		} catch (DocumentException e) {
			throw new InterfaceException("02801",e);
		}
		logger.info(context, "############LogMonitorMenuFilter has finished running############");
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) throws Exception {
		return null;
	}

}
