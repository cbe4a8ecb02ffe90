/*
 * Converts between flat text and the field definitions driven by AbsFilter, using
 * split-by-delimiter or fixed-length strategies for both records and fields. When the type is
 * "in", execute first cuts the context object into records. The base execute then calls next, get
 * and getFieldValue, which take data either from the current record or from the remaining context
 * text, which they shrink as they go. When the type is "out", packField and assembleField append
 * padded or delimited values to the shared content buffer, handleSingleCycle adds the record
 * separators, and execute finally replaces the context object with the buffer's text. Every
 * setting is read from context variables by getParameter before any record is processed.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IAbsDef;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileFilter extends AbsFilter {

	private static final String SPLIT_STRATEGY = "bysplit";
	private static final String FIXED_STRATEGY = "fixedlen";
	private static final String RECORD_STRATEGY_SYMBOL = "record_strategy";
	private static final String FIELD_STRATEGY_SYMBOL = "field_strategy";
	private static final String TRIMFIELD = "trimField";
	private static final String RECORD_SYMBOL = "record";
	private static final String FIELD_SYMBOL = "field";

	private static final String LEFT_FILL_STRATEGY = "left";
	private static final String RIGHT_FILL_STRATEGY = "right";
	private static final String NUMBER_FILL_STRATEGY_SYMBOL = "number_fill_strategy";
	private static final String STRING_FILL_STRATEGY_SYMBOL = "string_fill_strategy";
	private static final String NUMBER_FILL_CHAR_SYMBOL = "number_fill_char";
	private static final String STRING_FILL_CHAR_SYMBOL = "string_fill_char";

	@SuppressWarnings("unused")
	private enum Type {
		FIELD, RECORD
	};

	private String recordStrategy;
	private String fieldStrategy;
	private String record;
	private String field;
	private String strfillPosition;
	private String strfillChar;
	private String numfillPosition;
	private String numfillChar;

	/**
	 * Holds the output built by every packField call during the execution; execute publishes it
	 * only when the type is "out".
	 */
	private StringBuffer content = new StringBuffer();
	/**
	 * Filled only when the type is "in". In fixedlen mode next walks through it using current as
	 * the index.
	 */
	private String[] records;
	@SuppressWarnings("unused")
	private String[] currentSplitFields;
	/**
	 * The record currently being read in fixedlen mode; get and getFieldValue take successive
	 * slices of it starting at currentFixedIdx.
	 */
	private String currentFixedFields;
	private int current = 0;
	/**
	 * Character offset into currentFixedFields. Each fixed-length read moves it forward, and
	 * handleSingleCycle sets it back to 0 so the next record is read from its start.
	 */
	private int currentFixedIdx = 0;
	/**
	 * Set by assembleField so handleSingleCycle knows that the loop iteration produced a record
	 * needing delimiter cleanup and a separator.
	 */
	private boolean fieldInForeachPacked = false;

	private String trimField = "false";

	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		propertySaveToContext();
		getParameter();

		// 如果为解包则把context的对象转换为String类型的Records
		String type = getType();
		if (isResolve(type)) {
			// String concatenation turns whatever object the context holds into text before it is
			// split.
			records = resolveRecords(context.getObject() + "", recordStrategy,
					record);
		}

		super.execute(context);

		// 如果为组包则把context的对象转换为String类型的content
		if (isAssemble(type)) {
			String result = content.toString();
			context.setObject(result);
		}
	}

	/**
	 * Escapes '.', '|', '+', '*' and a trailing backslash so they match literally; other regex
	 * characters keep their meaning. For example, the delimiter "|" becomes "\\|". Field splitting
	 * goes through StringUtil.split, and record splitting goes through String.split, which drops
	 * trailing empty strings.
	 */
	public String[] splitString(String str, String regex, Type type) {
		int length = regex.length();
		String newRegex = "";
		for (int i = 0; i < length; i++) {
			char c = regex.charAt(i);
			if (c == '.' || c == '|' || c == '+' || c == '*'
					|| (c == '\\' && (i + 1) == length)) {
				newRegex += "\\";
			}
			newRegex += c;
		}
		if (Type.FIELD.equals(type))
			return StringUtil.split(newRegex, str);
		else
			return str.split(newRegex);
	}

	/**
	 * Empty input gives an empty array, and an unknown strategy gives null.
	 */
	private String[] resolveRecords(String s, String strategy, String delimiter) {
		if (StringUtil.isEmpty(s)) {
			return new String[0];
		}
		if (SPLIT_STRATEGY.equals(strategy)) {
			return splitString(s, delimiter, Type.RECORD);
		} else if (FIXED_STRATEGY.equals(strategy)) {
			return resolveFixedRecord(s, getFixedLen(delimiter));
		}
		return null;
	}

	private int indexOfByRegex(String s, String reg) {
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(s);
		if (m.find()) {
			return m.start();
		}
		return -1;
	}

	private int indexEndOfByRegex(String s, String reg) {
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(s);
		if (m.find()) {
			return m.end();
		}
		return -1;
	}

	/**
	 * Moves to the next record and returns false once none remain. With bysplit and string data,
	 * it reads the remaining context text rather than the records array. It cuts the text at the
	 * first record delimiter and stores the rest back in the context; for example, "a,b;c,d" with
	 * ";" gives the record "a,b" and leaves "c,d". When no delimiter is left, the whole text
	 * becomes the last record and the context becomes "". A List object is consumed from its head
	 * instead.
	 */
	public boolean next() {
		if (SPLIT_STRATEGY.equals(fieldStrategy)) {
			Object records = context.getObject();
			String rec = null;
			if (records instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> recordList = (List<String>) records;
				if (recordList.size() == 0) {
					return false;
				}
				rec = recordList.get(0);
				recordList.remove(0);
			} else {
				String recs = context.getObject().toString();
				if (StringUtil.isEmpty(recs)) {
					return false;
				}
				int index = indexOfByRegex(recs, Pattern.quote(record));
				if (index == -1) {
					rec = recs;
					context.setObject("");
				} else {
					rec = recs.substring(0, index);
					context.setObject(recs
							.substring(indexEndOfByRegex(recs, Pattern.quote(record))));
				}
			}
			currentSplitFields = splitString(rec, field, Type.FIELD);
		} else if (FIXED_STRATEGY.equals(fieldStrategy)) {
			Object objRecords = context.getObject();
			if (objRecords instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> recordList = (List<String>) objRecords;
				if (recordList.size() == 0) {
					return false;
				}
				currentFixedFields = recordList.get(0);
				recordList.remove(0);
			} else {
				if (current >= this.records.length) {
					return false;
				}
				currentFixedFields = this.records[current++];
			}
		}
		return true;
	}

	/**
	 * In fixedlen mode, i is a length rather than an index. On "ABCDEFG" starting at offset 0,
	 * get(3) returns "ABC" and moves the offset to 3, and then get(2) returns "DE".
	 */
	public String get(int i) {
		if (SPLIT_STRATEGY.equals(fieldStrategy) && isinforeach) {
			return currentSplitFields[i];
		} else if (FIXED_STRATEGY.equals(fieldStrategy)) {
			return currentFixedFields.substring(currentFixedIdx,
					currentFixedIdx += i);
		}
		return "";
	}

	/**
	 * Counts the remaining List entries when the context holds a list, and otherwise counts the
	 * records resolved by execute.
	 */
	public int getRecordSize() {
		Object objRecords = context.getObject();
		if (objRecords instanceof List) {
			return ((List<?>) objRecords).size();
		} else {
			return records.length;
		}
	}

	private int getFixedLen(String s) {
		if (StringUtil.isEmpty(s)) {
			throw new RuntimeException(
					"You must configure the length of the fixed-length.");
		}
		// A non-numeric length throws NumberFormatException.
		return Integer.valueOf(s);
	}

	private String[] resolveFixedRecord(String s, int len) {
		int totalLen = s.length();
		// Uses ceiling division, so a leftover tail becomes a final shorter record; "ABCDEFG" with
		// length 3 gives "ABC", "DEF" and "G".
		int size = totalLen / len + (totalLen % len == 0 ? 0 : 1);
		String[] ss = new String[size];
		for (int i = 0; i < size; i++) {
			if ((i + 1) == size) {
				ss[i] = s.substring(0 + i * len, totalLen);
				break;
			}
			ss[i] = s.substring(0 + i * len, len + i * len);
		}
		return ss;
	}

	private boolean isAssemble(String type) {
		return "out".equals(type);
	}

	// 是否解包
	private boolean isResolve(String type) {
		return "in".equals(type);
	}

	private void getParameter() {
		recordStrategy = (String) context.getVariable(RECORD_STRATEGY_SYMBOL);
		fieldStrategy = (String) context.getVariable(FIELD_STRATEGY_SYMBOL);
		if (recordStrategy != null) {
			record = exchangeStr((String) context.getVariable(RECORD_SYMBOL));
		}
		if (FIXED_STRATEGY.equals(recordStrategy)
				|| FIXED_STRATEGY.equals(fieldStrategy)) {
			// Defaults: strings are padded on the right with spaces, and numbers (fixedlen fields
			// only) are padded on the left with "0".
			strfillPosition = (String) context
					.getVariable(STRING_FILL_STRATEGY_SYMBOL);
			if (StringUtil.isEmpty(strfillPosition))
				strfillPosition = RIGHT_FILL_STRATEGY;
			strfillChar = (String) context.getVariable(STRING_FILL_CHAR_SYMBOL);
			if (StringUtil.isEmpty(strfillChar))
				strfillChar = " ";
		}

		if (FIXED_STRATEGY.equals(fieldStrategy)) {
			numfillPosition = (String) context
					.getVariable(NUMBER_FILL_STRATEGY_SYMBOL);
			if (StringUtil.isEmpty(numfillPosition))
				numfillPosition = LEFT_FILL_STRATEGY;
			numfillChar = (String) context.getVariable(NUMBER_FILL_CHAR_SYMBOL);
			if (StringUtil.isEmpty(numfillChar))
				numfillChar = "0";
		}

		if (SPLIT_STRATEGY.equals(fieldStrategy)) {
			field = exchangeStr((String) context.getVariable(FIELD_SYMBOL));
		}

		// Any value other than "false" turns trimming on.
		trimField = (String) context.getVariable(TRIMFIELD);
		if (StringUtil.isEmpty(trimField)) {
			trimField = "false";
		}

	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		String type = fieldDef.getType();
		String size = fieldDef.getSize();
		if (fieldValue == null)
			fieldValue = "";
		String value = fieldValue.toString();
		// 把转义的\\r、\\n还原成回车和换行
		value = value.replace("\\r", "\r");
		value = value.replace("\\n", "\n");
		value = trimField(value);
		// Outside a loop the value is appended as it is, with no code-table mapping, padding or
		// delimiter.
		if (!isinforeach) {
			content.append(value);
			return;
		}
		String codetable = (String) elParser.getExPression(context,
				fieldDef.getCodetable(), null);
		// When a code table is configured, the value is replaced by its mapped entry and also
		// saved in the context under the evaluated tag, in the field's scope.
		if (!StringUtil.isEmpty(codetable)) {
			value = context.getCodeTableValue(codetable, value.toString());
			String tag = (String) elParser.getExPression(context,
					fieldDef.getTag(), null);
			saveToContext(fieldDef.getScope(), tag, value);
		}
		assembleField(value, type, size);
	}

	@SuppressWarnings("unused")
	@Override
	protected void handleSingleCycle(List<IAbsDef> subobjs, String condition,
			String scope, String contextKey, int beginValue, int endValue) {
		// The base class runs the iteration first; the clean-up below then works on whatever
		// packField appended during it.
		super.handleSingleCycle(subobjs, condition, scope, contextKey,
				beginValue, endValue);
		if (getFilterDef().getType().equals("out") && fieldInForeachPacked) {
			// assembleField puts a delimiter after every field, so the last one is removed here;
			// the fields a and b with "," give "a,b," and then "a,b".
			if (fieldStrategy.equals("bysplit")) {
				int lastindex = content.length();
				content.delete(lastindex - field.length(), lastindex);
			}
			// The record separator is appended, and the flag cleared, unless beginValue + 1 equals
			// endValue.
			if (beginValue + 1 != endValue) {
				content.append(record);
				fieldInForeachPacked = false;
			}
		}
		if (getType().equals("in")) {
			if (fieldStrategy.equals(FIXED_STRATEGY)) {
				currentFixedIdx = 0;
			}
		}
	}

	private String assembleRecord() {
		if (SPLIT_STRATEGY.equals(recordStrategy)) {
			return assemebleSplitRecord();
		} else if (FIXED_STRATEGY.equals(recordStrategy)) {
			return assemebleFixedRecord();
		}
		return "";
	}

	private String assemebleFixedRecord() {
		int size = records.length;
		int len = getFixedLen(record);
		for (int i = 0; i < size; i++) {
			content.append(fillChar(removeUnnecessaryFieldSplit(records[i]),
					strfillPosition, strfillChar, len));
		}
		return content.toString();
	}

	private String removeUnnecessaryFieldSplit(String s) {
		if (field != null && SPLIT_STRATEGY.equals(fieldStrategy)) {
			int lastIdx = s.lastIndexOf(field);
			return s.substring(0, lastIdx);
		} else {
			return s;
		}
	}

	private String assemebleSplitRecord() {
		int size = records.length;
		for (int i = 0; i < size; i++) {
			content.append(removeUnnecessaryFieldSplit(records[i]));
			if ((i + 1) == size) {
				break;
			}
			content.append(record);
		}
		return content.toString();
	}

	/**
	 * The fixed length comes from the field's size. Number types use the number fill settings, and
	 * every other type uses the string fill settings.
	 */
	private void assembleField(String value, String type, String size) {
		if (SPLIT_STRATEGY.equals(fieldStrategy)) {
			content.append(value + field);
		} else if (FIXED_STRATEGY.equals(fieldStrategy)) {
			int len = getFixedLen(size);
			if (isNumberType(type)) {
				content.append(fillChar(value, numfillPosition, numfillChar,
						len));
			} else {
				content.append(fillChar(value, strfillPosition, strfillChar,
						len));
			}
		}
		fieldInForeachPacked = true;
	}

	/**
	 * Trims surrounding whitespace and removes every CR and LF; an empty value becomes "".
	 */
	public String trimField(String value) {
		if (trimField.equals("false"))
			return value;
		if (StringUtil.isEmpty(value))
			return "";
		return value.trim().replace("\r", "").replace("\n", "")
				.replace("\r\n", "");
	}

	/**
	 * The amount of padding is length minus the current length; "42" with length 5, position left
	 * and filler "0" gets three fillers on its left. An unknown position returns the text
	 * unpadded.
	 */
	private String fillChar(Object str, String position, String filler,
			int length) {
		String s = str + "";
		if (LEFT_FILL_STRATEGY.equals(position)) {
			return StringUtil.repeat(filler, length - s.length()) + str;
		} else if (RIGHT_FILL_STRATEGY.equals(position)) {
			return str + StringUtil.repeat(filler, length - s.length());
		} else {
			return s;
		}
	}

	/**
	 * The evaluated etag means different things in different places. In a loop it is a split
	 * index, or a slice length for fixedlen. Outside a loop, a number is a length taken from the
	 * start of the context text, and any other etag is a delimiter to cut at.
	 */
	public Object getFieldValue(IFieldDef fieldDef) {
		String arg = (String) elParser.getExPression(context,
				fieldDef.getEtag(), null);
		String str;
		if (isinforeach) {
			int i = Integer.valueOf(arg);
			if (SPLIT_STRATEGY.equals(fieldStrategy)) {
				return currentSplitFields[i];
			} else if (FIXED_STRATEGY.equals(fieldStrategy)) {
				return currentFixedFields.substring(currentFixedIdx,
						currentFixedIdx += i);
			}
			return "";
		} else {
			str = context.getObject().toString();
			// "ABCDEF" with etag "2" returns "AB" and leaves "CDEF" in the context, and text
			// shorter than the size throws 00901.
			if (arg.matches("\\d+")) {
				int size = Integer.parseInt(arg);
				if (str.length() < size) {
					throw new InterfaceException("00901",
							"string length is not enough require:" + size
									+ " actual:" + str.length());
				}
				context.setObject(str.substring(size));
				return str.substring(0, size);
			} else {
				arg = arg.replace("\\r", "\r").replace("\\n", "\n");
				// Without the delimiter, the whole remaining text is returned and the context
				// becomes "". Otherwise "x;y" with ";" returns "x" and leaves "y".
				int index = str.indexOf(arg);
				if (index == -1) {
					context.setObject("");
					return str;
				}
				current++;
				context.setObject(str.substring(index + arg.length()));
				return str.substring(0, index);
			}
		}
	}
}
