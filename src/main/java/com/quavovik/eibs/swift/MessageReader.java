/*
 * Parses SWIFT MT message text and builds helpers around it. A file is split into messages on the
 * SOH character, a message is cut into its numbered brace blocks, and block 4 becomes an ordered
 * list of tag/value pairs from which header facts and key field values are gathered. For full
 * classification, field definitions for a message type are read from table mfd and turned by
 * generReg into a nested group string R and its numbered twin L; msgSplit then walks R recursively
 * over the comma-joined tag sequence and labels each value with its loop path and occurrence
 * counts. Per-tag formats from table tfi are cached in TagPtn and turned into validation regexes,
 * value splitters and fixed-width layouts. Buff and TagPtn are static and shared by every caller,
 * while the recursive walker keeps its position in an instance field, so each classification uses
 * a new instance.
 */
package com.quavovik.eibs.swift;

import com.quavovik.eibs.sqlite.Sqlite_OP;
import com.quavovik.eibs.util.IniUtil;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.StringUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MessageReader {
	static final Logger log = LogUtil.getLogger(MessageReader.class);
	/**
	 * Lines of the detail ini file, read once by splitDtl; later calls reuse them whatever path
	 * they pass.
	 */
	private static List<String> content = null;
	/**
	 * Keyed by thread id; the single-argument splitViaStr puts 0 for the calling thread at the
	 * start of each call.
	 */
	private static Map<Long, Integer> CurPos = new HashMap<Long, Integer>();// 线程主键与当前识别点映射关系
	/**
	 * Per message type (for example "103" or "103COV") holds {R, L, tagLst} so definitions and
	 * generated strings are built once; the checked wrapper throws ClassCastException on a wrongly
	 * typed put.
	 */
	private static Map<String, Object[]> Buff = Collections.checkedMap(new HashMap<String, Object[]>(), String.class, Object[].class);
	/**
	 * Tag name to {ptn, adj, desptn, edtptn}; only successful lookups are stored, so an unknown
	 * tag goes to the database on every call.
	 */
	private static Map<String, String[]> TagPtn = Collections.checkedMap(new HashMap<String, String[]>(), String.class, String[].class);

	/**
	 * Cache-first wrapper around getTagPattern, which also checks and fills TagPtn; a null name
	 * gives null.
	 */
	private static String[] getTagPatternViaCb(String tagNam) {
		String[] tagPtn = null;
		if (tagNam == null)
			return null;
		if (TagPtn.containsKey(tagNam))
			return TagPtn.get(tagNam);
		tagPtn = MessageReader.getTagPattern(tagNam);
		if (tagPtn != null)
			TagPtn.put(tagNam, tagPtn);
		return tagPtn;
	}

	/**
	 * Reads the four format columns for one tag from tfi over the connection Sqlite_OP gives for a
	 * null name, caches them and returns them; no row, or any exception (stack trace printed),
	 * gives null.
	 */
	public static String[] getTagPattern(String tagNam) {
		if (tagNam == null) {
			return null;
		}
		if (TagPtn.containsKey(tagNam)) {
			return TagPtn.get(tagNam);
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String[] ptnsArr = null;
		try {
			Sqlite_OP sql = new Sqlite_OP();
			conn = sql.getConnection(null);
			String my_sql = "select ptn,adj,desptn,edtptn from tfi where tag = ? ";
			pstmt = conn.prepareStatement(my_sql);
			pstmt.setString(1, tagNam);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			String ptn = rs.getString("ptn");
			// Stored patterns carry the escaped text backslash-r backslash-n; it becomes a real CR
			// LF so format line breaks can later be matched against value line breaks or rewritten
			// by generValidateTagReg.
			ptn = ptn.replace("\\r\\n", "\r\n");
			// Every lowercase e in the stored pattern becomes x, so "35e" is then read as the x
			// character class by generTagReg and caculateTagWidth.
			ptn = ptn.replace("e", "x");
			String adj = rs.getString("adj");
			String desptn = rs.getString("desptn");
			String edtptn = rs.getString("edtptn");
			ptnsArr = new String[] { ptn, adj, desptn, edtptn };
			TagPtn.put(tagNam, ptnsArr);
			if (rs != null)
				rs.close();
			rs = null;
			if (pstmt != null)
				pstmt.close();
			pstmt = null;
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) { }
			try { if (conn != null) conn.close(); } catch (Exception e) { }
		}
		conn = null;
		return ptnsArr;
	}

	/**
	 * Loads the field definition rows of one message type, ordered by tno, as maps of nine
	 * columns; no rows give an empty list and any database error gives null, which generReg then
	 * fails on.
	 */
	public static List<Map<String, String>> getTagsInfo(String msgtyp) {
		// Types are stored with an "MT " prefix, so "103COV" is looked up as "MT 103COV"; a null
		// type throws here, outside the try.
		if (!msgtyp.startsWith("MT")) {
			msgtyp = "MT " + msgtyp;
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<Map<String, String>> list = null;
		try {
			Sqlite_OP sql = new Sqlite_OP();
			conn = sql.getConnection("swift");
			// Ascending tno order is required: generReg walks rows by tno and takes the last row's
			// tno as the highest.
			String my_sql = "select * from mfd where mty=? order by tno asc";
			pstmt = conn.prepareStatement(my_sql);
			pstmt.setString(1, msgtyp);
			rs = pstmt.executeQuery();
			list = new ArrayList<Map<String, String>>();
			while (rs.next()) {
				Map<String, String> tag = new HashMap<String, String>();
				tag.put("inr", rs.getString("inr"));
				tag.put("tag", rs.getString("tag"));
				tag.put("fldnam", rs.getString("fldnam"));
				tag.put("sta", rs.getString("sta"));
				tag.put("cyc", rs.getString("cyc"));
				tag.put("mty", rs.getString("mty"));
				tag.put("tno", rs.getString("tno"));
				tag.put("midnam", rs.getString("midnam"));
				tag.put("msgdsp", rs.getString("msgdsp"));
				list.add(tag);
			}
			if (rs != null)
				rs.close();
			rs = null;
			if (pstmt != null)
				pstmt.close();
			pstmt = null;
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) { }
			try { if (conn != null) conn.close(); } catch (Exception e) { }
		}
		conn = null;
		return list;
	}

	/**
	 * 读取文件内容，按 SOH 字符分隔得到各条swift报文的字串数组
	 * @param pth
	 * @return
	 */
	public static String[] getAllSwfMsg(String pth) {
		// Reads the file with FileReader, so the platform default charset applies.
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(pth));
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int len = -1;

			while ((len = br.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}

			// Splits on character 1 (SOH); a leading SOH gives an empty first element, trailing
			// empty elements are dropped, and any read error yields an empty array.
			return sb.toString().split(new String(new char[] { 1 }));
		} catch (Exception e) {
			e.printStackTrace();
			return new String[0];
		} finally {
			IOUtils.closeQuietly(br);
		}

	}

	/**
	 * Returns the whole file text, or null on any read error, which the string-based callers treat
	 * as empty input.
	 */
	public static String getSwfMsg(String pth) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(pth));
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int len = -1;

			while ((len = br.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(br);
		}
		return null;
	}

	/**
	 * 分析swift报文，得到各首部块的map，key为块号（{1:、{2:、...），同一块号再次出现时以其负数为key
	 * 
	 * @param msg
	 * @return
	 */
	public static Map<Integer, String> anlyMsgHead(String msg) {
		// Block numbers become keys 1 to 9, and an S block keeps its character code (83); a second
		// block with the same number is stored under the negative key, and any further one
		// overwrites that entry.
		Map<Integer, String> headSet = new HashMap<Integer, String>();
		// Matches "{" plus one digit, S or '|' plus ":"; tags like "{108:" inside block 3 are not
		// matched, so inner braces stay part of their block's value.
		String reg = "\\{[\\d|S]:";// 设置正则表达式
		Matcher m = Pattern.compile(reg).matcher(msg);
		int lstEnd = -1;
		int lstHead = -1;
		while (m.find()) {
			if (lstEnd > 0 && lstHead > 0) {
				// The previous block's value runs from its marker end to one character before the
				// next marker, dropping its closing brace; for "{1:F01AAA}{2:I103}" block 1 is
				// "F01AAA".
				String val = msg.substring(lstEnd, m.start() - 1);
				if (!headSet.containsKey(lstHead))
					headSet.put(lstHead, val);
				else
					headSet.put(-lstHead, val);
			}
			String g = m.group();
			char c = g.charAt(1);
			// A digit char minus 48 gives its number, so '1' (49) becomes 1.
			lstHead = c;
			if (c >= '0' && c <= '9') {
				lstHead = lstHead - 48;
			}
			lstEnd = m.end();
		}
		// The last block ends at the final '}' of the message, so "{5:{CHK:ABC}}" gives block 5
		// "{CHK:ABC}"; it is skipped when that brace lies before the marker end.
		if (lstEnd > 0 && lstHead > 0) {
			int lstidx = msg.lastIndexOf('}');
			if (lstidx > lstEnd) {
				if (!headSet.containsKey(lstHead))
					headSet.put(lstHead, msg.substring(lstEnd, lstidx));
				else
					headSet.put(-lstHead, msg.substring(lstEnd, lstidx));
			}
		}

		return headSet;
	}

	/**
	 * 传入文本体得到list（用arr记录tagNam和tagVal）
	 * 
	 * @param mt
	 * @return
	 */
	public static List<String[]> msgTxtAnly(String mt) {
		// Splits block 4 at each line break followed by ':', so every piece starts with
		// "tag:value" and continuation lines stay inside their tag's value.
		String[] tags = mt.split("((\\r\\n)|(\\n\\r)|(\\r)|(\\n)):");
		List<String[]> list = new ArrayList<String[]>();
		for (String tv : tags) {
			if (tv.trim().length() <= 0)
				continue;
			// Pieces without a ':' or with ':' first are dropped, including the empty piece before
			// the first tag.
			int sepIdx = tv.indexOf(':');
			if (sepIdx > 0) {
				String[] arr = new String[2];
				arr[0] = tv.substring(0, sepIdx);
				arr[1] = tv.substring(sepIdx + 1);
				list.add(arr);
			}
		}
		// The last value still carries the block's closing line, so it is cut at its last line
		// break: "240101USD1,\r\n-" becomes "240101USD1,"; a last value without a line break is
		// kept whole.
		if (list.size() > 0) {
			String[] lstOne = list.get(list.size() - 1);
			int i = lstOne[1].lastIndexOf("\r\n");
			if (i < 0) {
				i = lstOne[1].lastIndexOf("\r");
			}
			if (i < 0) {
				i = lstOne[1].lastIndexOf("\n");
			}
			if (i > -1) {
				lstOne[1] = lstOne[1].substring(0, i);
				list.set(list.size() - 1, lstOne);
			}

		}
		return list;

	}

	/**
	 * Index in S where the next unclassified tag starts; a match is taken only if it begins here,
	 * and each classified field moves it past "TAG,", which keeps tags consumed strictly in
	 * message order.
	 */
	private int CurrentPos = 0;

	/**
	 * swift报文标签分类方法
	 * 
	 * @param startR
	 *            正则表达式分类开始索引
	 * @param endR
	 *            正则表达式分类结束索引
	 * @param startS
	 *            swift报文文本开始索引
	 * @param endS
	 *            swift报文文本结束索引
	 * @param Tools
	 *            集合S（swift标签序列，如23E,Z,50A,59,32B）,R（某报文的正则表达式）,L（R的数字化串）,circLst（循环标签及其出现次数）,C（swift数据域内容）,tagLst,dataSet（最终得到的{key,value}列表）
	 */
	private void msgSplit(int startR, int endR, int startS, int endS, Map<String, Object> Tools) {
		// Tools is shared by every recursion level; S is the comma-joined tag list, C the values
		// in the same order, tagLst the definition rows, circLst the open loop heads with counts,
		// and dataSet gathers results. The range [startR, endR] of R is scanned for top-level
		// groups; each group's inner text is used as a regex against S[startS..endS] and the
		// method recurses into the matched span. A range with no group inside is one field, which
		// is written to dataSet.
		String S = (String) Tools.get("S");
		String R = (String) Tools.get("R");
		String L = (String) Tools.get("L");
		List<Object[]> circLst = (List<Object[]>) Tools.get("circLst");
		List<String> C = (List<String>) Tools.get("C");
		List<Map<String, String>> tagLst = (List<Map<String, String>>) Tools.get("tagLst");
		List<String[]> dataSet = (List<String[]>) Tools.get("dataSet");

		int matchCount = 0;
		int leftseek = startR;
		int rightseek = 0;
		int currentPos = 0;
		// Characters other than '(' are skipped, which also steps over quantifiers and the closing
		// parens of handled groups.
		while (leftseek <= endR) {
			if (R.charAt(leftseek) != '(') {
				leftseek++;
				continue;
			}
			leftseek++;
			// rightseek is the matching ')' or -1 when unbalanced in range; on -1 the scan goes on
			// from the character after the '('.
			rightseek = getRightCommaPos(leftseek, endR, R);
			if (rightseek <= 0) {
				continue;
			}
			matchCount++;
			boolean canRep = false;
			// Only a following '+' or '*' lets the group match several times; a '?' group is tried
			// once and simply adds nothing when it does not match.
			if (R.length() > rightseek + 1 && (R.charAt(rightseek + 1) == '+' || R.charAt(rightseek + 1) == '*')) {// 可重复
				canRep = true;
			}
			String subRNew = R.substring(leftseek, rightseek);
			// endS is inclusive, hence endS+1; matcher offsets are relative to startS and get
			// startS added back below.
			Matcher m = Pattern.compile(subRNew).matcher(S.substring(startS, endS+1));
			while (m.find()) {
				// Empty matches, which optional or starred inner parts can produce, are skipped so
				// recursion never runs on nothing.
				if (m.end() == m.start()) {
					continue;
				}
				// 关键点对当前识别过的标签做标记
				currentPos = m.start() + startS;
				// Matches elsewhere in S belong to other groups; for a repeatable group the nested
				// call has already advanced CurrentPos, so the next accepted match is the one
				// right after the previous repetition.
				if (currentPos != CurrentPos)
					continue;

				// 序列后入
				String inrNew = "";
				// Leading digits of L at the group start are the field number only when the group
				// holds a field directly, as in "(001,)"; a group that opens with another '('
				// gives an empty string.
				for (int i = leftseek; i < rightseek; i++) {
					char c = L.charAt(i);
					if (c < '0' || c > '9')
						break;
					inrNew += c;
				}

				// getHead returns a midnam only when this field's row marks a loop start (cyc
				// ending in '@').
				if (!"".equals(inrNew)) {// 将重复标签记入circLst
					String h = getHead(inrNew, tagLst);
					if (h != null) {
						int idx = isKeyInLst(h, circLst);

						// A loop head seen again starts a new repetition: its count rises and
						// every entry after it is removed, so inner loop counts restart at 1;
						// [[A,1],[A,B,2]] becomes [[A,2]].
						if (idx >= 0) {
							Object[] objs = circLst.get(idx);
							int rt = (Integer) objs[1];
							rt++;
							objs[1] = rt;
							while (circLst.size() > idx + 1) {
								circLst.remove(idx + 1);
							}
						} else {
							circLst.add(new Object[] { h, 1 });// value==times within循环出现的次数，初值为1
						}
					}
				}
				// Recurses into the group's inside, between its parentheses, over the matched
				// span; m.end() is exclusive, hence the -1 for the inclusive end.
				msgSplit(leftseek, rightseek - 1, m.start() + startS, m.end() + startS - 1, Tools);// 注意，区间要-1
				if (!canRep) {
					break;
				}
			}
			// Resumes scanning at this group's ')', which the '(' check then steps over.
			leftseek = rightseek;
		}
		// A range with no inner group is one "TAG," entry; the commas in S before startS give its
		// index in C, so with S "20,23B,32A," and startS 7 the value is C.get(2).
		if (matchCount == 0) {// 没子正则式，则为字段
			Matcher comaMch = Pattern.compile(",").matcher(S.substring(0, startS));// 在S中找到startS索引对应的C
			int index = 0;
			while (comaMch.find()) {
				index++;
			}
			String val = C.get(index);
			// In L the field text is zero-padded digits followed by ','; parsing drops the padding
			// so "005" becomes "5" to compare with tno.
			String inr = String.valueOf(Integer.parseInt(L.substring(startR, endR)));
			// endS is the comma, so the substring is the bare tag name such as "32A".
			String tagNam = S.substring(startS, endS);
			int size = tagLst.size();
			String belong = null;
			// For option groups such as "50[KA]", only the row with the exact tag found gives the
			// midnam.
			for (int i = 0; i < size; i++) {
				Map<String, String> tag = tagLst.get(i);
				if (inr.equals(tag.get("tno")) && tagNam.equals(tag.get("tag"))) {
					belong = tag.get("midnam");
					break;
				}
			}

			if (belong != null) {
				// Each midnam token (a word or '#' with digits) is paired with the count of the
				// loop whose midnam is the text up to that token; "#1,B" with circLst [["#1",2]]
				// yields key "#1,2,B,1,32A".
				Matcher m = Pattern.compile("(\\w+|#)\\d*").matcher(belong);
				String key = "";
				while (m.find()) {
					String ckey = belong.substring(0, m.end());
					int times = getTimesInLst(ckey, circLst);
					key += m.group() + "," + times + ",";
				}
				key += tagNam;
				dataSet.add(new String[] { key, val });
			} else {
				// Fields without a matching definition row are stored under the bare tag name.
				dataSet.add(new String[] { tagNam, val });
			}
			// The +1 steps over the comma, so the next field must start right after this one.
			CurrentPos += tagNam.length() + 1;
			Tools.put("CurrentPos", CurrentPos);
			return;
		}
	}

	/**
	 * Occurrence count stored for key, or 1 when the key is absent or its count is null.
	 */
	private static int getTimesInLst(String key, List<Object[]> lst) {
		int idx = isKeyInLst(key, lst);
		if (idx >= 0) {
			Integer times = (Integer) lst.get(idx)[1];
			return times == null ? 1 : times;
		}
		return 1;
	}

	/**
	 * Linear search by equals on element 0; returns -1 for a null or empty list.
	 */
	private static int isKeyInLst(String key, List<Object[]> lst) {
		if (lst == null || lst.size() == 0) {
			return -1;
		}
		int size = lst.size();
		for (int i = 0; i < size; i++) {
			Object[] objs = lst.get(i);
			if (objs[0].equals(key)) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * Returns the index of the ')' matching the '(' just before leftseek, searching no further
	 * than endR, or -1 if it does not close in range.
	 */
	public static int getRightCommaPos(int leftseek, int endR, String R) {
		int rightseek = leftseek;
		// Starts at -1 for the '(' already passed; each ')' adds one and each '(' subtracts one,
		// so 0 marks the match. For "(20,)" with leftseek 1 the result is 4.
		int m = -1;
		while (rightseek <= endR) {
			char c = R.charAt(rightseek);
			if (c == ')') {
				m++;
			} else if (c == '(') {
				m--;
			}
			if (m == 0) {
				break;

			}
			rightseek++;
		}
		if (m != 0)
			return -1;
		return rightseek;
	}

	/**
	 * 根据序号 inr 找到循环起始标签（cyc 以@结尾），返回其 midnam，找不到则返回 null
	 * 
	 * @param inr
	 * @param tagLst
	 * @return
	 */
	private static String getHead(String inr, List<Map<String, String>> tagLst) {
		// Returns the midnam of the first row with this number whose cyc is longer than one
		// character and ends in '@', else null.
		int size = tagLst.size();
		// parseInt drops zero padding ("004" to "4") and throws NumberFormatException on
		// non-digits; callers pass only digits.
		inr = String.valueOf(Integer.parseInt(inr));

		for (int i = 0; i < size; i++) {
			Map<String, String> tag = tagLst.get(i);
			if (inr.equals(tag.get("tno"))) {
				String cyc = tag.get("cyc");
				if (cyc != null && cyc.length() > 1 && cyc.endsWith("@")) {// 循环一次，即在两个正则之间，则为其首部
					return tag.get("midnam");
				}

			}
		}
		return null;

	}

	/*
	 * 根据报文正则 R 得到其数字字串 L 例如有如下R： ((((114A,)(115,))+(116,)((237?,)(117?,))*)*(112+,)*)*(11B?,)*
	 * L 为
	 * ((((001,)(002,))+(003,)((004?,)(005?,))*)*(006+,)*)*(007?,)*
	 */
	public static String getL(String R) {
		// Each field code (two digits plus letters, brackets or '?') is replaced by its 1-based
		// ordinal; since generReg writes one field per tno from 1 upward, the ordinal equals the
		// tno.
		String r = "\\d{2}[A-Z\\[\\]\\?]*";
		Matcher m = Pattern.compile(r).matcher(R);
		StringBuilder rSb = new StringBuilder(R);
		int i = 1;
		while (m.find()) {
			String inr = String.valueOf(i);
			int iLen = inr.length();
			int gLen = m.group().length();
			// Zero padding up to the code's own length keeps L as long as R wherever the ordinal
			// fits, so indices in R and L line up; "(20,)(50[KA],)?" gives "(01,)(000002,)?".
			while (iLen < gLen) {
				inr = "0" + inr;
				iLen++;
			}

			// Matcher positions refer to R but replace rSb; this holds because each replacement
			// keeps the length.
			rSb.replace(m.start(), m.end(), inr);
			i++;
		}
		return rSb.toString();

	}

	/**
	 * 分类并由内而外（每一层按头分类）合并标签
	 * 
	 * @param path
	 *            文件完整路径
	 */

	public static List<String[]> splitViaFile(String path) {
		// An unreadable file gives null text, which splitViaStr turns into an empty list.
		String msg = MessageReader.getSwfMsg(path);
		return splitViaStr(msg);
	}

	/**
	 * 分类并由内而外（每一层按头分类）合并标签
	 * 
	 * @param msg
	 *            报文字串
	 */
	public static List<String[]> splitViaStr(String msg) {
		// Classifies block 4 against the definitions of the message's own type and returns {key,
		// value} pairs, the key carrying loop names and counts; empty input or any exception gives
		// an empty list.
		if (msg == null || msg.trim().length() <= 0) {
			return new ArrayList<String[]>();
		}
		try {
			// Sets the calling thread's entry in the shared CurPos map to 0.
			CurPos.put(Thread.currentThread().getId(), 0);
			Map<String, Object> Tools = new HashMap<String, Object>();
			List<String> C = new ArrayList<String>();
			Map<Integer, String> map = anlyMsgHead(msg);
			// Block 2 begins with the direction letter, so chars 1 to 3 are the type ("I103..."
			// gives "103"); a missing block 2 throws and is caught below.
			String msgTyp = map.get(2).substring(1, 4);
			if (map.get(3) != null && map.get(3).contains("COV")) {
				msgTyp += "COV";
			}
			// S becomes "20,23B,32A," with C holding the values in the same order, so commas in S
			// map positions to C indexes.
			List<String[]> lst = MessageReader.msgTxtAnly(map.get(4));
			Iterator<String[]> it = lst.iterator();
			StringBuilder buf = new StringBuilder();
			while (it.hasNext()) {
				String[] kv = it.next();
				buf.append(kv[0] + ",");
				C.add(kv[1]);
			}
			String S = buf.toString();
			Tools.put("S", S);
			Tools.put("circLst", new ArrayList<Object[]>());
			Tools.put("C", C);
			Tools.put("dataSet", new ArrayList<String[]>());
			// Definitions, R and L are built once per type and kept in Buff; an empty list, a
			// database error or a numbering gap makes the build fail, nothing is cached, and the
			// next call tries again.
			if (!Buff.containsKey(msgTyp)) {
				List<Map<String, String>> tagLst = getTagsInfo(msgTyp);
				String R = generReg(tagLst);
				if (R == null) {
					return new ArrayList<String[]>();
				}
				Tools.put("R", R);
				Tools.put("L", getL(R));
				Tools.put("tagLst", tagLst);
				Tools.put("CurrentPos", 0);
				Object[] bufInf = { Tools.get("R"), Tools.get("L"), Tools.get("tagLst") };
				Buff.put(msgTyp, bufInf);
			} else {
				Object[] bufInf = Buff.get(msgTyp);
				Tools.put("R", bufInf[0]);
				Tools.put("L", bufInf[1]);
				Tools.put("tagLst", bufInf[2]);
			}
			// Runs over all of R and S with a fresh instance so CurrentPos starts at 0.
			new MessageReader().msgSplit(0, Tools.get("R").toString().length() - 1, 0, S.length() - 1, Tools);
			return (ArrayList<String[]>) Tools.get("dataSet");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String[]>();
	}

	/**
	 * Same classification with caller-supplied definitions: no type lookup and no Buff caching, so
	 * R and L are rebuilt on every call; tagLst must be ordered by tno.
	 */
	public static List<String[]> splitViaStr(String msg, List<Map<String, String>> tagLst) {
		if (msg == null || msg.trim().length() <= 0) {
			return new ArrayList<String[]>();
		}
		try {
			Map<String, Object> Tools = new HashMap<String, Object>();
			List<String> C = new ArrayList<String>();
			Map<Integer, String> map = anlyMsgHead(msg);
			List<String[]> lst = MessageReader.msgTxtAnly(map.get(4));
			Iterator<String[]> it = lst.iterator();
			StringBuilder buf = new StringBuilder();
			while (it.hasNext()) {
				String[] kv = it.next();
				buf.append(kv[0] + ",");
				C.add(kv[1]);
			}
			String S = buf.toString();
			Tools.put("S", S);
			Tools.put("circLst", new ArrayList<Object[]>());
			Tools.put("C", C);
			Tools.put("dataSet", new ArrayList<String[]>());
			String R = generReg(tagLst);
			if (R == null) {
				return new ArrayList<String[]>();
			}
			Tools.put("R", R);
			Tools.put("L", getL(R));
			Tools.put("tagLst", tagLst);
			Tools.put("CurrentPos", 0);
			new MessageReader().msgSplit(0, R.length() - 1, 0, S.length() - 1, Tools);
			return (ArrayList<String[]>) Tools.get("dataSet");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String[]>();

	}

	/**
	 * 分类并由内而外（每一层按头分类）合并标签
	 * 
	 * @param pth
	 *            文件完整路径
	 */
	public static List<String[]> splitViaFile(String pth, List<Map<String, String>> tagLst) {
		// File-based form of the two-argument splitViaStr; an unreadable file gives an empty list.
		String msg = MessageReader.getSwfMsg(pth);
		return splitViaStr(msg, tagLst);
	}

	/**
	 * Builds R from definition rows sorted by tno. For each tno from 1 to the last row's tno it
	 * takes the consecutive rows with that number, writes one field group, and after the field
	 * opens or closes loop groups from cyc and midnam; a missing tno prints a notice and returns
	 * null.
	 */
	public static String generReg(List<Map<String, String>> lst) {
		int size = lst.size();
		// An empty list throws here; in splitViaStr that is caught and gives an empty result.
		int maxSeq = Integer.parseInt(lst.get(size - 1).get("tno"));
		List<Map<String, String>> STBuf = new ArrayList<Map<String, String>>();
		int pos = 0;
		StringBuilder ds = new StringBuilder();
		for (int i = 1; i <= maxSeq; i++) {
			String midNam = null,cyc=null;
			// pos carries across numbers, so rows must be sorted; a row with another number ends
			// the gathering for this tno.
			for (Map<String, String> st; pos < size; pos++) {
				st = lst.get(pos);
				if (Integer.parseInt(st.get("tno")) != i) {
					break;
				}
				cyc = st.get("cyc");
				// A loop is opened only by the first row of a tno whose cyc ends in '@' and is
				// longer than one char; one '(' is written per tno at most.
				if (STBuf.size() == 0) {
					if(cyc!= null && cyc.length()>1 && cyc.endsWith("@") ){
						ds.append("(");
					}
				}
				
				midNam = st.get("midnam");
				STBuf.add(st);
			}
			// One row gives "(TAG,)", followed by '?' when sta is "O".
			if (STBuf.size() == 1) {
				String d = "(";
				Map<String, String> st = STBuf.get(0);
				d += st.get("tag") + ",";
				d += ")";
				if ("O".equals(st.get("sta"))) {
					d += "?";
				}
				STBuf.clear();
				ds.append(d);
			} else if (STBuf.size() > 1) {
				StringBuilder d = new StringBuilder("(");
				StringBuilder suffix = new StringBuilder("[]");
				int bufSiz = STBuf.size();
				for (int j = 0; j < bufSiz; j++) {
					String cod = STBuf.get(j).get("tag");
					// Three-char codes put their letter right after '[', so letters appear in
					// reverse row order.
					if (cod.length() == 3) {
						suffix.insert(1, cod.charAt(2));
					} else {
						// A bare two-char code adds '?' after the brackets, so 50 with 50A gives
						// "50[A]?".
						suffix.insert(suffix.length(), '?');
					}
				}
				Map<String, String> fstTg = STBuf.get(0);
				d.append(fstTg.get("tag").substring(0, 2));
				d.append(suffix);
				d.append(',');
				d.append(")");
				if (fstTg.get("sta").equals("O")) {
					d.append('?');
				}
				STBuf.clear();
				ds.append(d);
			} else if (STBuf.size() == 0) {// 没有一项标签
				System.out.println("NO: " + i);
				System.out.println("数据异常");
				return null;
			}
			// Closes loops by comparing midnam with the next row's: at the end every token closes;
			// if the next midnam does not start with this one, only tokens after the common
			// leading ones close; "A,#1" followed by "A" closes "#1" with ")+".
			if (midNam != null) {
				String nxtMid = null;
				if (pos < size) {
					nxtMid = lst.get(pos).get("midnam");
				}
				int difpos = 0;
				String[] midArr = midNam.split(",");

				// pos already points past this tno's rows, so a null nxtMid means no rows remain.
				if (nxtMid == null) {// 已到末尾
					String rightCs = generDiffCom(midArr, difpos);
					ds.append(rightCs);
				} else if (!nxtMid.startsWith(midNam)) {
					String[] nxtArr = nxtMid.split(",");
					while (difpos < midArr.length && difpos < nxtArr.length && midArr[difpos].equals(nxtArr[difpos])) {
						difpos++;
					}
					String rightCs = generDiffCom(midArr, difpos);
					ds.append(rightCs);
				}

			}
		}
		return ds.toString();

	}

	/**
	 * Writes one ')' per token from difpos onward; "#digits" tokens close with '+' and others with
	 * '*'.
	 */
	private static String generDiffCom(String[] midArr, int difpos) {
		StringBuilder rhtbuf = new StringBuilder();
		while (difpos < midArr.length) {// 生成剩余部分右括号的情况
			rhtbuf.append(")");
			// "#1" gives ")+" while "A" gives ")*".
			if (midArr[difpos].matches("#\\d+")) {
				rhtbuf.append("+");
			} else {
				rhtbuf.append("*");
			}
			difpos++;

		}
		return rhtbuf.toString();

	}

	/**
	 * Index of the first CR or LF, or -1 for null or no line break; "/123\r\nNAME" gives 4.
	 */
	private static int getLinePos(String str) {
		if (str == null)
			return -1;
		int idxr = str.indexOf("\r");
		int idxn = str.indexOf("\n");
		if (idxr > -1 && idxn > -1) {
			return idxr < idxn ? idxr : idxn;
		}
		// With only one kind present the other index is -1, so the larger value is the one found.
		return idxr > idxn ? idxr : idxn;
	}

	/**
	 * 得到有关基本信息(TAG 20,25,...,SNDBIC,RCVBIC,MTY,DIRECT...)
	 * 
	 * @param msg
	 * @return
	 */

	public static Map<String, String> getSwfMsgInfoViaMsg(String msg) {
		// Collects header and key field values into a flat map; null or blank input gives an empty
		// map.
		Map<String, String> infMap = new HashMap<String, String>();
		if (msg == null || msg.trim().length() <= 0) {
			return infMap;
		}
		Map<Integer, String> heads = anlyMsgHead(msg);
		String hd4 = heads.get(4);
		boolean isNACK = false;
		// A block 4 holding {451:0} or {451:1} marks an ACK or NCK: mty holds that word, the type
		// read later goes under emty, and the text between "{405:" and the next '}' becomes
		// errcod.
		if (hd4 != null && (hd4.contains("{451:0}") || hd4.contains("{451:1}"))) {
			isNACK = true;
			if (hd4.contains("{451:0}")) {
				infMap.put("mty", "ACK");
			} else {
				infMap.put("mty", "NCK");
			}
			int errIdx = hd4.indexOf("{405:");
			if (errIdx > -1) {
				int idx2 = hd4.indexOf("}", errIdx);
				if (idx2 > -1) {
					infMap.put("errcod", hd4.substring(errIdx + 5, idx2));
				}
			}
		}
		// When a block number occurs twice the later copy, stored under the negative key, is used;
		// hd4 is reset here too, so fields come from that later block 4.
		String hd2 = heads.containsKey(-2) ? heads.get(-2) : heads.get(2);

		String hd1 = heads.containsKey(-1) ? heads.get(-1) : heads.get(1);
		String hd3 = heads.containsKey(-3) ? heads.get(-3) : heads.get(3);
		hd4 = heads.containsKey(-4) ? heads.get(-4) : heads.get(4);
		String hd5 = heads.containsKey(-5) ? heads.get(-5) : heads.get(5);
		if (hd5 != null) {
			infMap.put("trl", hd5);
		}
		String msgTyp = null;
		String direct = null;
		// Char 0 of block 2 is the direction and chars 1 to 3 the type.
		if (hd2 != null && hd2.length() >= 4) {
			direct = hd2.substring(0, 1);
			infMap.put("direct", direct);
			msgTyp = hd2.substring(1, 4);
			if ("I".equals(direct)) {
				// Input block 2: receiver BIC at 4 to 15, then one char each for prt and tns and
				// three for dyt, each stored only if block 2 is long enough.
				if (hd2.length() >= 16) {
					String rcvbic = hd2.substring(4, 16);// 接收BIC码
					infMap.put("rcvbic", rcvbic);
				}
				if (hd2.length() >= 17) {
					infMap.put("prt", hd2.substring(16, 17));
				}
				if (hd2.length() >= 18) {
					infMap.put("tns", hd2.substring(17, 18));
				}
				if (hd2.length() >= 21) {
					infMap.put("dyt", hd2.substring(18, 21));
				}
			} else if ("O".equals(direct)) {
				// Output block 2: sender BIC at 14 to 25; mir joins chars 8 to 13 and 14 to 35
				// with a space.
				if (hd2.length() >= 26) {// 发送BIC码
					String sndbic = hd2.substring(14, 26);
					infMap.put("sndbic", sndbic);
					if (hd2.length() >= 36) {
						infMap.put("mir", hd2.substring(8, 14) + " " + hd2.substring(14, 36));
						// prt is read from position 46 only when block 2 is exactly 47 chars.
						if (hd2.length() == 47) {
							infMap.put("prt", hd2.substring(46));
						}
					}
				}
			}
		}

		// Block 1 holds a BIC at 3 to 14: receiver for output messages, sender for input ones.
		if (hd1 != null && hd1.length() >= 15) {
			String bnk1 = hd1.substring(3, 15);// BIC码
			if ("O".equals(direct)) {
				infMap.put("rcvbic", bnk1);
			} else if ("I".equals(direct)) {
				infMap.put("sndbic", bnk1);
			}
			// mor joins block 2 chars 8 to 13 with block 1 from char 3 on.
			if (hd2 != null && hd2.length() >= 14)
				infMap.put("mor", hd2.substring(8, 14) + " " + hd1.substring(3));
		}

		if (hd3 != null) {
			// "{119:COV}" adds the COV suffix so the type matches the one splitViaStr builds.
			if (hd3.contains("{119:COV}")) {
				msgTyp += "COV";
			}
			// For "{FMT:ABC}" the outer braces are cut and the text split on ':', giving fmttype
			// "FMT" and fmtstd "ABC".
			if (hd3.contains("{FMT:")) {
				String fmt = hd3.substring(1, hd3.length() - 1);
				String[] args = fmt.split(":");
				infMap.put("fmttype", args[0]);
				infMap.put("fmtstd", args[1]);
				// Each '}'-ended piece loses its '{' and is split on ':'; exactly two parts give
				// key and value, any other count stores the key with null.
				String[] strarry = hd3.split("\\}");
				for (String substr : strarry) {
					substr = substr.substring(1);
					String[] sp = substr.split(":");
					if (sp.length == 2) {
						infMap.put(sp[0], sp[1]);
					} else {
						infMap.put(sp[0], null);
					}
				}
			}
			// Only \w characters are accepted, so a {108:} value with other characters leaves
			// sndnum unset.
			Matcher m = Pattern.compile("\\{108:\\w+\\}").matcher(hd3);
			if (m.find()) {
				String gp = m.group();
				int idx = gp.indexOf(":");
				infMap.put("sndnum", gp.substring(idx + 1, gp.length() - 1));
			}
		}
		infMap.put("std", "MT");
		// For ACK/NCK the message type is kept as emty so mty stays ACK or NCK.
		if (!isNACK) {
			infMap.put("mty", msgTyp);
		} else {
			infMap.put("emty", msgTyp);
		}
		if (hd4 != null) {
			// Tags are read in message order; first-only fields check containsKey, the others are
			// overwritten by later tags.
			List<String[]> kv = msgTxtAnly(hd4);
			for (String[] strArr : kv) {
				// ref comes from the first tag ending in "20", cut to 16 chars and then trimmed;
				// tscref, from "21", is cut but not trimmed.
				if (strArr[0].endsWith("20") && !infMap.containsKey("ref")) {
					if (strArr[1].length() > 16) {
						infMap.put("ref", strArr[1].substring(0, 16).trim());
					} else {
						infMap.put("ref", strArr[1].trim());
					}
				}
				if (strArr[0].endsWith("21") && !infMap.containsKey("tscref")) {
					if (strArr[1].length() > 16) {
						infMap.put("tscref", strArr[1].substring(0, 16));
					} else {
						infMap.put("tscref", strArr[1]);
					}
				}
				// Only a 6-digit, 3-letter, amount value is used: "123456USD1000,50" gives vludat
				// "123456", cur "USD", amt "1000.50".
				if (strArr[0].endsWith("32A")) {
					if (strArr[1].matches("\\d{6}[A-Z]{3}\\d{1,15},\\d*")) {
						String valDat = strArr[1].substring(0, 6);
						String cur = strArr[1].substring(6, 9);
						String amt = strArr[1].substring(9);
						infMap.put("vludat", valDat);
						infMap.put("amt", amt.replace(",", "."));
						infMap.put("cur", cur);
					}
				}
				// 62F/62M skip the leading D or C; a value of another shape ends the whole loop,
				// so later tags are not read.
				if (strArr[0].matches("62[FM]")) {
					if (strArr[1] != null && strArr[1].matches("[DC]\\d{6}[A-Z]{3}\\d{1,15},\\d*")) {
						String valDat = strArr[1].substring(1, 7);
						String cur = strArr[1].substring(7, 10);
						String amt = strArr[1].substring(10).replace(",", ".");
						infMap.put("vludat", valDat);
						infMap.put("amt", amt.replace(",", "."));
						infMap.put("cur", cur);
					} else {
						// Leaving the loop still returns the map filled so far.
						break;
					}
				}
				// act from tag 25 can be overwritten later by the account line of 50A, 50K or 59.
				if (strArr[0].matches("25")) {
					String act = strArr[1];
					infMap.put("act", act);
				}
				// Only for output messages: the part after the first line (the account line)
				// becomes actbic, line breaks removed, so "/12345\r\nABCDEFGH" gives "ABCDEFGH";
				// without a line break the whole value is kept.
				if ("O".equals(infMap.get("direct")) && strArr[0].matches("54A") && strArr[1] != null) {
					String actbic = strArr[1];
					int secondLine = getLinePos(actbic);
					if (secondLine > -1) {
						actbic = actbic.substring(secondLine);
						actbic = actbic.replaceAll("\\r|\\n", "");
					}
					infMap.put("actbic", actbic);
				}
				if ("O".equals(infMap.get("direct")) && strArr[0].matches("53A") && strArr[1] != null) {
					String actbic = strArr[1];
					int secondLine = getLinePos(actbic);
					if (secondLine > -1) {
						actbic = actbic.substring(secondLine);
						actbic = actbic.replaceAll("\\r|\\n", "");
					}
					infMap.put("t53bic", actbic);
				}
				// For input messages 53A fills actbic, while for output messages it fills t53bic.
				if ("I".equals(direct) && strArr[0].matches("53A") && strArr[1] != null) {
					String actbic = strArr[1];
					int secondLine = getLinePos(actbic);
					if (secondLine > -1) {
						actbic = actbic.substring(secondLine);
						actbic = actbic.replaceAll("\\r|\\n", "");
					}
					infMap.put("actbic", actbic);
				}
				// An account line "/ACCT" followed by a line break gives act; without a line
				// break, or without the leading '/', act is not set.
				if (strArr[0].matches("50[AK]") && strArr[1] != null) {
					int index = getLinePos(strArr[1]);
					if (index > -1 && strArr[1].startsWith("/")) {
						infMap.put("act", strArr[1].substring(1, index));
					}
					if (strArr[0].endsWith("K")) {
						if (index > -1) {
							// The name and address start after the first line; up to two leading
							// line-break chars are removed.
							String nam = strArr[1].substring(index).replaceAll("^[\\r\\n]{1,2}", "");
							infMap.put("ordnamadr", nam);
						} else {
							infMap.put("ordnamadr", strArr[1]);
						}
					}
				}
				// The 59 account goes to both act and benact; bennamadr is the rest, or the whole
				// value when there is no account line.
				if (strArr[0].matches("59") && strArr[1] != null) {
					int index = getLinePos(strArr[1]);
					String nam = strArr[1];
					if (index > -1 && strArr[1].startsWith("/")) {
						String act = strArr[1].substring(1, index);
						infMap.put("act", act);
						infMap.put("benact", act);
						nam = strArr[1].substring(index).replaceAll("^[\\r\\n]{1,2}", "");
					}
					infMap.put("bennamadr", nam);
				}
				if (strArr[0].endsWith("22C") && !infMap.containsKey("comref")) {
					if (strArr[1].length() > 16) {
						infMap.put("comref", strArr[1].substring(0, 16));
					} else {
						infMap.put("comref", strArr[1]);
					}
				}
				// First three chars are the currency, the rest the amount with ',' turned into
				// '.'.
				if (strArr[0].endsWith("33B")) {
					String cur = strArr[1].substring(0, 3);
					String amt = strArr[1].substring(3);
					infMap.put("sellamt", amt.replace(",", "."));
					infMap.put("sellcur", cur);
				}
				if (strArr[0].endsWith("17R") && !infMap.containsKey("BorL")) {
					infMap.put("BorL", strArr[1]);
				}
				// A leading N is skipped together with the three chars after it; otherwise three
				// chars are skipped.
				if (strArr[0].endsWith("34E")) {
					String tagN = strArr[1].substring(0, 1);
					String interest = "";
					if ("N".equals(tagN)) {
						interest = strArr[1].substring(4);
					} else {
						interest = strArr[1].substring(3);
					}
					infMap.put("interest", interest.replace(",", "."));
				}
				if (strArr[0].endsWith("30V") && !infMap.containsKey("m3xValDate")) {
					infMap.put("m3xValDate", strArr[1]);
				}
				if (strArr[0].endsWith("32B")) {
					String cur = strArr[1].substring(0, 3);
					String amt = strArr[1].substring(3);
					infMap.put("buyamt", amt.replace(",", "."));
					infMap.put("buycur", cur);
				}
			}
			return infMap;
		}
		return infMap;
	}

	/**
	 * File-based form; an unreadable file gives an empty map.
	 */
	public static Map<String, String> getSwfMsgInfo(String pth) {
		String msg = MessageReader.getSwfMsg(pth);
		return getSwfMsgInfoViaMsg(msg);
	}

	/**
	 * 得到报文body里所有tag，tagVal 包括重复tag等
	 * 
	 * @param msg
	 * @return
	 */

	public static List<String[]> getAllTagsViaStr(String msg) {
		// Returns block 4's tag/value pairs in message order, repeats included, with no
		// classification; null for null or empty input or no block 4.
		if (msg == null || msg.length() <= 0) {
			return null;
		}
		Map<Integer, String> head = anlyMsgHead(msg);
		// As in getSwfMsgInfoViaMsg, a second block 4 wins over the first.
		String head4 = head.containsKey(-4) ? head.get(-4) : head.get(4);
		if (head4 != null) {
			List<String[]> alst = MessageReader.msgTxtAnly(head4);
			return alst;
		} else {
			return null;
		}

	}

	/**
	 * 得到报文body里所有tag，tagVal 包括重复tag等
	 * 
	 * @param pth
	 * @return
	 */

	public static List<String[]> getAllTags(String pth) {
		String msg = MessageReader.getSwfMsg(pth);
		return getAllTagsViaStr(msg);

	}

	/**
	 * Like getAllTags but never null: a missing file or body gives an empty list.
	 */
	public static List<String[]> simpleSplit(String pth) {
		List<String[]> rs = MessageReader.getAllTags(pth);
		if (rs != null) {
			return rs;
		}
		return new ArrayList<String[]>();
	}

	/**
	 * 得到标签 tagNames 对应的值，是否分类
	 * 
	 * @param msgStr
	 * @param tagNames
	 *            tag标签
	 * @param needSeq
	 *            是否分类
	 * @return
	 */
	public static List<String[]> getTagsViaStr(String msgStr, List<String> tagNames, boolean needSeq) {

		// Picks the pairs whose key ends with one of tagNames; needSeq uses classified keys, so
		// "32A" matches both "32A" and "B,1,32A".
		List<String[]> datas = new ArrayList<String[]>();

		if (tagNames == null) {
			return datas;
		}
		List<String[]> rs = null;
		// splitViaStr returns an empty list rather than null on failure, while getAllTagsViaStr
		// can return null.
		if (needSeq) {
			rs = MessageReader.splitViaStr(msgStr);
		} else {
			rs = getAllTagsViaStr(msgStr);
		}
		if (rs == null) {
			return datas;
		}
		// Output is grouped by tagNames order, then message order; a pair matching two names
		// appears twice.
		for (String tagName : tagNames) {
			for (String[] nv : rs) {
				if (nv[0].endsWith(tagName)) {
					datas.add(nv);
				}
			}
		}

		return datas;
	}

	public static List<String[]> getTags(String msgPth, List<String> tagNames, boolean needSeq) {

		String msg = MessageReader.getSwfMsg(msgPth);

		return MessageReader.getTagsViaStr(msg, tagNames, needSeq);

	}

	/**
	 * 除去letter tag 得到text
	 * 
	 * @param msg
	 * @param removedTags
	 * @return
	 */

	public static String getTextRemViaStr(String msg, List<String> removedTags) {

		// Rebuilds block 4 as ":TAG:value" lines ending in CRLF without the given tags; returns
		// null when there is no body.
		List<String[]> rs = getAllTagsViaStr(msg);
		if (rs == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		if (removedTags != null) {
			for (String rt : removedTags) {
				// Exact name match, and every occurrence is removed, not just the first.
				for (Iterator<String[]> it = rs.listIterator(); it.hasNext();) {
					String[] nv = it.next();
					if (nv[0].equals(rt)) {
						it.remove();
					}
				}
			}
		}
		// The result has no leading line break and no closing "-" line.
		for (String[] nv : rs) {
			buf.append(":");
			buf.append(nv[0]);
			buf.append(":");
			buf.append(nv[1]);
			buf.append("\r\n");
		}
		return buf.toString();
	}

	/**
	 * File-based form; an unreadable file gives null.
	 */
	public static String getTextRem(String pth, List<String> removedTags) {
		String msg = MessageReader.getSwfMsg(pth);
		return getTextRemViaStr(msg, removedTags);
	}

	/*
	 * swift字段格式：n 数字，a 字母，c 数字字母混合，x 字母数字及 / - ? : ( ) . , ' + { } 空格，d 金额（数字加逗号小数点）
	 * 如 3*35x 表示最多3行、每行最多35个x字符，! 表示定长，[] 表示可选
	 */

	public static String generTagReg(String pattern, Map<String, String> spt) {
		// Optional parts "[...]" become "(...)?" before elements are found.
		pattern = pattern.replaceAll("\\[", "(").replaceAll("\\]", ")?");
		// An element is a count, an optional "*len" for multi-line forms, an optional '!' for
		// fixed length and a type letter.
		String nail = "\\d+(\\*\\d+)?!?[nacxd]";
		Matcher m = Pattern.compile(nail).matcher(pattern);
		int offset = 0;
		StringBuilder buf = new StringBuilder(pattern);
		int pos = 0;
		while (m.find()) {
			StringBuilder oneR = new StringBuilder();
			String grp = m.group();
			int grplen = grp.length();
			pos++;
			String adjReg = null;
			// A numbered spt entry is used as is, wrapped in parentheses.
			if (spt != null) {
				adjReg = spt.get(String.valueOf(pos));
			}
			if (adjReg != null) {
				oneR.append("(" + adjReg + ")");
			} else {
				char c = grp.charAt(grplen - 1);
				boolean isFixed = grp.charAt(grplen - 2) == '!';
				int lines = 1;
				int len = 0;
				int sidx = grp.indexOf('*');
				if (sidx == -1) {
					if (isFixed) {
						len = Integer.parseInt(grp.substring(0, grplen - 2));
					} else {
						len = Integer.parseInt(grp.substring(0, grplen - 1));
					}
				} else {
					lines = Integer.parseInt(grp.substring(0, sidx));
					if (isFixed) {
						len = Integer.parseInt(grp.substring(sidx + 1, grplen - 2));
					} else {
						len = Integer.parseInt(grp.substring(sidx + 1, grplen - 1));
					}
				}
				switch (c) {
				case 'n':
					oneR.append("\\d");
					break;
				case 'a':
					oneR.append("[A-Za-z]");
					break;
				case 'c':
					oneR.append("\\w");
					break;
				case 'x':
					oneR.append("[\\w/\\-\\?:\\(\\)\\.,'+\\{\\} ]");
					break;
				// An amount is its own quantifier, so "15d" gives "\d{1,15},\d*" and no further
				// {..} is added unless fixed.
				case 'd':// 限制整数位数不超过len
					oneR.append("\\d{1," + len + "},\\d*");
					break;
				default:
					break;
				}
				// Fixed gives {len}, otherwise {1,len}: "6!n" becomes "(\d{6})", "3!a" becomes
				// "([A-Za-z]{3})".
				if (isFixed) {
					oneR.append("{");
					oneR.append(len);
					oneR.append("}");
				} else if (c != 'd') {
					oneR.append("{");
					oneR.append("1," + len);
					oneR.append("}");
				}
				// Extra lines repeat the one-line regex, each after one or two CR/LF chars, at
				// most lines-1 times.
				if (lines > 1) {
					String reg1 = oneR.toString();
					oneR.append("([\\r\\n]{1,2}" + reg1 + "){0," + (lines - 1) + "}");
				}
				oneR.insert(0, "(");
				oneR.append(")");
			}
			// offset keeps matcher positions, taken from the original pattern, in step with buf
			// after earlier replacements change its length.
			buf.replace(m.start() + offset, m.end() + offset, oneR.toString());
			offset += oneR.length() - grplen;
		}
		String reg = buf.toString();
		// spt keys of capital letters are then replaced in the whole regex; replaceAll treats the
		// key as a regex and the value as a replacement, so '$' and '\' in values are special.
		if (spt != null) {
			for (Map.Entry<String, String> en : spt.entrySet()) {
				String key = en.getKey();
				if (key.matches("[A-Z]{1,}")) {
					reg = reg.replaceAll(key, en.getValue());
				}
			}
			return reg;
		} else {
			return reg;
		}

	}

	/**
	 * 根据tag得到正则串
	 * 
	 * @param tagNam
	 * @return
	 */

	public static String generValidateTagReg(String tagNam) {
		// Builds a regex for whole-value validation: tag 61 uses the built-in expression, other
		// tags their stored pattern and adj rules, with literal line breaks rewritten as
		// "[\r\n]{1,2}".
		if ("61".equals(tagNam)) {
			return "(\\d{6})(\\d{4})?(RC|RD|D|C)([A-Za-z]{1})?(\\d{1,15},\\d*)([A-Za-z]{1})(\\w{3})((([\\w-\\?:\\(\\)\\.,'+\\{\\} ])|((?<!/)/(?!/))){1,16})(//([\\w/\\-\\?:\\(\\)\\.,'+\\{\\} ]{1,16}))?([\r\n]{1,2})?([\\w/\\-\\?:\\(\\)\\.,'+\\{\\} ]{1,34})?";
		}
		// An unknown tag gives null, and validateTag then returns false.
		String[] tagPtns = getTagPatternViaCb(tagNam);
		if (tagPtns == null) {
			return null;
		}
		Gson gson = new Gson();
		// adj is JSON of number or letter keys to regex text; a null adj makes Gson return null,
		// so no adjustments apply.
		Map<String, String> adjMap = gson.fromJson(tagPtns[1], Map.class);
		String reg = generTagReg(tagPtns[0], adjMap);
		// Each literal break in reg becomes "[\r\n]{1,2}", eleven chars, hence offset - group
		// length + 11.
		String rnreg = "\\r\\n|\\n\\r|\\r|\\n";
		StringBuilder rsb = new StringBuilder(reg);
		Matcher m = Pattern.compile(rnreg).matcher(reg);
		int offset = 0;
		while (m.find()) {
			int pos = 0;
			int ed = m.end();
			int bst = m.start();
			// A break right after ")?" is moved inside that optional group, so "(X)?\r\n" becomes
			// "(X[\r\n]{1,2})?" and is required only if the group is present.
			if (bst > 1 && reg.charAt(bst - 1) == '?' && reg.charAt(bst - 2) == ')') {// 紧接可选组的闭合括号，可匹配一个rn
				rsb.delete(m.start() + offset, m.end() + offset);
				rsb.insert(bst - 2 + offset, "[\\r\\n]{1,2}");
				offset = offset - m.group().length() + 11;
				continue;
			} else if (reg.charAt(ed) == '(') {
				int com1 = -1;
				for (int i = ed + 1; i < reg.length(); i++) {
					if (reg.charAt(i) == '(') {// 左括号多
						com1--;
					} else if (reg.charAt(i) == ')') {
						com1++;
					}
					if (com1 == 0) {
						pos = i;
						break;
					}
				}
				// When the group that follows is not optional, the break is simply replaced.
				if (reg.length() > pos + 1 && reg.charAt(pos + 1) == '?') {
					rsb.insert(m.end() + 1 + offset, "[\\r\\n]{1,2}");
					rsb.delete(m.start() + offset, m.end() + offset);
					offset = offset - m.group().length() + 11;
				} else {
					rsb.replace(m.start() + offset, m.end() + offset, "[\\r\\n]{1,2}");
					offset = offset - m.group().length() + 11;
				}
			} else {
				rsb.replace(m.start() + offset, m.end() + offset, "[\\r\\n]{1,2}");
				offset = offset - m.group().length() + 11;
			}
		}
		return rsb.toString();
	}

	/**
	 * 按标签格式验证一条标签内容
	 * 
	 * @param tagNam
	 * @param tagVal
	 * @return
	 */

	public static boolean validateTag(String tagNam, String tagVal) {
		// String.matches needs the whole value to fit; no regex for the tag or a null value gives
		// false.
		String reg = generValidateTagReg(tagNam);
		if (reg == null) {
			return false;
		} else {
			if (tagVal == null) {
				return false;
			}
			return tagVal.matches(reg);
		}
	}

	/**
	 * 按格式分解某一标签值
	 * 
	 * @param tagVal
	 *            标签值
	 * @param pattern
	 *            标签格式
	 * @param adjMap
	 *            调整用正则
	 * @return {num,val}
	 */

	public static Map<Integer, String> splitTag(String tagVal, String pattern, Map<String, String> adjMap) {
		// Cuts a value into the parts of its format and returns them keyed by group number in
		// order; for "6!n3!a15d" and "123456USD100," it gives {1:"123456", 2:"USD", 3:"#100.00#"}.
		// A null value or pattern gives an empty map.
		Map<Integer, String> dataSet = new LinkedHashMap<Integer, String>();
		if (tagVal != null && pattern != null) {
			String reg = MessageReader.generTagReg(pattern, adjMap);
			if (reg != null) {
				int regLen = reg.length();
				int pos = 0;// 标签值指针
				int regpos = 0;// 仅适用于在提取与之前有空格时使用
				int seq = 0;// 按左括号出现次序1，2，...
				// seq counts only top-level groups, because i jumps to each group's ')' after it
				// is handled.
				for (int i = 0; i < regLen; i++) {
					if (reg.charAt(i) == '(') {
						int rtCom = -1;
						seq++;
						for (int j = i + 1; j < regLen; j++) {
							if (reg.charAt(j) == '(') {
								rtCom--;
							} else if (reg.charAt(j) == ')') {
								rtCom++;
							}
							if (rtCom == 0) {
								String subreg = reg.substring(i + 1, j);
								// regsp is the literal text of the format between the previous
								// accepted group and this one, optional groups removed, such as
								// "//" or "/".
								String regsp = reg.substring(regpos, i).replaceAll("\\(.*\\)\\?", "");
								boolean isOpt = reg.length() > j + 1 && reg.charAt(j + 1) == '?';
								Matcher m = Pattern.compile(subreg).matcher(tagVal);
								// Searching starts at pos, the end of the last accepted part.
								if (m.find(pos)) {
									if (isOpt) {
										regpos = j + 2;
									} else {
										regpos = j + 1;
									}

									String sp = tagVal.substring(pos, m.start());// m 前一区域
									// A match is taken if it starts at pos, if the gap is one line
									// break and the format has a break before this group, or if
									// the gap equals the literal text regsp.
									if (m.start() == pos || (i >= 1 && (reg.substring(i - 1, i).matches("\\r|\\n")) && sp.matches("\\r\\n|\\n\\r|\\r|\\n")) || sp.equals(regsp)) {
										pos = m.end();
										String val = m.group();
										// A line-break gap is kept at the end of the part, while a
										// literal separator gap is dropped.
										if (sp.length() > 0 && !sp.equals(regsp)) {
											val += sp;
										}
										// Amounts get a dot and thousands commas inside '#':
										// "1234567," becomes "1234567,00", then "1234567.00", then
										// "#1,234,567.00#".
										if (val.matches("\\d+,\\d*")) {// 金额特殊处理
											if (val.endsWith(",")) {
												val += "00";
											}
											val = val.replace(",", ".");
											int staPos = val.indexOf(".");
											StringBuilder valBuf = new StringBuilder(val);
											int numCnt = 0;
											for (int p = staPos - 1; p >= 0; p--) {
												if (numCnt == 3) {
													valBuf.insert(p + 1, ',');
													numCnt = 0;
												}
												numCnt++;
											}
											val = "#" + valBuf.toString() + "#";
										}
										// 去掉开头的//
										if (subreg.startsWith("//")) {
											val = val.replaceAll("^//", "");
										}
										dataSet.put(seq, val);
									} else if (!isOpt) {// 正则不匹配且非可选项
										return dataSet;
									}
									i = j;
									break;
								} else if (!isOpt) {
									return dataSet;
								}
								i = j;
								break;
							}
						}
					}
				}
				return dataSet;
			}
		}
		return dataSet;
	}

	/**
	 * 分解某一标签值
	 * 
	 * @param tagNam
	 *            标签名
	 * @param tagVal
	 *            标签值
	 * @return
	 */

	public static Map<Integer, String> splitTag(String tagNam, String tagVal) {
		// Uses the tag's stored pattern and adj JSON; an unknown tag gives a null pattern and so
		// an empty map.
		String[] ptnsArr = getTagPattern(tagNam);
		String pattern = null;
		Map<String, String> adj = null;
		if (ptnsArr != null && ptnsArr.length >= 3) {
			pattern = ptnsArr[0];
			if (ptnsArr[1] != null) {
				adj = (Map<String, String>) new Gson().fromJson(ptnsArr[1], Map.class);
			}
		}
		return splitTag(tagVal, pattern, adj);
	}

	/**
	 * 0 for a tag with no stored pattern.
	 */
	public static int caculateTagWidthByTagNam(String tagNam) {
		String[] tagPtns = getTagPatternViaCb(tagNam);
		if (tagPtns == null) {
			return 0;
		} else {
			return caculateTagWidth(tagPtns[0]);
		}
	}

	/**
	 * Width of the widest line of a format: each element adds its per-line count and literal text
	 * between elements adds its length, so "4!c//16x" gives 4 + 2 + 16 = 22.
	 */
	public static int caculateTagWidth(String pattern) {
		if (pattern == null) {
			return 0;
		}
		String nail = "\\d+(\\*\\d+)?!?[nacxd]";
		int lstLen = 0, len = 0;
		int lstIdx = 0;
		// Brackets are dropped, so optional parts count as present.
		pattern = pattern.replaceAll("\\[|\\]", "");
		Matcher m = Pattern.compile(nail).matcher(pattern);
		while (m.find()) {
			int subLen = m.start() - lstIdx;
			if (subLen != 0) {
				String subVal = pattern.substring(lstIdx, m.start());
				// A gap that is only a line break closes the current line and starts counting
				// again from 0.
				if (subVal.matches("\\r\\n|\\n\\r|\\r|\\n")) {
					if (lstLen < len) {
						lstLen = len;
					}
					len = 0;
					lstIdx += subLen;
				} else {
					lstIdx += subLen;
					len += subLen;
				}
			}
			String subp = m.group();

			lstIdx += subp.length();
			// Takes the number right before the optional '!' and type letter, so "3*35x" adds 35,
			// not 3.
			Matcher subm = Pattern.compile("\\d+(?=[!]?[nacxd])").matcher(subp);
			if (subm.find()) {
				int sublen = Integer.parseInt(subm.group());
				len += sublen;
			}
		}
		// Text after the last element is not counted.
		return lstLen > len ? lstLen : len;
	}

	/**
	 * map {num,val} pattern: num^num:width:des;num:width:des2 var
	 * ptn="6^23:15:供方交易编号;" +
	 * "#6#     &~No of trans                 126     ;" +
	 * "18:5:     &  &                                  &192     ;" +
	 * "#6#     &~Flag T2 Cash transfers      128     ;D18;" +
	 * "#6#     &~Flag T2 Securities transfers        DB.132;" +
	 * "#6#     &~Flag Non RTGS                       128     ;" +
	 * "#6#     &~Flag High Priority                  130     ;Y";
	 */

	public static String[] combineTag(Map<Integer, String> map, String pattern) {
		// Lays out parsed parts as fixed-width columns: pattern segments "nums:width:desc" split
		// by ';' give a heading line and value rows, returned as {heading, rows joined by CRLF};
		// an empty map or a pattern of another shape gives null.
		if (map == null || map.size() == 0) {
			return null;
		}
		// Each segment lists group numbers joined by '^', then a width and a description.
		if (pattern == null || !pattern.matches("(\\d+(\\^\\d+)*:\\d+:.+(;|$))+")) {
			return null;
		}
		String[] pArr = pattern.split(";");
		StringBuilder desBuf = new StringBuilder();
		List<List<String>> valLst = new ArrayList<List<String>>();
		List<String> oneLst = new ArrayList<String>();
		for (int i = 0; i < pArr.length; i++) {
			String oneDes = pArr[i];
			// desArr[0] holds the numbers, desArr[1] the width and desArr[2] the description.
			String[] desArr = oneDes.split(":");
			// Each number is replaced by that group's value, or "" when missing; map {6:"AB",
			// 23:"X"} turns "6^23" into "AB^X", then "ABX" once '^' is removed.
			Matcher m = Pattern.compile("\\d+").matcher(desArr[0]);
			StringBuilder oneBuf = new StringBuilder(desArr[0]);
			int offset = 0;
			while (m.find()) {
				String pos = m.group();
				int posInt = Integer.parseInt(pos);
				String subVal = map.get(posInt);
				subVal = subVal == null ? "" : subVal;
				oneBuf.replace(m.start() + offset, m.end() + offset, subVal);
				offset += subVal.length() - pos.length();
			}
			// The description is padded to the width with "%-Ns"; longer text is not cut.
			desBuf.append(String.format("%-" + desArr[1] + "s", desArr[2]));
			String oneStr = oneBuf.toString().replaceAll("\\^", "");
			// '~' splits a value into lines: the first part goes into row 0 and part j into extra
			// row j, in the same column.
			if (oneStr.contains("~")) {
				String[] oneArr = oneStr.split("~");
				oneLst.add(String.format("%-" + desArr[1] + "s", oneArr[0]));
				for (int j = 1; j < oneArr.length; j++) {
					if (oneArr[j].startsWith("\r\n")) {
						oneArr[j] = oneArr[j].substring(2);
					}
					boolean isExist = valLst.size() > j - 1;
					List<String> newLine = null;
					if (isExist) {
						newLine = valLst.get(j - 1);
					} else {
						newLine = new ArrayList<String>();
						valLst.add(newLine);
					}
					// fillCnt is this segment's column index in row 0; shorter extra rows are
					// padded with blanks as wide as the row 0 cells so columns line up.
					int fillCnt = oneLst.size() - 1;

					// A row already reaching this column gets its cell replaced.
					if (newLine.size() < fillCnt + 1) {
						for (int p = newLine.size(); p < fillCnt; p = newLine.size()) {
							int pos = p;
							if (pos > -1) {
								newLine.add(String.format("%-" + oneLst.get(pos).length() + "s", ""));
							}
						}
						newLine.add(String.format("%-" + desArr[1] + "s", oneArr[j]));
					} else {
						newLine.set(fillCnt, String.format("%-" + desArr[1] + "s", oneArr[j]));
					}
				}
			} else {
				oneLst.add(String.format("%-" + desArr[1] + "s", oneStr));
			}
		}
		StringBuilder valBuf = new StringBuilder();
		// Row 0 goes first, followed by the extra rows in order.
		valLst.add(0, oneLst);
		for (List<String> lst : valLst) {
			for (String str : lst) {
				valBuf.append(str);
			}
			valBuf.append("\r\n");
		}
		return new String[] { desBuf.toString(), valBuf.toString() };
	}

	/**
	 * Builds R for a type, prints both paren counts and returns true when the counts of '(' and
	 * ')' are equal.
	 */
	private static boolean verfyMTPtn(String msgTyp) {
		List<Map<String, String>> lst = getTagsInfo(msgTyp);
		String reg = MessageReader.generReg(lst);
		int rcm = 0, lcm = 0;

		for (int i = 0; i < reg.length(); i++) {
			if (reg.charAt(i) == '(') {
				rcm++;
			} else if (reg.charAt(i) == ')') {
				lcm++;
			}

		}
		System.out.println("左括号数：" + lcm);
		System.out.println("右括号数：" + rcm);

		if (lcm == rcm) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Upper-cases using the default locale and passes null through.
	 */
	private static String toUpper(String str) {
		if (str != null) {
			return str.toUpperCase();
		} else {
			return str;
		}
	}

	// 地址按每行35个字符折行
	private static String changeAddr(Object adr) {
		// Breaks text into lines of 35 chars: CRLF goes after every 35 original chars, so an
		// 80-char address is broken after chars 35 and 70.
		if (adr == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder((String) adr);
		int pos = 35;
		while (pos < buf.length()) {
			buf.insert(pos, "\r\n");
			// The step is 37 because each inserted CRLF adds two chars.
			pos += 35 + 2;
		}
		// Spaces right before a break are removed; null gives "".
		return buf.toString().replaceAll("[ ]+(?=\\r\\n)", "");
	}

	/**
	 * 判断某个键是否在map中
	 * 
	 * @param msgMap
	 * @param key
	 * @return
	 */

	private static boolean isInJsonMap(Map msgMap, Object key) {
		// True when the key maps to a non-null value whose text is not empty.
		Object val = msgMap.get(key);
		if (val != null && val.toString().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a BIC into a 12-char address: 11 chars get 'X' after the first 8 ("ABCDEFGHJKL" gives
	 * "ABCDEFGHXJKL"), 8 chars get "XXXX"; other lengths or null give null.
	 */
	public static String getLogicalTerminalAddress(String bic) {
		if (bic == null) {
			return null;
		}
		if (bic.length() == 11) {
			StringBuilder buf = new StringBuilder();
			return buf.append(bic.substring(0, 8)).append("X").append(bic.substring(8, 11)).toString();
		} else if (bic.length() == 8) {
			return bic.substring(0, 8) + "XXXX";
		}
		return null;

	}

	/**
	 * "NONREF" for null or empty input, and also when the input occurs anywhere inside the fixed
	 * string (contains, not equality); otherwise the input is returned.
	 */
	public static String get21Ref(String orgseq) {

		if (orgseq == null || "".equals(orgseq)) {
			return "NONREF";
		} else {
			if ("ZJDB^DCDB^NBFK".contains(orgseq)) {
				return "NONREF";
			}
			return orgseq;
		}
	}
	public static void toNACKMessage(String folder) throws FileNotFoundException, IOException {
		File fod =new File(folder);
		for(File file : fod.listFiles()){
			if(file.isFile()){
				if(file.getName().endsWith("sf2")==false){
					continue;
				}
				int typ = new Random().nextInt(2);
				String typStr="";
				if(typ==0){
					typStr=typStr+"ACK";
				}else if(typ ==1 ){
					typStr=typStr+"NCK";
				}else{
					continue;
				}
				
				 typStr += file.getName();
			}
		}
		
	}

	/**
	 * Sorts the files directly in path: input MT 103 messages are copied to subfolder i103 and
	 * output messages to o, creating both folders if needed; other files stay where they are.
	 */
	public static void fenjian(String path) throws IOException {
		File f = new File(path);
		File f103 = new File(f, "i103");
		if (f103.exists() == false) {
			f103.mkdir();
		}
		File fo = new File(f, "o");
		if (fo.exists() == false) {
			fo.mkdir();
		}
		// Only regular files are handled, so the i103 and o folders are skipped.
		for (File file : f.listFiles()) {
			if (file.isFile()) {
				try {
					Map<String, String> map = getSwfMsgInfo(file.getAbsolutePath());
					// A file whose info lacks mty or direct throws here; the catch prints its name
					// and moves on.
					if (map.get("mty").equals("103") && map.get("direct").equals("I")) {
						String nam = file.getName();
						File nfile = new File(f103, nam);
						if (nfile.exists() == false) {
							nfile.createNewFile();
						}
						IOUtils.copy(new FileInputStream(file), new FileOutputStream(nfile));
					} else if (map.get("direct").equals("O")) {
						String nam = file.getName();
						File nfile = new File(fo, nam);
						if (nfile.exists() == false) {
							nfile.createNewFile();
						}
						IOUtils.copy(new FileInputStream(file), new FileOutputStream(nfile));
					}

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(file.getName());
				}
			}
		}

	}

	/**
	 * 
	 * @param zipPth
	 *            压缩文件
	 * @param bufFolder
	 *            缓冲目录
	 * @return
	 * @throws IOException
	 */
	public static List<String> unCompressZipFile(String zipPth, String bufFolder) throws IOException {

		// Extracts every file entry under bufFolder, creating parent folders, overwriting existing
		// files, and returns the file entry names in zip order.
		ZipFile zf = new ZipFile(zipPth);
		List<String> zipSubFileList = new ArrayList<String>();

		Enumeration<ZipEntry> em = (Enumeration<ZipEntry>) zf.entries();
		while (em.hasMoreElements()) {
			ZipEntry ze = em.nextElement();
			File nFile;
			try {
				// An entry whose resolved path leaves bufFolder closes the zip and rethrows, so
				// nothing outside the folder is written.
				nFile = resolveZipEntry(bufFolder, ze.getName());
			} catch (IOException e) {
				zf.close();
				throw e;
			}
			if (ze.isDirectory()) {
				File nfd = new File(ze.getName());
				nfd.mkdirs();
				continue;
			}
			// Only file entries are listed; directory entries are not.
			zipSubFileList.add(ze.getName());
			// 判断路径是否存在
			if (!nFile.getParentFile().exists()) {
				nFile.getParentFile().mkdirs();
				nFile.createNewFile();
			} else {
				if (!nFile.exists()) {
					nFile.createNewFile();
				}
			}
			// Each entry's bytes replace any earlier content of the target file.
			FileOutputStream fos = new FileOutputStream(nFile);
			IOUtils.copy(zf.getInputStream(ze), fos);
			fos.flush();
			fos.close();
		}
		zf.close();
		return zipSubFileList;
	}

	/**
	 * Resolves an entry name under bufFolder and throws IOException when its canonical path falls
	 * outside; with bufFolder "/data/buf", "../buf2/a" resolves to "/data/buf2/a" and is rejected.
	 */
	private static File resolveZipEntry(String bufFolder, String name) throws IOException {
		String basePath = new File(bufFolder, ".").getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/buf2" from passing the prefix test
		// for "/data/buf".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File target = new File(bufFolder, name);
		String targetPath = target.getCanonicalPath();
		// The folder itself is allowed, such as an entry named ".".
		if (!targetPath.startsWith(prefix) && !targetPath.equals(basePath)) {
			throw new IOException("Zip entry outside target folder: " + name);
		}
		return target;
	}

	/**
	 * 取格式化信息右部标签值
	 * 
	 * @param str
	 * @return
	 */
	public static String getRightPart(String str) {
		// Removes every trailing CRLF pair; a lone trailing CR or LF stays.
		if (str.endsWith("\r\n")) {
			str = str.substring(0, str.length() - 2);
			return getRightPart(str);
		} else {
			return str;
		}
	}

	/**
	 * 去掉报文中的斜杠序号之类
	 * 
	 * @param fmt
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String fmtToswift(String fmt) throws FileNotFoundException, IOException {
		// Removes slash markers right after a CRLF or colon: "/A12/" or "/1/" to "/1234/", so
		// ":20:/1/ABC" becomes ":20:ABC".
		String swiftmsg = fmt;
		swiftmsg = swiftmsg.replaceAll("(?<=(\r\n)|:)\\/(([A-Z]\\d{2})|(\\d{1,4}))\\/", "");

		return swiftmsg;
	}

	/**
	 * 对单行标签进行切分
	 * 
	 * @param message
	 * @return
	 */
	public static Map<String, String> splitTagValue(String message) {
		// Splits text into sections headed by "/A12/" style markers at line starts, keyed by the
		// marker with slashes; "/A01/x\r\n/B02/y" gives {"/A01/":"x", "/B02/":"y"}.
		String sign = "\r\n";
		// The leading CRLF lets the lookbehind find a marker at the very start of the text.
		if (!message.startsWith(sign))
			message = sign + message;
		Map<String, String> map = new LinkedHashMap<String, String>();
		String lastKey = null;
		int lastHead = -1;
		// Only a capital letter and two digits between slashes, right after a CRLF, count as a
		// marker.
		String reg = "(?<=(\r\n))\\/([A-Z]\\d{2})\\/";// 设置正则表达式
		Matcher m = Pattern.compile(reg).matcher(message);
		while (m.find()) {
			if (lastKey != null) {
				// The section that started at the marker found by the inner find ends two chars
				// before the current marker, dropping the CRLF.
				map.put(lastKey, message.substring(lastHead, m.start() - 2));
			}
			int head = -1;
			int end = -1;
			String key = m.group();
			head = m.end();
			// The inner find uses up the next marker, so markers are handled in pairs; that
			// marker's section is recorded on the next pass or after the loop.
			boolean hasNext = m.find();
			if (hasNext) {
				end = m.start() - 2;
				if (end > head)
					map.put(key, message.substring(head, end));
				lastKey = m.group();
				lastHead = m.end();
			} else {
				lastKey = key;
				lastHead = head;
			}
		}
		// The last section runs to the end of the text; a repeated marker overwrites the earlier
		// section.
		if (lastKey != null) {
			map.put(lastKey, message.substring(lastHead, message.length()));
		}
		System.out.println("map=" + map);

		return map;
	}

	/*
	 * '@param val 需要解析的字符串 '@param fmttype 详情或外币 '@param inipth 获取详情配置文件的路径
	 */
	public static List<List<Map<String, String>>> splitDtl(String val, String fmttype, String inipth) throws IOException {
		// Turns detail text into lists of field maps: each "/1/" entry becomes one list, and each
		// of its lines a map of configured names to '/'-separated values.
		List<List<Map<String, String>>> list = new ArrayList<List<Map<String, String>>>();
		// The ini lines are read once and kept in the static field, so the first path passed is
		// the one used.
		if (content == null) {
			FileInputStream fis = new FileInputStream(new File(inipth));
			content = IOUtils.readLines(fis);
			fis.close();
		}
		// The ini content is parsed again on every call and the section named by fmttype supplies
		// the key lists.
		Map<String, Map<String, Object>> iniMap = IniUtil.initINIFileX(content);
		Map<String, Object> dtlKeyMap = iniMap.get(fmttype);
		List<String> liststr = MessageReader.splitDtlValue(val);
		for (String str : liststr) {
			List<Map<String, String>> sublist = new ArrayList<Map<String, String>>();
			String[] substrs = str.split("\r\n");
			for (String substr : substrs) {
				if (StringUtil.isEmpty(substr))
					continue;
				String key = null;
				// Lines starting "/1/" take the names under key "1" and "/2/" under key "2".
				if (substr.startsWith("/1/")) {
					key = dtlKeyMap.get("1").toString();
				} else if (substr.startsWith("/2/")) {
					key = dtlKeyMap.get("2").toString();
				} // 详情或外币的标识，可另行增加

				String[] keys = key.split("\\/");
				substr = substr.replace("\r\n", "").replace("\n", "").replace("\r", "");
				// Dropping only the first '/' makes the line's marker digit the first value:
				// "/1/A/100" with names "typ/nam/amt" gives typ "1", nam "A", amt "100".
				String[] values = substr.substring(1).split("\\/");
				Map<String, String> cMap = new LinkedHashMap<String, String>();
				// Names without a value get null; extra values are ignored.
				for (int keyIdx = 0; keyIdx < keys.length; keyIdx++) {
					if (keyIdx < values.length)
						cMap.put(keys[keyIdx], values[keyIdx]);
					else
						cMap.put(keys[keyIdx], null);
				}
				sublist.add(cMap);
			}
			list.add(sublist);
		}

		return list;
	}

	/*
	 * 按行切分描述 '@param message 需要切分的字符串
	 */
	public static List<String> splitDtlValue(String message) {
		// Splits text into entries that start at each "/1/" following a CRLF, each keeping its
		// "/1/" prefix.
		String sign = "\r\n";
		if (!message.startsWith(sign))
			message = sign + message;
		List<String> list = new ArrayList<String>();
		String lastKey = null;
		int lastHead = -1;
		// Only the marker "/1/" right after a CRLF starts a new entry.
		String reg = "(?<=(\r\n))\\/([1])\\/";// 设置正则表达式
		Matcher m = Pattern.compile(reg).matcher(message);
		while (m.find()) {
			if (lastKey != null) {
				// Ending one char before the next marker drops the LF but keeps the CR; splitDtl
				// later strips any line-break chars from each line.
				list.add(lastKey + message.substring(lastHead, m.start() - 1));
			}
			int head = -1;
			int end = -1;
			String key = m.group();
			head = m.end();
			boolean hasNext = m.find();
			if (hasNext) {
				end = m.start() - 1;
				if (end > head)
					list.add(key + message.substring(head, end));
				lastKey = m.group();
				lastHead = m.end();
			} else {
				lastKey = key;
				lastHead = head;
			}
		}
		if (lastKey != null) {
			list.add(lastKey + message.substring(lastHead, message.length()));
		}

		return list;
	}

	/**
	 * Manual run: reads a fixed local file, strips slash markers of at most two digits, prints a
	 * GB18030 byte count and round trip of a test string, then prints the tag list and the block
	 * map.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		
		String swiftmsg = IOUtils
				.toString(new FileInputStream(new File("g:/login.txt")));
		swiftmsg = swiftmsg.replaceAll(
				"(?<=(\r\n)|:)\\/(([A-Z]\\d{2})|(\\d{1,2}))\\/", "");
		
		String s = "测试";
		System.out.println(s.getBytes("GB18030").length);
		
		System.out.println(new String(s.getBytes("GB18030"),"GB18030"));
		
		Map<String, String> message = MessageReader
				.getSwfMsgInfoViaMsg(swiftmsg);
		for (String key : message.keySet()) {
		}
		List<String[]> ll = MessageReader.simpleSplit("g:/login.txt");

		for (String[] strs : ll) {

			System.out.println(strs[0] + "----------->" + strs[1] + ".....");
		}
		Map<Integer, String> map = MessageReader.anlyMsgHead(swiftmsg);
		System.out.println(map);
		
	}

}
