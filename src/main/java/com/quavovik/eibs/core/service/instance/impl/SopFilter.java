/*
 * Converts between a length-prefixed SOP byte message and an ordered list of byte units held in
 * sopBytes. For an "in" filter, execute splits the incoming byte[] with analysisBytes before
 * calling super.execute, and getFieldValue and ansySop then read units by index. For an "out"
 * filter, packField appends length prefixes and data chunks to sopBytes, and once super.execute
 * returns, execute joins the list into one byte[] on the context. The byte_max_len,
 * byte_over_command and length_of_size properties override the defaults 250, 255 and 1 and are
 * parsed before any splitting. ansySop maps units to names taken from a cached INI section, and
 * gathers repeated cycle blocks into "__list".
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.util.ByteUtil;
import com.quavovik.eibs.util.IniUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * 过滤器，面对SOP报文格式操作
 * 
 */
public class SopFilter extends AbsFilter {

	/**
	 * For input, holds data units with their prefixes stripped. For output, holds prefixes and
	 * data chunks as separate entries, while "head" fields are added raw with no prefix.
	 */
	private List<byte[]> sopBytes = new ArrayList<byte[]>();
	
	/**
	 * sop报文分拆单元最大字节数,默认250
	 */
	private int unitMaxLen = 250;
	/**
	 * sop溢出块标识位
	 */
	private int unitOverflowCommand = 255;
	/**
	 * 报文块长度位字节数
	 */
	private int lengthOfSize = 1;

	/**
	 * Static cache of INI file lines keyed by path, shared by all filter instances, so each path
	 * is read from disk once and later edits to the file are not picked up.
	 */
	private static Map<String, List<String>> inistaticmap = new HashMap<String, List<String>>();

	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		String byte_max_len = getPropertyValue("byte_max_len");
		String byte_over_command = getPropertyValue("byte_over_command");
		String length_of_size = getPropertyValue("length_of_size");
		// Values are parsed as decimal, so a non-numeric property throws NumberFormatException
		// before any bytes are processed.
		if (!StringUtil.isEmpty(byte_over_command))
			unitOverflowCommand = Integer.parseInt(byte_over_command);
		if (!StringUtil.isEmpty(byte_max_len))
			unitMaxLen = Integer.parseInt(byte_max_len);
		if (!StringUtil.isEmpty(length_of_size))
			lengthOfSize = Integer.parseInt(length_of_size);

		if ("in".equals(this.getType())) {
			Object obj = context.getObject();// obj此时应该为byte[]
			if (!(obj instanceof byte[])) {
				throw new InterfaceException("00004",
						"无法解析的SOP报文类型:" + (obj == null ? null : obj.getClass()));
			}
			// Replaces any units left over from an earlier call instead of appending to them.
			sopBytes = analysisBytes((byte[]) obj);
		}
		super.execute(context);

