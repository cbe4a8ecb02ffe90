/*
 * Builds a line-oriented text message from the field definitions, and only in the "out" direction.
 * super.execute runs first, and packField adds one line per field to the tags list. The lines are
 * then joined and set as the context object. Any other type throws IllegalArgumentException, but
 * only after field processing has already run.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.MethodUtils;

/**
 * ClassName: TCOFilter <br/>
 * Function: Assemble TCO message<br/>
 * Input: Context.getObject()-----String<br/>
 * Output: Context.setObject()-----String<br/>
 */
public class TCOFilter extends AbsFilter {
	private List<String> tags = new ArrayList<String>();// TCO内容

	/**
	 * Lines are joined with the platform line separator and no trailing separator. For example,
	 * ["-", ":20:A"] gives "-" + separator + ":20:A". An empty list gives "".
	 */
	private String AssembleTCO() {
		String lineSep = System.getProperty("line.separator");
		if (tags.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			sb.append(tags.get(i));
			if (i != tags.size() - 1) {
				sb.append(lineSep);
			}
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quavovik.eibs.core.service.instance.IFilter#execute(com.quavovik
	 * .eibs.core.service.Context)
	 */
	@Override
	public void execute(Context context) {
		logger.info(context, "############TCOFilter is running############");

		context.setCurrentInstance(this);
		super.execute(context);
		// 组装的转换一定返回字符串
		if ("out".equals(this.getFilterDef().getType())) {
			context.setObject(AssembleTCO());
			logger.info(context, "############TCOFilter has finished############");
			return;
		}
		throw new IllegalArgumentException("Illegal filter type: "
				+ this.getFilterDef().getType());
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		// not use in this class
		return null;
	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		String etag = fieldDef.getEtag().trim();

		if (StringUtil.isEmpty(etag)) {
			throw new NullPointerException("Field etag is empty");
		}

		// A "-" tag is kept as a bare separator line, whatever the value.
		if (etag.equals("-")) {
			tags.add(etag);
			return;
		}

		// Tag "20" with value "ABC" gives ":20:ABC". A null value gives ":20:". Any non-simple
		// value throws ClassCastException.
		if (isLegalArg(fieldValue)) {
			tags.add(":" + etag + ":" + fieldValue);
			return;
		}

		if (fieldValue != null) {
			throw new ClassCastException("Field value type [" + fieldValue.getClass() + "] is incorrect");
		}

		tags.add(":" + etag + ":");
	}

	/**
	 * Accepts a String or any object whose class is a primitive wrapper such as Integer or
	 * Boolean. A null value is never legal.
	 */
	private boolean isLegalArg(Object fieldValue) {
		if (fieldValue != null
				&& (String.class.isInstance(fieldValue)
						|| fieldValue.getClass().isPrimitive()
						|| MethodUtils.getPrimitiveWrapper(fieldValue.getClass()) != null
						|| MethodUtils.getPrimitiveType(fieldValue.getClass()) != null)) {
			return true;
		}
		return false;
	}

}
