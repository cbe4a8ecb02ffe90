/*
 * Converts between a list of text lines and a list of maps keyed by field tag. packField and
 * getFieldValue do not read or write values themselves. Each one evaluates the definition's etag,
 * tag and type, writes the results back onto the definition and adds it to list, so super.execute
 * only collects the layout. execute then does the conversion. For "in", each line becomes an
 * ordered map, cut by delimiter, where etag is a column index, or by fixed width, where etag is a
 * width. For other types, each map becomes one delimited or padded line, and the lines are joined
 * with the system line separator.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

public class FilelstFilter extends AbsFilter {

	private static final String SPLIT_STRATEGY = "bysplit";
	private static final String FIXED_STRATEGY = "fixedlen";
	private static final String FIELD_STRATEGY_SYMBOL = "field_strategy";
	private static final String FIELD_SYMBOL = "field";

	private String fieldStrategy;
	private String field;

	private static final String EXCEPT = "except";
	private String except;

	private List<IFieldDef> list = new ArrayList<IFieldDef>();
	private List<Map<String, Object>> listmap = new ArrayList<Map<String, Object>>();

	@SuppressWarnings("unchecked")
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		propertySaveToContext();
		getParameter();

		super.execute(context);

		// 如果为组包则把context的对象转换为String类型的content
		String type = getType();
		// Every type other than "in" is handled as assembly.
		if (!type.equals("in")) {
			List<String> combineList = new ArrayList<String>();
			String curline = (String) System.getProperty("line.separator",
					"\n");
			List<Map<String, Object>> contextVal = (List<Map<String, Object>>) context
					.getObject();
			StringBuffer sb;
			if (fieldStrategy.equals(SPLIT_STRATEGY)) {
				// Only in assembly is the literal text backslash-t in the delimiter turned into a
				// real tab.
				field=field.replace("\\t", "\t");
				for (Map<String, Object> map : contextVal) {
					//通过字段与TAG映射， 找到value拼接上分隔符
					sb = new StringBuffer();
					for (int i = 0; i < list.size(); i++) {
						IFieldDef fieldDef = list.get(i);
						Object val = map.get(fieldDef.getTag());
						if (val == null) {
							val = "";
						}
						// The delimiter goes between values but not after the last one; values 1
						// and 2 with "|" give "1|2". A missing tag gives an empty column.
						sb.append(i != list.size() - 1 ? val + field : val);
					}
					combineList.add(sb.toString());
				}
				StringBuffer cs = new StringBuffer();
				for (int i = 0; i < combineList.size(); i++) {
					cs.append(i != combineList.size() - 1 ? combineList.get(i)
							+ curline : combineList.get(i));
				}
				context.setObject(cs.toString());
				logger.info(context, "组装combine=" + combineList);
			} else {
				// 定长
				for (Map<String, Object> map : contextVal) {
					sb = new StringBuffer();
					for (int i = 0; i < list.size(); i++) {
						IFieldDef fieldDef = list.get(i);
						Object val = map.get(fieldDef.getTag());
						int len;
						int size = Integer.parseInt(fieldDef.getEtag());
						if (val == null) {
							val = "";
						}
						// Only Integer values get leading zeros, and all others get trailing
						// spaces up to the etag width; for example, 7 with width 3 gives "007",
						// and "ab" with width 4 gives "ab  ".
						if (val instanceof Integer) {
							len = val.toString().length();
							sb.append(StringUtil.repeat("0", size - len))
									.append(val);
						} else {
							len = val.toString().length();
							sb.append(val).append(
									StringUtil.repeat(" ", size - len));
						}
					}
					combineList.add(sb.toString());
				}
				StringBuffer cs = new StringBuffer();
				for (int i = 0; i < combineList.size(); i++) {
					cs.append(i != combineList.size() - 1 ? combineList.get(i)
							+ curline : combineList.get(i));
				}
				context.setObject(cs.toString());
				logger.info(context, "组装combine=" + combineList);
			}
		} else {
			List<String> contextVal = (List<String>) context.getObject();
			if (!StringUtil.isEmpty(except)) {
				// except is a single zero-based line index. parseInt yields an int, so List.remove
				// removes that position, and this changes the list held in the context.
				contextVal.remove(Integer.parseInt(except));
			}
			if (fieldStrategy.equals(SPLIT_STRATEGY)) {
				for (String str : contextVal) {
					@SuppressWarnings("rawtypes")
					Map map = new LinkedMap();
					String[] arrays = splitString(str, field);
					for (int i = 0; i < list.size(); i++) {
						IFieldDef fieldDef = list.get(i);
						// etag is a zero-based column index into the split line.
						String val = arrays[Integer.parseInt(fieldDef.getEtag())];
						map.put(fieldDef.getTag(),
								dealValueByType(val, fieldDef.getType()));
					}
					listmap.add(map);
				}
			} else if (fieldStrategy.equals(FIXED_STRATEGY)) {
				for (String str : contextVal) {
					@SuppressWarnings("rawtypes")
					Map map = new LinkedMap();
					String leftstr = str;
					for (int i = 0; i < list.size(); i++) {
						IFieldDef fieldDef = list.get(i);
						// etag is a width taken from the left of what remains of the line, so the
						// widths are used one after another; a line shorter than their total
						// throws.
						int index = Integer.parseInt(fieldDef.getEtag());
						String val = leftstr.substring(0, index);
						map.put(fieldDef.getTag(),
								dealValueByType(val, fieldDef.getType()));
						leftstr = leftstr.substring(index);
					}
					listmap.add(map);
				}
			}
			logger.info(context, "listmap=" + listmap);
			context.setObject(listmap);
		}
	}

	private void getParameter() {
		fieldStrategy = (String) context.getVariable(FIELD_STRATEGY_SYMBOL);
		if (SPLIT_STRATEGY.equals(fieldStrategy)) {
			field = (String) context.getVariable(FIELD_SYMBOL);
		}
		except = (String) context.getVariable(EXCEPT);
	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		String etag = elParser.getExPression(context, fieldDef.getEtag(), null)
				.toString();
		// Storing the evaluated values back on the definition lets execute read the etag, tag and
		// type directly.
		fieldDef.setEtag(etag);
		String tag = elParser.getExPression(context, fieldDef.getTag(), null)
				.toString();
		fieldDef.setTag(tag);
		String type = elParser.getExPression(context, fieldDef.getType(), null)
				.toString();
		fieldDef.setType(type);
		this.list.add(fieldDef);
	}

	public Object getFieldValue(IFieldDef fieldDef) {
		// Etag是某一列，如第一列/第二列,tag是标签
		String etag = elParser.getExPression(context, fieldDef.getEtag(), null)
				.toString();
		fieldDef.setEtag(etag);

		String tag = elParser.getExPression(context, fieldDef.getTag(), null)
				.toString();
		fieldDef.setTag(tag);

		String type = elParser.getExPression(context, fieldDef.getType(), null)
				.toString();
		fieldDef.setType(type);
		this.list.add(fieldDef);
		// Returns null because this only records the definition for execute; no value is read
		// here.
		return null;

	}

}
