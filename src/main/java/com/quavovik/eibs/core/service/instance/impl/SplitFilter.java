/*
 * Parses a separator-delimited message into field values, or builds one from field values, with
 * the filter type "in" or "out" choosing the direction. On input, execute splits the context
 * string once into splitStrs, and the parse callbacks given to MsgFormTemplate pick elements by
 * each field's etag. On output, the assemble callbacks append separator-plus-value pieces to the
 * shared splitString, and execute puts the result back into the context. A field split written as
 * "a:b" means a separates values inside a record and b separates records; the definition is
 * switched to a for the nested call and then restored.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.MsgFormTemplate;
import com.quavovik.eibs.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SplitFilter extends AbsFilter {
	/**
	 * In "out" mode this holds the message being built, grown by the callbacks; in "in" mode it
	 * holds the raw input string.
	 */
	private String splitString = "";

	/**
	 * The top-level separator, read again on every execute call.
	 */
	private String splitStrategy;

	// 解析时使用的数组
	private String[] splitStrs;

	@Override
	public void execute(Context context) {
		logger.debug(context, "############SplitFilter is running############");
		context.setCurrentInstance(this);
		// The strategy must be read before the split below and before super.execute, because both
		// splitting and every appended piece use it.
		this.splitStrategy = exchangeStr(getRequiredPropertyValue("split_strategy"));
		if (getType().equals("in")) {
			this.splitString = (String) context.getObject();
			this.splitStrs = splitString(this.splitString, this.splitStrategy);
		}
		super.execute(context);
		if (getType().equals("out")) {
			logger.debug(context, "############SplitFilter分隔符报文组装############");
			// Every piece is appended as separator then value, so the message starts with one
			// extra separator: strategy "|" with fields a and b gives "|a|b", which is trimmed to
			// "a|b".
			if (!StringUtil.isEmpty(this.splitString)) {
				// 切除第一个分隔符
				this.splitString = this.splitString.substring(this.splitStrategy
						.length());
			}
			context.setObject(this.splitString);
			logger.debug(context, "split config result: " + this.splitString);
		} else {
			logger.debug(context, "############SplitFilter分隔符报文解析############");
		}
		logger.debug(context, "############SplitFilter has finished running############");
	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		// A missing value for a field with subfields becomes an empty list, so the subfield
		// callback still writes this field's separator.
		if (fieldValue == null && !fieldDef.getSubfields().isEmpty()) {
			fieldValue = new LinkedList<Map>();
		}
		MsgFormTemplate mft = new MsgFormTemplate();
		mft.packField(fieldDef, fieldValue, new MsgFormTemplate.IMsgAssembleFilter() {

			@Override
			public void assembelMsg(IFieldDef fieldDef, Object fieldValue) {
				if( fieldValue instanceof Double){
					fieldValue = StringUtil.formatDouble((Double)fieldValue);
				}
				// A null value becomes an empty slot, so later fields keep their positions.
				if (fieldValue == null)
					fieldValue = "";
				SplitFilter.this.splitString = SplitFilter.this.splitString +
						(SplitFilter.this.splitStrategy) + fieldValue;
			}

			@Override
			public void extensionSubfieldAssembleMsg(IFieldDef fd, Object fieldValue) {
				// 递归拆元素，需要先加上分隔符
				SplitFilter.this.splitString += SplitFilter.this.splitStrategy;
				// The separator is already appended, so an empty list still leaves an empty slot
				// for this field.
				if (((List) fieldValue).isEmpty()) {
					return;
				}
				String sp = fd.getSplit();
				// With split ",:;" and records {x,y} and {z,w}, the helper writes "|x,y;z,w;", and
				// the trim below cuts at the last ";" to give "|x,y;z,w".
				if (sp.split(":").length == 2) { // 如果有自定义的这次解析使用的分隔符
					Object[] par = new Object[] {
							fieldValue,
							sp.split(":")[1]
					};
					fd.setSplit(sp.split(":")[0]);
					extensionSubfieldAssembleMsgImp(fd, par);
					// 去除掉多余的一个自定义分隔符
					SplitFilter.this.splitString = SplitFilter.this.splitString.substring(0,
							SplitFilter.this.splitString.lastIndexOf(((String) par[1])));
					// The "a:b" form is restored so the definition still carries it on later
					// calls.
					fd.setSplit(sp);
				} else {
					Object[] par = new Object[] {
							fieldValue,
							SplitFilter.this.splitStrategy
					};
					// Without a custom record separator, the top-level strategy ends each record:
					// for split "," the text "|x,y|z,w|" is trimmed to "|x,y|z,w".
					extensionSubfieldAssembleMsgImp(fd, par);
					// 去除掉多余的一个分隔符
					SplitFilter.this.splitString = SplitFilter.this.splitString.substring(0,
							SplitFilter.this.splitString
									.lastIndexOf(SplitFilter.this.splitStrategy));
				}
			}
		});

	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		MsgFormTemplate msf = new MsgFormTemplate();
		return msf.getFieldValue(fieldDef, new MsgFormTemplate.IMsgParseFilter() {
			@Override
			public Object parseMsg(IFieldDef fieldDef) {
				return parseMsgImp(fieldDef);
			}

			@Override
			public Object extensionSubfieldParseMsg(IFieldDef fd) {
				String old = fd.getSplit();
				String[] sp = old.split(":");
				// The raw element is cut into records by the literal b, using Pattern.quote, and
				// each record is then split by a.
				if (sp.length == 2) {
					String ret = (String) parseMsgImp(fd);
					fd.setSplit(sp[0]);
					Object rs = extensionSubfieldParseMsgImp(fd, ret.split(Pattern.quote(sp[1])));
					fd.setSplit(old);
					return rs;
				}
				// Otherwise the element or range from parseMsgImp is passed as is, and each
				// element is one record.
				return extensionSubfieldParseMsgImp(fd, parseMsgImp(fd));
			}
		});
	}

	/**
	 * 获取表达式对应的值，适用于一般的解析方式，返回值可能是String[],String
	 */
	private Object commonHandleVarmsg(Object etag, String[] cur) {
		// 如果是固定索引
		int index;
		// The InterfaceExceptions thrown inside this try are caught by the outer catch, so each
		// failure here surfaces as 02403 with the "should be a number" message and the first
		// exception as its cause.
		if (!(etag instanceof Integer)) {
			try {
				// 解析 "2" "2-7"不用计算的表达式，必须为数字或者范围数字:x或者x-y都是数字
				String indexStr = etag.toString();
				if (!indexStr.matches("\\d+")) {
					if (indexStr.matches("\\d+-\\d+")) {
						String[] range = indexStr.split("-");
						int begIndex = Integer.parseInt(range[0]);
						int endIndex = Integer.parseInt(range[1]);
						// Ranges are inclusive: "2-4" gives dstLen 3 and copies cur[2], cur[3] and
						// cur[4].
						int dstLen = endIndex - begIndex + 1;
						String[] destStrs = new String[dstLen];
						try {
							System.arraycopy(cur, begIndex, destStrs, 0,
									dstLen);
						} catch (Exception e) {
							throw new InterfaceException(
									"02403",
									"invalid etag value:" + indexStr, e);
						}
						return destStrs;
					} else {
						throw new InterfaceException(
								"02403",
								"invalid etag value:" + indexStr);
					}
				} else {
					index = Integer.parseInt(etag.toString());
				}
			} catch (Exception e) {
				throw new InterfaceException("02403",
						"invalid etag value,should be a number.", e);
			}
		} else {
			index = (Integer) etag;
		}
		// A single index past the end is reported as 02402 together with the largest valid index.
		if (index >= cur.length)
			throw new InterfaceException("02402",
					"value of etag is too large," + "max ["
							+ (cur.length - 1)
							+ "],actual [" + index + "]");
		return cur[index];
	}

	/**
	 * Counts the fields of the context string under the top-level strategy, or returns 0 when the
	 * string is empty.
	 */
	public int getSplitLen() {
		String str = (String) context.getObject();
		if (!StringUtil.isEmpty(str)) {
			return splitString(str, splitStrategy).length;
		} else {
			return 0;
		}
	}

	@Override
	public String[] splitString(String str, String regex) {
		// 分隔符中的正则表达式关键字转义为普通字符
		int length = regex.length();
		String newRegex = "";
		for (int i = 0; i < length; i++) {
			char c = regex.charAt(i);
			// Each listed metacharacter gets a backslash so the separator matches literally: "|"
			// becomes "\|" and "a.b" becomes "a\.b".
			if (c == '.' || c == '|' || c == '\\'
					|| c == '+' || c == '*' || c == '{'
					|| c == '?' || c == '$' || c == '^') {
				newRegex += "\\";
			}
			newRegex += c;
		}
		return StringUtil.split(newRegex, str);
	}

	private Object extensionSubfieldParseMsgImp(IFieldDef fieldDef, Object par) {
		// Without a subfield separator no record can be split, so the field yields null.
		if (StringUtil.isEmpty(fieldDef.getSplit())) {
			return null;
		}
		String substrategy = fieldDef.getSplit();
		// Lets the configuration write \r, \n and \t as text for carriage return, newline and tab.
		substrategy = substrategy.replace("\\r", "\r").replace("\\n", "\n")
				.replace("\\t", "\t");
		List<Map<String, Object>> rs = new LinkedList<Map<String, Object>>();
		List<ISubfieldDef> subfieldDefs = fieldDef.getSubfields();
		String[] subsplitstrs = null;
		// A single String is one record; an array gives one record per element, and each record
		// becomes one map in the returned list.
		if (par instanceof String) {
			subsplitstrs = new String[] {
					(String) par
			};
		} else if (par instanceof String[]) {
			subsplitstrs = (String[]) par;
		}
		for (String str : subsplitstrs) {
			Map<String, Object> rsmap = new HashMap<String, Object>();
			String[] splits = splitString(str, substrategy);
			for (ISubfieldDef sd : subfieldDefs) {
				// Subfields without a tag are skipped because the tag is the map key.
				if (StringUtil.isEmpty(sd.getTag())) {
					continue;
				}
				Object val = null;
				if (!StringUtil.isEmpty(sd.getEtag())) {
					val = commonHandleVarmsg(sd.getEtag(), splits);
				}
				val = valFilter(val, sd, context);
				// Nested subfields are parsed recursively, and an "a:b" split first cuts the value
				// into records by b.
				if (!sd.getSubfields().isEmpty()) {
					if (sd.getSplit() != null && sd.getSplit().split(":").length == 2) {
						String ssp = sd.getSplit();
						sd.setSplit(ssp.split(":")[0]);
						String[] pars = ((String) val).split(Pattern.quote(ssp.split(":")[1]));
						List<Map> subs =
								(List<Map>) extensionSubfieldParseMsgImp(sd, pars);
						rsmap.put(sd.getTag(), subs);
						sd.setSplit(ssp);
						continue;
					} else {
						List<Map> subs = (List<Map>) extensionSubfieldParseMsgImp(
								sd, val);
						rsmap.put(sd.getTag(), subs);
						continue;
					}
				}
				rsmap.put(sd.getTag(), val);
			}
			rs.add(rsmap);
		}
		return rs;
	}

	/**
	 * Writes each map in par[0] as one record, with its values joined by this field's split and
	 * the record ended by par[1]; callers trim the final par[1].
	 */
	@SuppressWarnings("unchecked")
	private void extensionSubfieldAssembleMsgImp(IFieldDef fieldDef, Object[] par) {
		List<ISubfieldDef> subfields = fieldDef.getSubfields();
		Object fieldValue = par[0];
		if (fieldValue == null) {
			return;
		}
		List<Map> caches = (List<Map>) fieldValue;
		// 需要添加在cache元素之间的分隔符
		String sp = fieldDef.getSplit() == null ? "" : fieldDef.getSplit();
		for (Map cache : caches) {
			for (ISubfieldDef sbf : subfields) {
				if (sbf.getSubfields().size() > 0 && !StringUtil.isEmpty(sbf.getKey())) {
					if (sbf.getSplit() != null && sbf.getSplit().split(":").length == 2) {
						String ssp = sbf.getSplit();
						sbf.setSplit(ssp.split(":")[0]);
						extensionSubfieldAssembleMsgImp(sbf,
								new Object[] {
										(List<Object>) cache.get(sbf.getKey()),
										ssp.split(":")[1]
								});
						sbf.setSplit(ssp);
						// 最后一个自定义的分隔符去除
						if (this.splitString
								.endsWith(ssp.split(":")[1])) {
							this.splitString = this.splitString.substring(0, this.splitString
									.lastIndexOf(ssp.split(":")[1]));
						}
						this.splitString += sp;
						continue;
					} else {
						extensionSubfieldAssembleMsgImp(
								sbf,
								new Object[] {
										(List<Object>) cache.get(sbf.getKey()),
										sp
								}
								);
						continue;
					}
				}
				// A missing key writes an empty value, so the record keeps its positions.
				Object value = "";
				if (!StringUtil.isEmpty(sbf.getKey())
						&& cache.containsKey(sbf.getKey())) {
					value = cache.get(sbf.getKey());
					// The tag is set to the key before valFilter receives the subfield definition.
					sbf.setTag(sbf.getKey());
					value = valFilter(value, sbf, context);
				}
				this.splitString += value + sp;
			}
			// 去除最后一个sp
			if (this.splitString.endsWith(sp)) {
				this.splitString = this.splitString.substring(0, this.splitString
						.lastIndexOf(sp));
			}
			this.splitString = this.splitString + par[1];
		}
	}

	/**
	 * Evaluates the field's etag expression through elParser and returns the element or inclusive
	 * range of splitStrs it selects.
	 */
	public Object parseMsgImp(IFieldDef fieldDef) {
		String addSplit = getPropertyValue("add_split");
		String splitPos = getPropertyValue("split_pos");
		Object etag = elParser.getExPression(context, fieldDef.getEtag(), null);
		Object ret = commonHandleVarmsg(etag, splitStrs);
		// add_split only touches single values: "pre" puts it in front, "post" after, and any
		// other split_pos leaves the value unchanged.
		if (ret instanceof String) {
			// 如果指定了增加的分隔符
			if (!StringUtil.isEmpty(addSplit)) {
				if (splitPos.equals("pre")) {
					ret = addSplit + ret;
				} else if (splitPos.equals("post")) {
					ret = ret + addSplit;
				}
			}
		}
		return ret;
	}
}