		if ("out".equals(this.getType())) {// 将list中的byte[]内容合并成新的byte[]并赋值给context对象
			// An empty list yields an empty array.
			int size = sopBytes.size();
			byte[] bytes = ArrayUtils.EMPTY_BYTE_ARRAY;
			for (int i = 0; i < size; i++) {
				bytes = ArrayUtils.addAll(bytes, sopBytes.get(i));
			}
			context.setObject(bytes);
			logger.debug(context, CommonFunctionUtils.formatHexString(bytes));
		}
	}


	/**
	 * 分析SOP
	 */
	private List<byte[]> analysisBytes(byte[] bytes) {
		// Each round reads a lengthOfSize-byte prefix; a prefix equal to the overflow marker is
		// followed by a full unitMaxLen chunk and another prefix. Example with a 1-byte prefix:
		// prefix 3, A B C, prefix 2, D E gives units [ABC] and [DE], while marker, 250 bytes,
		// prefix 5, 5 bytes gives a single 255-byte unit. ArrayUtils.subarray clamps an end index
		// past the array, so truncated input gives a shorter unit instead of an exception.
		List<byte[]> rtnBytes = new ArrayList<byte[]>();
		int byteIndex = 0;
		while (byteIndex < bytes.length) {
			byte[] curBytes = ArrayUtils.EMPTY_BYTE_ARRAY;
			// Java evaluates the arguments left to right, so the slice starts at the old byteIndex
			// and the assignment then moves byteIndex past the prefix.
			int curDataLen = ByteUtil.bytesToInt(ArrayUtils.subarray(bytes,
					byteIndex, byteIndex = byteIndex + lengthOfSize));
			while (curDataLen == unitOverflowCommand && byteIndex < bytes.length) { 
				// 溢出标识后跟一个完整的unitMaxLen字节数据单元
				curBytes = ArrayUtils.addAll(curBytes, ArrayUtils.subarray(
						bytes, byteIndex, byteIndex = byteIndex + unitMaxLen)); 
				curDataLen = ByteUtil.bytesToInt(ArrayUtils.subarray(bytes, byteIndex,
						byteIndex = byteIndex + lengthOfSize));
			}
			// Any length above unitMaxLen that is not the overflow marker is rejected.
			if (curDataLen > unitMaxLen)
				throw new InterfaceException("00004",
						"无法处理的SOP命令类型:" + curDataLen);
			curBytes = ArrayUtils.addAll(curBytes, ArrayUtils.subarray(bytes, byteIndex,
							byteIndex = byteIndex + curDataLen)); 
			rtnBytes.add(curBytes);
			
		}
		return rtnBytes;
	}

	/**
	 * list大小
	 */
	public int size() {
		return sopBytes.size();
	}

	/**
	 * 添加命令值
	 */
	public void addtolist(byte[] bytes) {
		sopBytes.add(bytes);
	}

	/**
	 * 十六进制字符串转换为byte数组
	 * @param str
	 * @return
	 */
	public byte[] hexStringToBytes(String str) {
		// 将十六进制串转换为字节串
		char[] strs = str.toCharArray();
		// Reads characters in pairs and looks each one up in a lowercase digit table; a trailing
		// odd character is ignored. Example: "0a1f" becomes the bytes 10 and 31.
		int length = strs.length / 2;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			byte hb = (byte) ("0123456789abcdef".indexOf(strs[i * 2]) << 4);
			byte lb = (byte) "0123456789abcdef".indexOf(strs[i * 2 + 1]);
			bytes[i] = (byte) (hb | lb);
		}
		return bytes;
	}

	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		String etag = (String) elParser.getExPression(context, fieldDef.getEtag(), null);// etag可能是el表达式
		byte[] bytesValue = ArrayUtils.EMPTY_BYTE_ARRAY;
		// A null fieldValue leaves bytesValue empty, so a non-head field packs a zero-length
		// prefix.
		String value = fieldValue == null ? "" : fieldValue.toString();
		if (fieldValue instanceof byte[]) {
			bytesValue = (byte[]) fieldValue;
		} else if (fieldValue != null) {
			try {
				bytesValue = fieldValue.toString().getBytes(filterDef.getEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new InterfaceException("00004",
						"unsupported encoding", e);
			}
		}
		// Head fields are added as raw bytes, with no length prefix.
		if ("head".equalsIgnoreCase(etag)) {
			addtolist(bytesValue);
			return;
		}
		
		// Example with max 250: 600 bytes produce marker, 250 bytes, marker, 250 bytes, then
		// prefix 100 and the last 100 bytes. Exactly 500 bytes produce two marker blocks and no
		// trailing prefix.
		if (bytesValue.length > unitMaxLen) {// 超过单元最大长度时,按溢出标识分拆
			while (bytesValue.length > unitMaxLen) {
				addtolist(ByteUtil.int2bytes(unitOverflowCommand, lengthOfSize));
				addtolist(ArrayUtils.subarray(bytesValue, 0, unitMaxLen));
				bytesValue = ArrayUtils.subarray(bytesValue, unitMaxLen, bytesValue.length);
			}
			if (bytesValue.length > 0) {// 处理剩余部分的SOP数据块
				addtolist(ByteUtil.int2bytes(bytesValue.length, lengthOfSize));
				addtolist(bytesValue);
			}
		} else {
			addtolist(ByteUtil.int2bytes(bytesValue.length, lengthOfSize));
			addtolist(bytesValue);
		}
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		Object etagObj = elParser.getExPression(context, fieldDef.getEtag(), null);
		// An Integer etag returns the raw byte[] at that index without type conversion.
		if (etagObj instanceof Integer) {// etag为单个值
			return sopBytes.get((Integer) etagObj);
		} else {// etag为表达式
			String etagStr = etagObj.toString();
			// Example: "2-5" returns units 2, 3 and 4, each converted by the field type; the end
			// index is exclusive.
			if (etagStr.matches("\\d+-\\d+")) {// etag的值范围获取
				String[] range = etagStr.split("-");
				int begIndex = Integer.parseInt(range[0]);
				int endIndex = Integer.parseInt(range[1]);
				List<Object> subList = new ArrayList<Object>();
				for (int i = begIndex; i < endIndex; i++) {
					subList.add(dealValueByType(sopBytes.get(i), fieldDef.getType()));
				}
				return subList;
			}
			return sopBytes.get(Integer.valueOf(etagStr));
		}
	}
	
	/**
	 * 分析SOP过濾器
	 * 
	 * @param code
	 *            ini的标题
	 * @param inipth
	 *            ini的路径
	 */
	public Map<String, Object> ansySop(String code, String inipth) {
		// Numeric keys in the section name the unit at that index and default to type String. A
		// "type" entry of comma-separated index:type pairs overrides those types.
		Map<String, String> keyMap = new HashMap<String, String>();
		Map<String, String> typeMap = new HashMap<String, String>();
		Map<String, Object> map = new HashMap<String, Object>();
		List<Integer> endList = new ArrayList<Integer>();
		List<String> content = inistaticmap.get(inipth);
		try {
			if (content == null) {
				FileInputStream fis = new FileInputStream(new File(inipth));
				// IOUtils.readLines without a charset decodes the file with the platform default
				// encoding.
				content = IOUtils.readLines(fis);
				fis.close();
				inistaticmap.put(inipth, content);
			}
			Map<String, Map<String, Object>> iniMap = IniUtil
					.initINIFileX(content);
			Map<String, Object> currentMap = iniMap.get(code);

			// cycle的维护
			String cycle = currentMap.get("cycle") == null ? "" : currentMap
					.get("cycle").toString();
			// A value of -1 means the section has no cycle.
			int beginIndex = -1;
			int endIndex = -1;
			if (!StringUtil.isEmpty(cycle)) {
				String[] cyc = cycle.split("-");
				beginIndex = Integer.parseInt(cyc[0]);
				endIndex = Integer.parseInt(cyc[1]);
			}
			// 取出数字key的keymap,并记录cycle之后的key
			for (String key : currentMap.keySet()) {
				if (key.matches("\\d+")) {
					keyMap.put(key, currentMap.get(key).toString());
					typeMap.put(key, "String");
					int biggerKey = Integer.parseInt(key);
					// Collects the numeric keys after the cycle end, in the keySet iteration order
					// of currentMap; these name the tail units taken from the end of the list.
					if (endIndex != -1 && biggerKey > endIndex) {
						endList.add(biggerKey);
					}

				}
			}
			// 以上取出普通匹配key

			// 以下开始重新维护typemap的值（用户自定义类型转换）
			String typeval = currentMap.get("type") == null ? "" : currentMap
					.get("type").toString();
			if (!StringUtil.isEmpty(typeval)) {
				String[] typeArray = typeval.split(",");
				for (int i = 0; i < typeArray.length; i++) {
					String[] arr = typeArray[i].split(":");
					typeMap.put(arr[0], arr[1]);
				}
			}
			// 进行sop单元的处理
			if (StringUtil.isEmpty(cycle)) {
				for (int i = 0; i < sopBytes.size(); i++) {
					map.put(keyMap.get(String.valueOf(i)),
							dealValueByType(sopBytes.get(i),
									typeMap.get(String.valueOf(i))));
				}
			} else {
				// Example: cycle "2-3", tail keys 4 and 5, and 8 units. Units 0 and 1 map
				// directly, units 6 and 7 map to keys 4 and 5, and units 2 to 5 form the blocks
				// {k2:u2, k3:u3} and {k2:u4, k3:u5}. The tail loop repeats for every i after the
				// end index, so removeflg may hold duplicate indexes.
				List<Integer> removeflg = new ArrayList<Integer>();
				for (int i = 0; i < sopBytes.size(); i++) {
					if (i < beginIndex) {
						map.put(keyMap.get(String.valueOf(i)),
								dealValueByType(sopBytes.get(i),
										typeMap.get(String.valueOf(i))));
						removeflg.add(i);
					}
					if (i > endIndex) {
						for (int j = 0; j < endList.size(); j++) {
							int tmp = sopBytes.size() - endList.size() + j;
							map.put(keyMap.get(String.valueOf(endList.get(j))),
									dealValueByType(sopBytes.get(tmp),
											typeMap.get(String.valueOf(endList
													.get(j)))));
							removeflg.add(tmp);
						}
					}
				}
				// 取出cycle的List以及处理
				List<byte[]> cycsopList = new ArrayList<byte[]>();// 获取非头非尾段的list
				for (int i = 0; i < sopBytes.size(); i++) {
					if (!removeflg.contains(i)) {
						cycsopList.add(sopBytes.get(i));
					}
				}
				List<Map<String, Object>> subList = new ArrayList<Map<String, Object>>();
				// Steps by block size. If the number of cycle units is not a multiple of the block
				// size, get throws, and the catch returns null.
				for (int i = 0; i < cycsopList.size(); i += endIndex - beginIndex + 1) {
					int k = i;
					Map<String, Object> subMap = new HashMap<String, Object>();
					for (int j = beginIndex; j <= endIndex; j++) {
						subMap.put(keyMap.get(String.valueOf(j)),
								dealValueByType(cycsopList.get(k),
										typeMap.get(String.valueOf(j))));
						k++;
					}
					subList.add(subMap);
				}
				if (subList.size() > 0) {
					map.put("__list", subList);
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing section or a bad cycle or type string, gives a null
			// result instead of a thrown exception.
			e.printStackTrace();
			return null;
		}
		System.out.println("map=" + map);
		return map;
	}
}
