/*
 * Collects static helper functions for byte, string, number, date, file, compression, cipher, XML,
 * JSON and socket-proxy work; most are one-line delegations to the project's util classes and the
 * rest are implemented here. The local code includes a key=value text format converted to and from
 * maps through regex rewriting and Gson, and minute-bucket and hour-slot time slicing used by
 * calculateRange. It also holds named bounded blocking queues and dom4j parsing and printing.
 * Shared static state is the emptyAsNull and emptyAsBlank flags read by trim, the queue registry,
 * the two escape tables and the memcnt counter. A named queue must be created with
 * createBlockingQueue before put2BlockingQueue or takeFromBlockingQueue can use it; otherwise
 * those return false or null.
 */
package com.quavovik.eibs.el;

import com.quavovik.eibs.coder.impl.Base64Coder;
import com.quavovik.eibs.coder.impl.MDCoder;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.model.converter.BeBean2Xml;
import com.quavovik.eibs.core.model.impl.InterfaceDef;
import com.quavovik.eibs.factory.parser.ParserFactory;
import com.quavovik.eibs.factory.parser.impl.XmlParser;
import com.quavovik.eibs.server.terminal.api.TerminalAPI;
import com.quavovik.eibs.swift.MessageReader;
import com.quavovik.eibs.util.ArrayUtil;
import com.quavovik.eibs.util.ByteUtil;
import com.quavovik.eibs.util.CipherUtil;
import com.quavovik.eibs.util.CompressUtil;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.EncryptUtils;
import com.quavovik.eibs.util.ExcelUtil;
import com.quavovik.eibs.util.FileUtil;
import com.quavovik.eibs.util.HtmlUtil;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.NumberUtil;
import com.quavovik.eibs.util.PdfUtil;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.SocketManagerFactoryUtil;
import com.quavovik.eibs.util.StringUtil;
import com.quavovik.eibs.util.TemplateUtil;
import com.quavovik.eibs.util.XmlUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.keyczar.exceptions.KeyczarException;
import org.xml.sax.SAXException;

/**
 * el操作<br>
 * 主要功能： 1.常用功能<br>
 * 2.封装上层框架<br>
 * 3.提供el表达式
 * 
 */
public class CommonFunctionUtils {
	/**
	 * Millisecond-precision pattern whose formatted text is 23 characters long; findlog's own
	 * pattern has the same form, which is why it reads the first 23 characters of a line.
	 */
	public static String defaultFormate = "yyyy-MM-dd HH:mm:ss,SSS";
	/**
	 * Pads to at least eight integer digits with no fraction part: 42 gives "00000042", 123456789
	 * prints all nine digits, and 3.7 rounds to "00000004".
	 */
	final static DecimalFormat format8 = new DecimalFormat("00000000");
	/**
	 * At least two integer digits and exactly four fraction digits: 3.5 formats as "03.5000" and
	 * 123.456789 as "123.4568".
	 */
	final static DecimalFormat format6 = new DecimalFormat("00.0000");
	/**
	 * Read by trim only when emptyAsNull is false; then a string that trims to empty becomes a
	 * single space.
	 */
	static boolean emptyAsBlank = false;
	/**
	 * Default true, so trim and trim4 turn a blank string such as "   " into null and emptyAsBlank
	 * is not consulted.
	 */
	static boolean emptyAsNull = true;

	/**
	 * <b>方法名称：是否是数组</b><br>
	 */
	public static boolean isArray(Object object) {
		return ArrayUtil.isArray(object);
	}

	/**
	 * <b>方法名称：是否是基本类型数组</b><br>
	 */
	public static boolean isPrimitiveArray(Object object) {
		return ArrayUtil.isPrimitiveArray(object);
	}

	/**
	 * java合并两个byte数组
	 */
	public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
		// Result length is the sum of both lengths, first array's bytes first: {1,2} and {3} give
		// {1,2,3}; a null argument throws NullPointerException when its length is read.
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}

	/**
	 * 字节数组转整型
	 */
	@Deprecated
	public static int bytes2int(byte[] b, int off, int len) {
		return ByteUtil.bytes2int(b, off, len);
	}

	public static int bytesToInt(byte[] bytes) {
		return ByteUtil.bytesToInt(bytes);
	}

	public static int bytesToIntC(byte[] bytes) {
		return ByteUtil.bytesToIntC(bytes);
	}

	/**
	 * 字符转整型
	 */
	public static int byteToShort(byte[] b) {
		return ByteUtil.byteToShort(b);
	}

	/**
	 * <b>方法名称：字符转整型c</b><br>
	 */
	public static int byteToShortC(byte[] b) {
		return ByteUtil.byteToShortC(b);
	}

	public static byte[] int2bytes(int i, int len) {
		return ByteUtil.int2bytes(i, len);
	}

	public static byte[] intToBytes(int i) {
		return ByteUtil.intToBytes(i);
	}

	public static byte[] intToBytesC(int i) {
		return ByteUtil.intToBytesC(i);
	}

	public static String parseByte2HexStr(byte[] buf) {
		return ByteUtil.parseByte2HexStr(buf);
	}

	/**
	 * 计算md5
	 * 
	 * @param filepath
	 * @return 出错时返回null
	 */
	public static String caculateMd5(String filepath) {
		// Reads the whole file into memory before hashing, so memory use grows with file size.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filepath);
			return MDCoder.encodeMD5Hex(IOUtils.toByteArray(fis));
		} catch (IOException e) {
			// Any IOException, including a missing file, yields null instead of propagating, so
			// callers must check for null.
			return null;
		} finally {
			// closeQuietly accepts the null stream left when opening failed and swallows close
			// errors.
			org.apache.commons.io.IOUtils.closeQuietly(fis);
		}
	}

	public static byte[] parseHexStr2Byte(String hexStr) {
		return ByteUtil.parseHexStr2Byte(hexStr);
	}

	/**
	 * 整型转字节
	 */
	public static byte[] shortToByte(int number) {
		return ByteUtil.shortToByte(number);
	}

	/**
	 * 整型转字节c
	 */
	public static byte[] shortToByteC(int number) {
		return ByteUtil.shortToByteC(number);
	}

	public static byte[] decryptBASE64(String key) throws Exception {
		return CipherUtil.decryptBASE64(key);
	}

	public static String decryptStr(String strMi, Key key) {
		return CipherUtil.decryptStr(strMi, key);
	}

	public static String encryptBASE64(byte[] key) throws Exception {
		return CipherUtil.encryptBASE64(key);
	}

	/**
	 * <b>方法名称：base64</b><br>
	 */
	public static String encryptcommonBASE64(byte[] key) throws Exception {
		return CipherUtil.encryptcommonBASE64(key);
	}

	public static byte[] decodeBase64(String data) throws UnsupportedEncodingException {
		return Base64Coder.decodeBase64(data);
	}

	/**
	 * HMAC加密
	 */
	public static byte[] encryptHMAC(byte[] data, String data1) throws Exception {
		return CipherUtil.encryptHMAC(data, data1);
	}

	public static byte[] encryptMD5(byte[] data) throws Exception {
		return CipherUtil.encryptMD5(data);
	}

	public static String encryptMD5(String inStr) throws Exception {
		return CipherUtil.encryptMD5(inStr);
	}

	public static byte[] encryptSHA(byte[] data) throws Exception {
		return CipherUtil.encryptSHA(data);
	}

	public static byte[] encryptSHA1(String data) throws Exception {
		return CipherUtil.encryptSHA1(data);
	}

	public static String encryptStr(String strMing, Key key) {
		return CipherUtil.encryptStr(strMing, key);
	}

	/**
	 * 初始化HMAC密钥
	 */
	public static String initMacKey() throws Exception {
		return CipherUtil.initMacKey();
	}

	public static Key setKey(String strKey) {
		return CipherUtil.setKey(strKey);
	}

	/**
	 * <b>方法名称：文件压缩</b><br>
	 */
	public static void zipFile(String sourceDirectory, String zipFile, boolean flg) throws IOException {
		CompressUtil.zipFile(sourceDirectory, zipFile, flg);
	}

	public static void zipFile(String[] srcPathNoList, String dest) throws IOException {
		// This overload always passes true for the third argument of CompressUtil.zipFile.
		CompressUtil.zipFile(srcPathNoList, dest, true);
	}

	/**
	 * 文件压缩包
	 * 
	 * @param sourceDirectory
	 * @param zipFile
	 * @param flg
	 *            true 仅压缩文件夹下文件 false 包含文件夹本级
	 * @param iscontaincurrent
	 *            压缩的时候，是否包括本级文件夹 true 文件夹内的文件按照子文件夹的形式存入 false 压缩内为最后的文件名
	 * @throws IOException
	 */
	public static void zipFile(String sourceDirectory, String zipFile, boolean flg, boolean iscontaincurrent)
			throws IOException {
		CompressUtil.zipFile(sourceDirectory, zipFile, flg, iscontaincurrent);
	}

	/**
	 * <b>方法名称：tar文件压缩</b><br>
	 */
	public static void tarFile(String sourceDirectory, String tarFileName, boolean flg) throws IOException {
		CompressUtil.tarFile(sourceDirectory, tarFileName, flg);
	}

	/**
	 * tar文件压缩
	 * 
	 * @param sourceDirectory
	 * @param tarFileName
	 * @param flg
	 *            true 仅压缩文件夹下文件 false 包含文件夹本级
	 * @param iscontaincurrent
	 *            压缩的时候，是否包括本级文件夹 true 文件夹内的文件按照子文件夹的形式存入 false 压缩内为最后的文件名
	 * @throws IOException
	 */
	public static void tarFile(String sourceDirectory, String tarFileName, boolean flg, boolean iscontaincurrent)
			throws IOException {
		CompressUtil.tarFile(sourceDirectory, tarFileName, flg, iscontaincurrent);
	}

	/**
	 * <b>方法名称：zip解压</b><br>
	 */
	public static void unzipFile(String zipFileName, String targetDirectory) throws IOException {
		CompressUtil.unzipFile(zipFileName, targetDirectory);
	}

	/**
	 * tar解压
	 */
	public static void untarFile(String tarFileName, String targetDirectory) throws IOException {
		CompressUtil.untarFile(tarFileName, targetDirectory);
	}

	/**
	 * tar解压
	 * 
	 * @param tarFileName
	 * @param targetDirectory
	 * @param case_convert
	 *            文件名转换格式
	 * @throws IOException
	 */
	public static void untarFile(String tarFileName, String targetDirectory, String case_convert) throws IOException {
		CompressUtil.untarFile(tarFileName, targetDirectory, case_convert);
	}

	/**
	 * 日期转换
	 */
	public static Date parseDate(Date date, String parsePattern) throws ParseException {
		return DateUtil.parseDate(date, parsePattern);
	}

	/**
	 * <b>方法名称：比较两个日期 </b><br>
	 */
	public static int compareDate(Date firstDate, Date secondDate) {
		return DateUtil.compareDate(firstDate, secondDate);
	}

	/**
	 * 在传入的 Date 上增加日历字段。
	 * 
	 * @param date
	 *            一个时间
	 * @param field
	 *            日历字段
	 * @param amount
	 *            要增加的数量，可以为负数
	 * @return 经过运算的结果时间
	 */
	public static final Date dateAdd(Date date, int field, int amount) {
		return DateUtil.dateAdd(date, field, amount);
	}

	/**
	 * 获得指定日期是星期几
	 * 
	 * @return 1(星期天),2(星期一),3(星期二),4(星期三),5(星期四),6(星期五),7(星期六)
	 */
	public static int getDayOfWeek(String yyyy, String MM, String dd) {
		return DateUtil.getDayOfWeek(yyyy, MM, dd);
	}

	/**
	 * <b>方法名称：当前时间</b><br>
	 */
	public static String formatNow() {
		return DateUtil.formatNow();
	}

	/**
	 * <b>方法名称：当前时间</b><br>
	 */
	public static String formatNow(String pattern) {
		return DateUtil.formatNow(pattern);
	}

	/**
	 * 输出时间
	 */
	public static String format(Date date) {
		return DateUtil.format(date);
	}

	/**
	 * <b>方法名称：获得时间</b><br>
	 */
	public static String format(Date date, String pattern) {
		return DateUtil.format(date, pattern);
	}

	/**
	 * <b>方法名称：日历转字符串</b><br>
	 */
	public static String format(XMLGregorianCalendar xgc, String pattern) {
		return DateUtil.format(xgc, pattern);
	}

	/**
	 * <b>方法名称：字符转日历格式</b><br>
	 */
	public static XMLGregorianCalendar parseXMLGregorianCalendar(final String time, final String pattern)
			throws ParseException, DatatypeConfigurationException {
		return DateUtil.parseXMLGregorianCalendar(time, pattern);
	}

	/**
	 * <b>方法名称：日期转日历对象</b><br>
	 */
	public static XMLGregorianCalendar parseXMLGregorianCalendar(final Date date)
			throws ParseException, DatatypeConfigurationException {
		return DateUtil.parseXMLGregorianCalendar(date);
	}

	/**
	 * <b>方法名称：字符转日历格式</b><br>
	 */
	public static XMLGregorianCalendar parseXMLGregorianCalendar(final String time) {
		return DateUtil.parseXMLGregorianCalendar(time);
	}

	/**
	 * <b>功能描述：日历对象转日期</b><br>
	 */
	public static Date parseDate(XMLGregorianCalendar xgc) {
		return DateUtil.parseDate(xgc);
	}

	public static Date formatAndParseDate(Date date, String pattern) throws ParseException {
		return DateUtil.formatAndParseDate(date, pattern);
	}

	public static String parseAndFormatDate(String date, String parsePattern, String formatPattern)
			throws ParseException {
		return DateUtil.parseAndFormatDate(date, parsePattern, formatPattern);
	}

	public static final Timestamp time2(String datatime, String fmt) throws ParseException {
		return DateUtil.time2(datatime, fmt);
	}

	@Deprecated
	public static final String decodeAES(byte[] keyValue, String cipherText, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		return EncryptUtils.decodeAES(keyValue, cipherText, iv);
	}

	/**
	 * <b>方法名称：AES解密</b><br>
	 */
	@Deprecated
	public static final String decodeAES(String encoded) throws KeyczarException {
		return EncryptUtils.decodeAES(encoded);
	}

	@Deprecated
	public static final String decodeDES(byte[] ciphertext, String encoded, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		return EncryptUtils.decodeDES(ciphertext, encoded, iv);
	}

	@Deprecated
	public static final String encodeAES(String plaintext) throws KeyczarException {
		return EncryptUtils.encodeAES(plaintext);
	}

	@Deprecated
	public static final String encodeDES(byte[] keyValue, String cipherText, String iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		return EncryptUtils.encodeDES(keyValue, cipherText, iv);
	}

	/**
	 * <b>方法名称：复制文件</b><br>
	 */
	public static boolean copyFile(String resFilePath, String distFolder) {
		return FileUtil.copyFile(resFilePath, distFolder);
	}

	/**
	 * <b>方法名称：删除文件</b><br>
	 */
	public static boolean deleteFile(String filePath) {
		return FileUtil.deleteFile(filePath);
	}

	/**
	 * 根据文件夹中的最后修改时间排序
	 * 
	 * @param filePath
	 * @return 排序后的文件
	 */
	public static File[] fileLastModifiedSort(String filePath) {
		return FileUtil.fileLastModifiedSort(filePath);
	}

	/**
	 * <b>方法名称：指定目录正则匹配</b><br>
	 */
	public static List<String> getFileNamesByRegex(String path, String regex) {
		return FileUtil.getFileNamesByRegex(path, regex);
	}

	/**
	 * html 转xml
	 */
	public static String html2Xml(String content) {
		return HtmlUtil.html2Xml(content);
	}

	public static final String str8(Number value) {
		// Example: str8(123) returns "00000123".
		return format8.format(value);
	}

	public static final String str(Number value, String format) {
		// Builds a new DecimalFormat per call with the caller's pattern and its default half-even
		// rounding: str(3.14159, "0.00") gives "3.14" and str(5, "000") gives "005".
		return new DecimalFormat(format).format(value);
	}

	/**
	 * <b>方法名称：拼接字符串</b><br>
	 */
	public static final String cat(String s1, String s2) {
		// Both parts are trimmed before joining: cat(" a ", " b ") gives "ab"; a null side is
		// dropped, and when both are null s2.trim() throws NullPointerException.
		if (s1 == null) {
			return s2.trim();
		}
		if (s2 == null) {
			return s1.trim();
		}
		return s1.trim() + s2.trim();
	}

	/**
	 * <b>方法名称：拼接字符串</b><br>
	 * <b>功能描述：以回车符连接</b><br>
	 */
	public static final String cat1(String s1, String s2) {
		// Joins the trimmed parts with a lone carriage return and keeps it even when one side is
		// null: cat1("a", null) gives "a\r" and cat1(null, "b") gives "\rb".
		if (s1 == null) {
			return "\r" + s2.trim();
		}
		if (s2 == null) {
			return s1.trim() + "\r";
		}
		return s1.trim() + "\r" + s2.trim();
	}

	/**
	 * <b>方法名称：删除空格 空串返回null</b><br>
	 */
	public static final String trim(String str) throws UnsupportedEncodingException {
		if (str != null) {
			str = str.trim();
		}
		// Reached only for input that is blank after trimming; a null input skips both branches
		// and comes back as null.
		if ("".equals(str)) {
			// With the defaults the result is null; with emptyAsNull false and emptyAsBlank true
			// it is " ", otherwise "".
			return (emptyAsNull ? null : emptyAsBlank ? " " : str);
		}
		return str;
	}

	/**
	 * <b>方法名称：转码 去空格</b><br>
	 * 
	 * @param str
	 * @param encode1
	 *            源字符串编码
	 * @param encode2
	 *            目标字符串编码
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static final String trim4(String str, String encode1, String encode2) throws UnsupportedEncodingException {
		if (str != null) {
			if (encode1 != null && (!"".equals(encode1))) {
				// Re-decodes the text: its bytes in encode1 are read back as encode2, which
				// changes the characters wherever the two charsets map bytes differently.
				str = new String(str.getBytes(encode1), encode2);
			} else {
				// With no source charset the text round-trips through encode2 alone, so characters
				// encode2 cannot represent come back as its replacement character.
				str = new String(str.getBytes(encode2), encode2);
			}

		}

		// The result then follows trim's blank-to-null rule.
		return trim(str);
	}

	/**
	 * <b>方法名称：获取长度 UTF-8</b><br>
	 */
	public static final int length(String str) throws UnsupportedEncodingException {
		if (str == null) {
			return 0;
		}
		// Counts UTF-8 bytes after trimming, not characters: "中a" gives 4 (three bytes plus one)
		// and " ab " gives 2.
		return str.trim().getBytes("UTF-8").length;
	}

	public static final int length(String str, String encode) throws UnsupportedEncodingException {
		if (str == null) {
			return 0;
		}
		// Same count in the given charset; "中a" in GBK gives 3.
		return str.trim().getBytes(encode).length;
	}

	/**
	 * <b>方法名称：size utf-8</b><br>
	 */
	public static final int size1(Object obj) throws UnsupportedEncodingException {
		if (obj == null) {
			return 0;
		}
		// The type decides the unit: byte arrays by byte count, maps and lists by entry count.
		if (obj instanceof byte[]) {
			return ((byte[]) obj).length;
		}
		if (obj instanceof Map) {
			return ((Map) obj).size();
		}
		if (obj instanceof List) {
			return ((List) obj).size();
		}

		if (obj instanceof String) {
			// Strings count UTF-8 bytes without trimming, unlike length; any other type such as a
			// Set or an Object[] gives 0.
			return String.valueOf(obj).getBytes("utf-8").length;
		}
		return 0;
	}

	/**
	 * <b>功能描述：按照指定编码集获取长度</b><br>
	 */
	public static final int size2(Object obj, String encoding) throws UnsupportedEncodingException {
		if (obj == null) {
			return 0;
		}
		if (obj instanceof byte[]) {
			return ((byte[]) obj).length;
		}
		if (obj instanceof Map) {
			return ((Map) obj).size();
		}
		if (obj instanceof List) {
			return ((List) obj).size();
		}

		if (obj instanceof String) {
			// Same dispatch as size1, but strings are measured in the given charset.
			return String.valueOf(obj).getBytes(encoding).length;
		}
		return 0;
	}

	/**
	 * <b>方法名称：截取指定字符串长度</b><br>
	 */
	public static final String substr(String str, int begin, int end) {
		if (str == null) {
			return null;
		}
		int i = str.length();
		// A begin past the end returns null; a begin equal to the length returns "".
		if (begin > i) {
			return null;
		} else if (end > i || begin >= end) {
			return str.substring(begin);
		}
		return str.substring(begin, end);
	}

	/**
	 * <b>功能描述：从指定位置截取到末尾</b><br>
	 */
	public static final String substr1(String str, int len) {
		// Passing -1 as end makes begin >= end true for every non-negative begin, so substr
		// returns the tail: substr1("abcdef", 2) gives "cdef".
		return substr(str, len, -1);
	}

	/**
	 * <b>方法名称：字符转数字</b><br>
	 */
	public static final Number number1(String str) throws ParseException {
		// The grouping pattern accepts commas: "1,234.5" parses to the Double 1234.5, while
		// "1,234" comes back as the Long 1234.
		return number2(str, "#,##0.##");
	}

	/**
	 * 字符转数字
	 * 
	 * @param str
	 * @param pattern
	 *            "#,##0.##" 0.000
	 * @return
	 * @throws ParseException
	 */
	public static final Number number2(String str, String pattern) throws ParseException {
		// Null or empty input returns null without parsing.
		if (StringUtil.isEmpty(str)) {
			return null;
		}

		DecimalFormat format = new DecimalFormat(pattern);

		// DecimalFormat.parse reads the longest valid prefix, so "12abc" yields 12; only text with
		// no leading number throws ParseException.
		return format.parse(str);
	}

	/**
	 * <b>方法名称：String To Date</b><br>
	 */
	public static Date parseDate(String date, String parsePattern) throws ParseException {
		// Uses commons-lang DateUtils with the single pattern, unlike the other parseDate
		// overloads, which go through DateUtil; text that does not fit throws ParseException.
		return DateUtils.parseDate(date, new String[] { parsePattern });
	}

	/**
	 * <b>功能描述：两数相除</b><br>
	 */
	public static double accurateDivide(double v1, double v2, int scale) {
		return NumberUtil.accurateDivide(v1, v2, scale);
	}

	/**
	 * <b>功能描述：两数相除</b><br>
	 */
	public static String accurateDivide(String num1, String num2, int scale) {
		return NumberUtil.accurateDivide(num1, num2, scale);
	}

	/**
	 * <b>方法名称：数字格式化</b><br>
	 */
	public static String decimalFormat(String num) {
		return NumberUtil.decimalFormat(num);
	}

	/**
	 * <b>方法名称：decimalFormat</b><br>
	 */
	public static String decimalFormat(Object num, int int1) {
		return NumberUtil.decimalFormat(num, int1);
	}

	/**
	 * <b>方法名称：格式化金额</b><br>
	 */
	public static String formatAmt(String amt, int cid) {
		return NumberUtil.formatAmt(amt, cid);
	}

	/**
	 * <b>方法名称：最大值</b><br>
	 */
	public static int getMax(int[] values) {
		return NumberUtil.getMax(values);
	}

	/**
	 * <b>方法名称：四舍五入</b><br>
	 * 
	 * @param v
	 *            需要四舍五入的数字
	 * @param scale
	 *            小数点后保留几位
	 * @return 四舍五入后的结果
	 */
	public static double round(double v, int scale) {
		return NumberUtil.round(v, scale);
	}

	/**
	 * <b>方法名称：获取属性值</b><br>
	 */
	public static String getPropertyValue(String name, String propertyname) {
		return PropertyUtil.getPropertyValue(name, propertyname);
	}

	/**
	 * <b>方法名称：Properties解析</b><br>
	 */
	public static Properties getProperties(String filename, String encode) throws IOException {
		return PropertyUtil.getProperties(filename, encode);
	}

	/**
	 * <b>方法名称：解析模板</b><br>
	 * <b>功能描述：将${name}替换为参数值</b><br>
	 */
	public static String processTemplate(String template, Map<String, Object> tempalteParam) {

		// If either argument is null the result is null, not the unchanged template.
		if (template == null || tempalteParam == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();

		// A placeholder is ${ followed by word characters and }, so "${user_id}" is replaced while
		// "${a.b}" and "${}" stay as written.
		Matcher m = Pattern.compile("\\$\\{\\w+\\}").matcher((template));

		while (m.find()) {
			String param = m.group();
			// Strips the leading "${" and the trailing "}" to get the key: "${name}" looks up
			// "name".
			Object value = tempalteParam.get(param.substring(2, param.length() - 1));
			// A missing or null value becomes "", and quoteReplacement keeps $ and \ in values
			// literal: with name=Bob, "Hi ${name}!" becomes "Hi Bob!".
			m.appendReplacement(sb, value == null ? "" : Matcher.quoteReplacement(value.toString()));
		}
		// Copies the text after the last placeholder; without this step the tail would be lost.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * <b>方法名称：修改属性文件</b><br>
	 */
	public static synchronized boolean setPropertyValue(String filePath, String keyName, String keyValue) {
		// Synchronized on the CommonFunctionUtils class, so concurrent calls through this method,
		// addSocketProxy, removeProxy and memcnt share one lock.
		return PropertyUtil.setPropertyValue(filePath, keyName, keyValue);
	}

	/**
	 * <b>方法名称：byte转换字符串</b><br>
	 */
	public static String bytesToString(byte[] data, String encode) throws UnsupportedEncodingException {
		// A null charset hands decoding to StringUtil.bytesToString; otherwise the bytes decode in
		// the named charset.
		return encode == null ? StringUtil.bytesToString(data) : new String(data, encode);
	}

	/**
	 * <b>方法名称：填充字符</b><br>
	 * 
	 * @param obj
	 * @param filldata
	 *            填充数据
	 * @param direct
	 *            left right
	 * @param len
	 *            长度不够补充给定长度点
	 * @return
	 */
	public static String fillWithChar(Object obj, String filldata, String direct, int len) {
		return StringUtil.fillWithChar(obj, filldata, direct, len);
	}

	/**
	 * <b>方法名称：格式化浮点数</b><br>
	 */
	public static String formatDouble(double db) {
		return StringUtil.formatDouble(db);
	}

	/**
	 * @param db
	 * @param format
	 *            #,##0.00 0.00
	 * @return
	 */
	public static String formatDouble(double db, String format) {
		return StringUtil.formatDouble(db, format);
	}

	/**
	 * 按指定编码取字节
	 */
	public static byte[] getBytes(String srcStr, String encoding) throws UnsupportedEncodingException {
		return StringUtil.getBytes(srcStr, encoding);
	}

	public static boolean isEmpty(String str) {
		return StringUtil.isEmpty(str);
	}

	/**
	 * <b>功能描述：正则匹配 </b><br>
	 */
	public static List<String> match(String pattern, String source) {
		return StringUtil.match(pattern, source);
	}

	/**
	 * <b>方法名称：分割字符串</b><br>
	 */
	public static String[] split(String split, String src) {
		return StringUtil.split(split, src);
	}

	/**
	 * <b>功能描述：转义字符 </b><br>
	 */
	public static String toHexString(String s) {
		return StringUtil.toHexString(s);
	}

	/**
	 * 获取数组类型长度
	 */
	public static int getArrayLen(Object object) {
		// Only object arrays and lists are measured; primitive arrays such as int[], null and
		// other types give 0.
		if (object instanceof Object[]) {
			return ((Object[]) object).length;
		}
		if (object instanceof List) {
			return ((List) object).size();
		}
		return 0;
	}

	/**
	 * 创建文件或更新文件修改时间
	 * 
	 * @param file
	 *            文件路径或File对象
	 * @throws IOException
	 */
	public static void touch(Object file) throws IOException {
		// Accepts a path string or a File; FileUtils.touch creates the file if absent or updates
		// its modification time, and any other argument type is ignored without error.
		if (file instanceof String) {
			FileUtils.touch(new File((String) file));
		} else if (file instanceof File) {
			FileUtils.touch((File) file);

		}
	}

	/**
	 * 获取目录下所有文件
	 * 
	 * @param path
	 *            路径
	 * @param listFiles
	 *            集合
	 * @param flg
	 *            输出类型 name 文件名 path文件全路径 file文件
	 */
	public static void listFiles(String path, List<Object> listFiles, String flg) {
		// Walks the tree depth-first and adds only regular files to the caller's list; directories
		// are entered but never added themselves.
		File baseFile = new File(path);
		// listFiles returns null when path is not a readable directory, and the loop below then
		// throws NullPointerException.
		File[] files = baseFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				listFiles(files[i].getAbsolutePath(), listFiles, flg);
			} else {
				String filename = files[i].getName();
				String filepath = files[i].getPath();
				// flg selects what is collected: "name" gives bare file names, "path" the path
				// built from the parent, "file" the File objects; any other value collects nothing
				// but the walk still runs.
				if (flg.equals("name")) {
					listFiles.add(filename);
				} else if (flg.equals("path")) {
					listFiles.add(filepath);
				} else if (flg.equals("file")) {
					listFiles.add(files[i]);
				}
			}
		}
	}

	/**
	 * <b>方法名称：暂停时间</b><br>
	 * <b>注意事项：毫秒</b><br>
	 */
	public static void sleep(long time) throws InterruptedException {
		Thread.sleep(time);
	}

	/**
	 * <b>方法名称：线程中断</b><br>
	 */
	public static void close() throws InterruptedException {
		// Only sets the current thread's interrupt flag; the thread keeps running, and its next
		// blocking call such as sleep throws InterruptedException.
		Thread.currentThread().interrupt();
	}

	/**
	 * <b>方法名称：socket代理保存</b><br>
	 */
	public static synchronized void addSocketProxy(String proxyname, ISocketProxy socketproxy) {
		SocketManagerFactoryUtil.addSocketProxy(proxyname, socketproxy);
	}

	/**
	 * <b>方法名称：获取保存的socket代理</b><br>
	 */
	public static ISocketProxy getSocketProxyofManager(String proxyname) {

		// Lookups are not synchronized, unlike addSocketProxy and removeProxy.
		return SocketManagerFactoryUtil.getSocketProxyofManager(proxyname);
	}

	/**
	 * <b>方法名称：获取代理map</b><br>
	 */
	public static Map<String, ISocketProxy> getSocketProxyMap() throws IOException {
		return SocketManagerFactoryUtil.getSocketProxyMap();
	}

	/**
	 * <b>方法名称：移除代理</b><br>
	 */
	public static synchronized void removeProxy(String code) {
		SocketManagerFactoryUtil.removeProxy(code);
	}

	/**
	 * 确认有效代理
	 * 
	 * @param proxyname
	 * @return 存在true
	 */
	public static boolean existProxy(String proxyname) {
		return SocketManagerFactoryUtil.existProxy(proxyname);
	}

	/**
	 * <b>方法名称：是否套接字初始化</b><br>
	 */
	public static boolean isalive(String proxyname) {
		return SocketManagerFactoryUtil.isalive(proxyname);
	}

	public static final void unloadExcel(List data, String pathname, boolean override)
			throws FileNotFoundException {
		ExcelUtil.unloadExcel(data, pathname, override);
	}

	/**
	 * <b>方法名称：系统日期</b><br>
	 */
	public static Date now() {
		// Current time to the millisecond, the same as new Date().
		return new Date(System.currentTimeMillis());
	}

	/**
	 * <b>方法名称：系统日期</b><br>
	 * <b>功能描述：按指定格式截取精度</b><br>
	 */
	public static Date now(String pattern) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Formats now with the pattern and parses it back, dropping finer fields: with
		// "yyyy-MM-dd" the result is today's local midnight.
		return parseDate(sdf.format(new Date()), pattern);
	}

	/**
	 * <b>功能描述：获取项目根目录</b><br>
	 */
	public static String getRootPath() {
		// Resolves the classpath root; this class's loader is tried only when the context class
		// loader finds nothing.
		URL url = Thread.currentThread().getContextClassLoader().getResource("");
		if (url == null) {
			url = CommonFunctionUtils.class.getClassLoader().getResource("");
		}
		// URL.getPath keeps percent-encoding, so a space in the directory comes back as "%20"; if
		// neither loader finds the root, url is null and this line throws NullPointerException.
		String path = url.getPath();
		return path;
	}

	public static String toJson(Object obj) {
		// A new Gson per call with default settings, so null fields are left out of the JSON.
		Gson gson = new Gson();
		return gson.toJson(obj);
	}

	public static Object fromJson(String json, String jsontype) {
		Class<?> beantype = null;
		// Text starting with "[" is always read as a List whatever jsontype says, and because json
		// is tested first, jsontype is not read in that case.
		if (json.startsWith("[") || jsontype.equals("list")) {
			beantype = List.class;
		} else if (jsontype.equals("map")) {
			// "map" targets HashMap; with these raw types Gson fills values with its default
			// types, e.g. JSON numbers become Double.
			beantype = HashMap.class;
		} else {
			try {
				// Any other jsontype is taken as a fully qualified class name.
				beantype = Class.forName(jsontype);
			} catch (ClassNotFoundException e) {
				// An unknown class name is rethrown as InterfaceException with code "01302".
				throw new InterfaceException("01302", e.getMessage());
			}
		}
		Gson gson = new Gson();
		return gson.fromJson(json, beantype);
	}

	/**
	 * 首字节最高位是否为1
	 */
	public static boolean isFlag(byte[] fields) {
		// Only the first byte is examined; an empty array throws ArrayIndexOutOfBoundsException.
		byte b = fields[0];
		String s = ByteUtil.byte2bits(b);
		// The result is true when the bit string from ByteUtil.byte2bits begins with "1".
		if (s.startsWith("1")) {
			return true;
		}
		return false;
	}

	public static Class getClass(String classname) throws ClassNotFoundException {
		// Loads and initializes the class through the loader of CommonFunctionUtils.
		return Class.forName(classname);
	}

	/**
	 * 修改windows文件名称为大写
	 * 
	 * @param path 文件路径
	 * @return
	 */
	public static boolean fileupname(String path) {
		// Returns true whenever the path exists, whether or not any rename succeeded; a missing
		// path returns false with nothing renamed.
		boolean retval = false;
		File file = new File(path);
		if (!file.exists()) {
			return retval;
		}
		// A plain file gets an empty child list, so only the rename of the file itself below
		// applies.
		File[] listfile = file.isDirectory() ? file.listFiles() : new File[0];
		for (File file2 : listfile) {
			if (file2.isFile()) {
				// The rename result is not consulted; a refused rename leaves that file's name
				// unchanged and the loop continues.
				file2.renameTo(new File(file2.getParent() + File.separator + file2.getName().toUpperCase()));
			} else if (file2.isDirectory()) {
				// The child path is built from path and the child's current name; that directory
				// is renamed inside the recursive call, after its own entries.
				fileupname(path + File.separator + file2.getName());
			}
		}
		// The starting path is renamed last, after its contents: a starting directory named in
		// becomes IN.
		file.renameTo(new File(file.getParent() + File.separator + file.getName().toUpperCase()));
		retval = true;
		return retval;
	}

	/**
	 * 修改windows文件名称为小写
	 * 
	 * @param path 文件路径
	 * @return
	 */
	public static boolean filelowname(String path) {
		// Same walk and rename order as fileupname, lower-casing instead: a file A.TXT becomes
		// a.txt.
		boolean retval = false;
		File file = new File(path);
		if (!file.exists()) {
			return retval;
		}
		File[] listfile = file.isDirectory() ? file.listFiles() : new File[0];
		for (File file2 : listfile) {
			if (file2.isFile()) {
				file2.renameTo(new File(file2.getParent() + File.separator + file2.getName().toLowerCase()));
			} else if (file2.isDirectory()) {
				filelowname(path + File.separator + file2.getName());
			}
		}
		file.renameTo(new File(file.getParent() + File.separator + file.getName().toLowerCase()));
		retval = true;
		return retval;
	}

	/**
	 * 格式转换
	 * 
	 * @param fmt 格式
	 * @return 返回SWIFT格式报文
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static String fmtToswift(String fmt) throws FileNotFoundException, IOException {
		return MessageReader.fmtToswift(fmt);
	}

	public static String bytes2Str(byte[] buffer, String charset) throws UnsupportedEncodingException {
		return ByteUtil.bytes2Str(buffer,charset);
	}
	
	public static String bytes2Str(byte[] buffer) throws UnsupportedEncodingException {
		return ByteUtil.bytes2Str(buffer);
	}
	/**
	 * 提取BIC
	 * 
	 * @param s
	 * @param split 多个结果之间的分隔符
	 * @return
	 */
	public static String findBic(String s,String split) {
		// Matches eleven-character codes only: six upper-case letters, then five letters or
		// digits, preceded by whitespace or a colon and followed by end of text, whitespace or a
		// hyphen. ":57A:ABCDEF12XXX" yields "ABCDEF12XXX"; an eight-character code, or one at the
		// very start of the text, is not found.
		String bic_PATTERN="(?<=\\s|:)\\p{Upper}{6}\\p{Alnum}{5}(?=$|\\s|-)";  
		return find(s, bic_PATTERN,split);
	}
	public static String find(String s,String pattern,String split){
		// Matches are joined with split between them; no match gives "".
		String bic="";
	    //创建正则表达式编译模式 
	    Pattern p = Pattern.compile(pattern); 
	    //条用matcher返回一个Matcher 对象 Matcher 是通过调用 Pattern 对象的 matcher 方法获得,被定义为默认可见的类。  
	    Matcher m = p.matcher(s);
	    int idx=0;
	    while (m.find()) {  
	    	// The separator goes only before the second and later matches: matches X and Y with
	    	// split "," give "X,Y".
	    	if(idx!=0){
	    		bic+=split;
	    	}
	    	bic+=m.group();
	    	idx++;
	    }
	    return bic;
	}
	
	/**
	 * 以回车换行连接各项
	 */
	public static String catLine(Object... obj){
		// Joins with CRLF and no trailing separator: catLine("a", 1) gives "a\r\n1"; null items
		// appear as "null" and no arguments give "".
		String tmpStr="";
		for(int i=0;i< obj.length;i++){
			if(i>0){
				tmpStr+="\r\n"+obj[i];
			}
			if(i==0){
				tmpStr+=obj[i];
			}
		}
		return tmpStr;
	}	
	
	/**
	 * 分割 swift :tag:value
	 * @param val
	 * @return
	 */
	public static Map<String, String> splitTagValue(String val){
	return MessageReader.splitTagValue(val);
	}
	
	/**
	 * 拼装成指定格式
	 */
	public static java.util.List<List<java.util.Map<java.lang.String, java.lang.String>>> splitDtl(
			String value, String type, String child) throws IOException {
		return MessageReader.splitDtl(value, type, child);
	}
	public static  String getenv(String env){
		return System.getenv(env);
	}
	
	/**
	 * 检验是否是周末
	 * 
	 * @param yyyy
	 * @param MM
	 * @param dd
	 * @return true 周六、周日 false 非周六、周日
	 */
	public static boolean isWeekend(String yyyy, String MM, String dd) {
		boolean retval = false;
		// Uses StringUtil.getDayOfWeek; 1 and 7 are taken as Sunday and Saturday, the numbering
		// documented on getDayOfWeek above.
		int dayofweek = StringUtil.getDayOfWeek(yyyy, MM, dd);
		if (dayofweek == 1 || dayofweek == 7) {
			retval = true;
		}
		return retval;
	}
	
	/**
	 * 延迟几分钟的时间
	 * 
	 * @param pattern
	 * @param minute
	 * @return
	 */
	public static String formatMinutesLater(String pattern, int minute) {
		return DateUtil.formatMinutesLater(pattern, minute);
	}

	/**
	 * <b>方法名称：取得指定长度字符数</b><br>
	 * <b>功能描述：按最大字节长度分行，续行以"//"开头</b><br>
	 * 
	 * @param str
	 * @param charset 编码
	 * @param maxlen  最大字节长度
	 * @param par     如果有汉字是上标的符号就+这个参数
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	@Deprecated
	public static String str4(String str, String charset, int maxlen, int par)
			throws UnsupportedEncodingException {
		// Splits text into lines of at most maxlen bytes; each continuation gets "//" before it is
		// cut, so the prefix counts against the limit. With "ABCDEFG", an ASCII charset, maxlen 4
		// and par 0, the lines are "ABCD", "//EF" and "//G", joined by catLine as
		// "ABCD\r\n//EF\r\n//G".
		List<String> list = new ArrayList<String>();
		String value = str;
		do {
			String tmpstr = "";
			tmpstr = leftStr(value, charset, maxlen, par);
			list.add(tmpstr);
			// Removes as many characters as the emitted line holds.
			value = value.substring(tmpstr.length());
			// Stops once nothing remains, so no empty "//" line is added.
			if (StringUtil.isEmpty(value)) {
				break;
			}
			value = "//" + value;
		} while (value.getBytes(charset).length > 0);
		// Also prints the line list to standard output.
		System.out.println(list);
		return catLine(list.toArray());
	}


	/**
	 * 取得指定长度字符数
	 * 
	 * @param str     源字符
	 * @param charset 编码
	 * @param maxlen  最大字节长度
	 * @param par     如果有汉字是上标的符号就+这个参数
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String leftStr(String str, String charset, int maxlen, int par)
			throws UnsupportedEncodingException {
		// Null text or a non-positive maxlen gives "".
		if (str != null && maxlen > 0) {
			byte[] bstr = str.getBytes(charset);
			// Text that already fits is returned whole.
			if (maxlen >= bstr.length) {
				return str;
			} else {
				// Decodes the two bytes on either side of the cut, the last kept and the first
				// dropped; they always lie inside the array because maxlen is below its length. If
				// they decode to one character, the cut would split it.
				String cstr = new String(bstr, maxlen - 1, 2, charset);
				// Then maxlen grows by par: in GBK "a中b" with maxlen 2, bytes 1 and 2 form 中, so
				// par 1 makes the cut 3 bytes and the result "a中" instead of "a" plus half a
				// character.
				if (cstr.length() == 1 && str.contains(cstr)) {
					maxlen += par;
				}
			}
			// The cut is made in bytes; a character split at the boundary decodes to the charset's
			// replacement character.
			return new String(bstr, 0, maxlen, charset);
		}
		return "";
	}
	
	/**
	 * <b>方法名称：获取文件路径</b><br>
	 * <b>功能描述：文件不存在时返回null</b><br>
	 */
	public static String getFilePath(String path) {
		URL url = null;
		File f = null;
		try {
			// getCommonURL returns a URL even for a resource that does not exist, so existence is
			// checked below.
			url = getCommonURL(path);
			// A non-file URL, such as one inside a jar, makes new File(URI) throw
			// IllegalArgumentException, which is not caught here.
			f = new File(url.toURI());
		} catch (URISyntaxException e) {
			// A URL that is not a valid URI gives null.
			return null;
		}
		// Null when the resolved file does not exist, otherwise its path in platform form.
		return (f == null ? null : !f.exists() ? null : f.getPath());
	}
	
	/**
	 * <b>方法名称：获取URL</b><br>
	 */
	public static URL getCommonURL(String relativePath) {
		// Tries the context class loader first, then this class's loader.
		URL url = Thread.currentThread().getContextClassLoader().getResource(relativePath);
		if (url == null) {
			url = CommonFunctionUtils.class.getClassLoader().getResource(relativePath);
			if (url == null) {
				// As a last resort, appends relativePath to the classpath root URL, so a non-null
				// URL comes back for names that do not exist: "conf/a.xml" becomes the root URL
				// followed by "conf/a.xml".
				url = CommonFunctionUtils.class.getClassLoader().getResource("");
				try {
					return new URL(url + relativePath);
				} catch (MalformedURLException e) {
					// If that concatenation is malformed, the stack trace is printed and the
					// classpath root URL itself is returned.
					e.printStackTrace();
				}
			}
		}
		return url;
	}
	
	/**
	 * 客户端是否连接
	 * 
	 * @param key
	 * @return
	 */
	public static boolean terminalIsConnected(String key) {
		return TerminalAPI.isConnected(key);
	}

	/**
	 * 客户端发送信息
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public static boolean terminalSend(String key, byte[] data) {
		return TerminalAPI.send(key, data);
	}

	/**
	 * Each row holds a regex for an escaped character in gtp text, a placeholder for it, and the
	 * replacement that restores the bare character. The backslash row comes first, so an escaped
	 * backslash just before an unescaped = leaves that = as structure.
	 */
	private static String[][] unpackRuleMappings = { { "\\\\\\\\", "__backslash__", "\\\\" },
			{ "\\\\=", "__equal__", "=" }, { "\\\\\\[", "__leftbracket__", "[" }, { "\\\\]", "__rightbracket__", "]" },
			{ "\\\\\\{", "__leftbrace__", "{" }, { "\\\\}", "__rightbrace__", "}" }, { "\\\\,", "__comma__", "," }, };
	/**
	 * Escape table for mapToGtp and listToGtp: each regex finds a literal backslash, =, [, ], {, }
	 * or comma in a value, and the replacement puts a backslash before it. Backslashes are escaped
	 * first, so the backslashes added by later rows are not doubled again; "a,b" becomes "a\,b".
	 */
	private static String[][] packRuleMappings = { { "\\\\", "\\\\\\\\" }, { "=", "\\\\=" }, { "\\[", "\\\\[" },
			{ "]", "\\\\]" }, { "\\{", "\\\\{" }, { "}", "\\\\}" }, { ",", "\\\\," }, };

	@SuppressWarnings("unchecked")
	public static Map gtpToMap(String input) {
		// Expects top-level pairs without surrounding braces, with keys of one upper-case letter
		// and two digits: "A01=abc,B02=def" becomes {A01=abc, B02=def} in input order, and
		// "A01=[{B02=x},{B02=y}]" becomes a list of two maps under A01.
		String str = input;
		// 先把转义字符替换为占位符
		for (String[] mapping : unpackRuleMappings) {
			// Hides escaped characters behind placeholders so the structural rewrites below cannot
			// take an escaped comma or bracket for a delimiter.
			str = str.replaceAll(mapping[0], mapping[1]);
		}

		// Turns each key and its "=" into a quoted JSON key and opens a quoted value: A01=abc
		// becomes "A01":"abc.
		str = str.replaceAll("([A-Z]\\d{2})\\s*=", "\"$1\":\"");
		// Removes the opening quote when the value starts a list, so "A01":"[ becomes "A01":[.
		str = str.replaceAll("(?<=:\\s{0,100})\"(?=\\[)", "");
		// Closes the value quote before each comma that does not follow a closing ] or }.
		str = str.replaceAll("(?<!(\\]|\\}))\\s*,", "\",");
		// Closes the value quote before a } that ends an object inside a list, unless the value
		// already ended with a quote or ].
		str = str.replaceAll("(?<!(\\\"|\\]))\\}\\s*(?=(,|\\]))", "\"}");
		// Closes the last value unless the text ends with a list.
		str = str.replaceAll("(?<!\\])$", "\"");
		// The braces make a JSON object: "A01=abc,B02=def" has become {"A01":"abc","B02":"def"}.
		str = "{" + str + "}";

		// 再把占位符还原为原字符
		for (String[] mapping : unpackRuleMappings) {
			// Puts the original characters back in place of the placeholders inside the now-quoted
			// values.
			str = str.replaceAll(mapping[1], mapping[2]);
		}

		// LinkedHashMap keeps key order; scalar values come back as strings.
		return new Gson().fromJson(str, LinkedHashMap.class);
	}

	@SuppressWarnings("rawtypes")
	public static String mapToGtp(Map map) {
		// Keys are read as Strings, so a map with other key types throws ClassCastException.
		Iterator<String> iter = map.keySet().iterator();
		StringBuffer strBuf = new StringBuffer("{");
		while (iter.hasNext()) {
			String key = iter.next();
			Object objValue = map.get(key);

			if (objValue == null) {
				// Null values are written as the bare text null.
				strBuf.append(key + "=" + "null").append(",");
			} else if (objValue instanceof Map) {
				strBuf.append(key + "=" + mapToGtp((Map) objValue)).append(",");
			} else if (objValue instanceof List) {
				strBuf.append(key + "=" + listToGtp((List) objValue)).append(",");
			} else {
				// Other values use toString plus the pack escapes: {A01="a,b", B02=[x]} gives
				// "{A01=a\,b,B02=[x]}".
				String strValue = objValue.toString();
				for (String[] mapping : packRuleMappings) {
					strValue = strValue.replaceAll(mapping[0], mapping[1]);
				}

				strBuf.append(key + "=" + strValue).append(",");
			}
		}
		// chomp removes only the trailing comma, so an empty map gives "{}".
		return StringUtils.chomp(strBuf.toString(), ",") + "}";
	}

	/**
	 * Uses the same element rules as mapToGtp, separated by commas inside square brackets: a list
	 * of "x" and null gives "[x,null]".
	 */
	private static String listToGtp(List list) {
		int size = list.size();
		StringBuffer strBuf = new StringBuffer("[");
		for (int i = 0; i < size; i++) {
			Object objValue = list.get(i);

			if (objValue == null) {
				strBuf.append("null").append(",");
			} else if (objValue instanceof Map) {
				strBuf.append(mapToGtp((Map) objValue)).append(",");
			} else if (objValue instanceof List) {
				strBuf.append(listToGtp((List) objValue)).append(",");
			} else {
				String strValue = objValue.toString();
				for (String[] mapping : packRuleMappings) {
					strValue = strValue.replaceAll(mapping[0], mapping[1]);
				}

				strBuf.append(strValue).append(",");
			}
		}
		return StringUtils.chomp(strBuf.toString(), ",") + "]";
	}
	

	
	/**
	 * 获取properties文件，同时转换为对象
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static Properties getProperties(String fileName) throws IOException{
		return PropertyUtil.getProperties(fileName);
	}
	
	
	/**
	 * 字节数组转十六进制串，每16字节换行
	 */
	public static String formatHexString(byte[] bytes)
	{
		StringBuffer xbuf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// A line separator goes before every group of 16 bytes, including the first, so the
			// output starts with a separator.
			if (i%16==0) {
				Sys sys= new Sys();
				xbuf.append(sys.getLineSeparator());
			}
			// Masking with 0xFF keeps a negative byte from sign-extending: byte -1 gives "ff"
			// instead of "ffffffff".
			String s = Integer.toHexString(bytes[i]&0xFF);
			if (s.length()==1) {
				s = '0'+s;
			}
			// Example: bytes 0x0A and 0xFF give a separator, then "0A FF " with a trailing space.
			xbuf.append(s.toUpperCase()).append(' ');
		}
		return xbuf.toString();
	}
	
	/**
	 * 二字节转整型
	 */
	public static int byteToShort(byte[] b,int flg){
		return ByteUtil.byteToShort(b, flg);
	}
	
	
	/**
	 * 整型转字节
	 */
	public static byte[] shortToByte(int number,int flg) {
		return ByteUtil.shortToByte(number, flg);
	}
	
	/**
	 * 字节转整型
	 */
	public static int bytesToInt(byte[] bytes,int flg) {
		return ByteUtil.bytesToInt(bytes, flg);
	}
	
	
	/**
	 * 整型转字节
	 */
	public static byte[] intToBytes(int i,int flg) {
		return ByteUtil.intToBytes(i, flg);
	}
	
	/**
	 * 将类转成xml文件
	 */
	public static void bean2xml(){
		// Passes null for both the package and the interface name.
		bean2xml(null, null);
	}
	
	/**
	 * 将类转成xml文件
	 * @param packagename
	 */
	public static void bean2xml(String packagename){
		bean2xml(packagename, null);
	}
	/**
	 * 将类转成xml文件
	 * @param packagename 包名
	 * @param interfacenam 接口名
	 */
	public static void bean2xml(String packagename,String interfacenam){
		new BeBean2Xml().bean2xml(packagename,interfacenam);
	}
	
	/**
	 * xml转对象
	 * @param xml
	 * @return
	 */
	public static InterfaceDef xml2InterfaceDef(String xml){
		// The factory result is cast to XmlParser, so it must return that type for XMLPARSER; the
		// logger is named "xml2obj".
		XmlParser p=(XmlParser)ParserFactory.getInstance(ParserFactory.ParserName.XMLPARSER,LogUtil.getLogger("xml2obj"));
		return (InterfaceDef) p.xml2InterfaceDef(xml);
	}
	
	public static String localIp() throws UnknownHostException{
	    // Address of the local host name as the system resolves it; UnknownHostException if the
	    // name cannot be resolved.
	    InetAddress   addr  = InetAddress.getLocalHost();
		String ip = addr.getHostAddress().toString(); 
		return ip;
	}
	
	/**
	 * Process-wide counter shared by all callers, starting at 0.
	 */
	private static int memcnt = 0;
	public static synchronized int memcnt(){
		// The class lock keeps concurrent increments from being lost; the first call returns 1,
		// and past Integer.MAX_VALUE the count wraps to negative.
		memcnt++;
		return memcnt;
	}
	
	/**
	 * 60000 milliseconds.
	 */
	private static final long MINUTE_MILLISECOND = 1000 * 60;
	
	/**
	 * 从文件中的日志取出指定日志时间的日志
	 * @param time
	 * @param loglist
	 * @return
	 * @throws ParseException 
	 */
	public static String findlog(String time,List<String> loglist) throws ParseException{
		// Returns every line from the first one whose leading timestamp is at or after time
		// through the end of the list, each followed by CRLF. Lines that are blank, shorter than
		// 23 characters or not starting with a yyyy-MM-dd date are skipped during the search, but
		// still appear in the output once they come after the match.
		String datefmt="yyyy-MM-dd HH:mm:ss,SSS";
		StringBuffer value = new StringBuffer();
		// i counts lines examined; after the loop it is the index of the first matching line, or
		// the list size when nothing matches, which yields "".
		int i = 0;
		for (String line : loglist) {
			++i;
			line = line.trim();
			if (StringUtil.isEmpty(line) || line.length() < 23) {
				continue;
			}
			String val = line.substring(0, 10);
			// Lines without a leading date, such as stack-trace lines, fail this check and are
			// skipped without parsing.
			if (!val.matches("\\d{4}-\\d{2}-\\d{2}")) continue;
			//日志的时间减指定时间 大于=0说明是 大于或等于指定时间的日志
			val = line.substring(0, 23);
			// Both sides parse with the 23-character pattern, so a time in any other format throws
			// ParseException.
			if (parseDate(val, datefmt).compareTo(parseDate(time, datefmt)) >= 0) {
				// Undoes this line's increment so i is the index of the matching line: with lines
				// [early, match], i becomes 1 and only match is returned.
				--i;
				break;
			}
		}
		for (int j = i; j < loglist.size(); j++) {
			value.append(loglist.get(j) + "\r\n");
		}
		return value.toString();
	}
	
	
	public static String ASCIItoString(String msg){
		return StringUtil.ASCIItoString(msg);
		
	}
	public static String toASCII(String msg){
		return StringUtil.toASCII(msg);
	}
	
	
	/**
	 * 是否是数字
	 * @param str
	 * @return
	 */
	public static boolean isDigit(String str){
		if(isEmpty(str)){
			return false;
		}
		// Accepts an optional leading minus, digits, an optional dot and at least one digit after
		// it: "-1.5" and ".5" pass, while "1.", "+1" and "1e3" fail.
		return str.matches("-?[0-9]*\\.?[0-9]+");
	}
	
	
	
	/**
	 * 首位表示小数位数
	 * @param s
	 * @return
	 */
	public static String normalRate(String s){
		String retval = "";
		// The first character gives the number of decimal places; a non-digit there throws
		// NumberFormatException.
		int ipt = Integer.parseInt(s.substring(0, 1));//小数点
		
		String rate = s.substring(1);  //去掉小数点位置
		
		// Inserts the point that many digits from the right: "2123" gives "1.23", "3123" gives
		// ".123" and "0123" gives "123."; more places than digits throws
		// StringIndexOutOfBoundsException.
		retval = rate.substring(0,rate.length() - ipt)+ "." + rate.substring(rate.length() - ipt);
		return retval; 
	}
	/**
	 * 获取pdf文件页数
	 * @param path
	 * @return
	 */
	public static int getPdfPageCount(String path) {
		return PdfUtil.getPdfPageCount(path);
	}
	
	public static Double multiply(String num1, String num2) {
		// String inputs become exact decimals, so "0.1" plus "0.2" is exactly 0.3 before the final
		// conversion to double; unparseable text throws NumberFormatException.
		return new BigDecimal(num1).multiply(new BigDecimal(num2)).doubleValue();

	}
	
	public static Double divide(String num1, String num2) {
		// The quotient keeps 10 decimal places with half-up rounding: "1" divided by "3" gives
		// 0.3333333333; a zero divisor throws ArithmeticException.
		return new BigDecimal(num1).divide(new BigDecimal(num2),10,BigDecimal.ROUND_HALF_UP).doubleValue();

	}
	
	public static Double add(String num1, String num2) {
		return new BigDecimal(num1).add(new BigDecimal(num2)).doubleValue();

	}
	
	public static Double subtract(String num1, String num2) {
		return new BigDecimal(num1).subtract(new BigDecimal(num2)).doubleValue();

	}
	
	
	
	public static Double multiply(Double num1, Double num2) {
		// The Double overloads start from each double's exact binary value, so 0.1 enters as
		// 0.1000000000000000055511151231257827..., unlike the String overloads; a null argument
		// throws NullPointerException on unboxing.
		return new BigDecimal(num1).multiply(new BigDecimal(num2)).doubleValue();

	}
	
	public static Double divide(Double num1, Double num2) {
		// Same 10-place half-up division as the String form.
		return new BigDecimal(num1).divide(new BigDecimal(num2),10,BigDecimal.ROUND_HALF_UP).doubleValue();

	}
	
	public static Double add(Double num1, Double num2) {
		return new BigDecimal(num1).add(new BigDecimal(num2)).doubleValue();

	}
	
	public static Double subtract(Double num1, Double num2) {
		return new BigDecimal(num1).subtract(new BigDecimal(num2)).doubleValue();

	}
	
	
	
	
	/**
	 * 按n分钟对时间分片
	 * @param datastr 时间，格式和pattern一致
	 * @param isStart true 取分片起点，false 取分片终点
	 * @return newPattern格式的时间
	 */
	private static String calculateSection(String datastr,String pattern,String newPattern,int n,boolean isStart) throws ParseException{
		// The bucket boundary from calculateSectionDate, formatted with newPattern.
		Date rDate = calculateSectionDate(datastr, pattern, n, isStart);
		
		return DateFormatUtils.format(rDate, newPattern);
	}
	private static Date calculateSectionDate(String datastr,String pattern,int n,boolean isStart) throws ParseException{
		Date current = DateUtil.parseDate(datastr, pattern);
		
		// Floors epoch milliseconds to a multiple of n minutes and, for the end, adds one more
		// bucket: with n 5, the time 10:07 gives 10:05 as start and 10:10 as end. Buckets count
		// from the epoch, so in a time zone offset by half an hour a 60-minute bucket starts at
		// half past the local hour.
		return new Date((current.getTime()/(n*MINUTE_MILLISECOND))*(n*MINUTE_MILLISECOND) + (isStart ? 0:n*MINUTE_MILLISECOND));
	}
	
	private static long calculateDiff(String time,String time2,String pattern) throws ParseException{
		Date time1 = DateUtil.parseDate(time, pattern);
		Date time22 = DateUtil.parseDate(time2, pattern);
		// Milliseconds between two times in the same pattern, positive when time is the later one.
		return time1.getTime()-time22.getTime();
	}
	
	private static String dateFormat(String datastr,String pattern,String newPattern) throws ParseException{
		Date current = DateUtil.parseDate(datastr, pattern);
		// Parses with one pattern and formats with another: "2359" read as "HHmm" and written as
		// "HH:mm" gives "23:59".
		return DateFormatUtils.format(current, newPattern);
	}
	
	private static boolean isRange(String[] times,Date current) throws ParseException{
		// Compares HH:mm strings, which order correctly because both sides are zero-padded; no
		// times means any time is in range, and one time means an exact minute match.
		String cumi = DateFormatUtils.format(current, "HH:mm");
		
		
		if(times == null || times.length == 0){
			return true;
		}
		if(times.length == 1){
			
			return cumi.equals(times[0]);
		}else if(times.length == 2){
			// A start not before the end means the range crosses midnight: with 22:00 and 06:00,
			// both 23:30 and 05:00 are inside and 12:00 is not; both ends are inclusive.
			if(times[0].compareTo(times[1]) >= 0){
				if(!(cumi.compareTo(times[0])>=0 && cumi.compareTo("24:00")<= 0 || cumi.compareTo("00:00") >= 0 && cumi.compareTo(times[1]) <=0 )){
					return false;
				}
			}else{
				if(!(cumi.compareTo(times[0])>=0 && cumi.compareTo(times[1]) <=0 )){
					return false;
				}
			}
		}else{
			// Three or more times are never in range.
			return false;
		}
		
		return true;
	}
	public static List<String[]> calculateTimelot(String timelot,String pattern,String type) throws ParseException{
		// Turns ranges such as "09:30-11:00|13:00-14:30" into consecutive one-hour slots of
		// working time, for type MIN60 only; any other type returns an empty list. That example
		// gives [09:30,10:30], [10:30,13:30] and [13:30,14:30]: the hour from 10:30 holds thirty
		// minutes before the break and thirty after, so its end moves past the gap.
		List<String[]> result = new ArrayList<String[]>();
		String[] timelots = timelot.split("\\|");
		List<String[]> tmpList = new ArrayList<String[]>();
		for(int i=0;i<timelots.length;i++){
			// Entries that do not split into exactly two times at the hyphen are skipped.
			String[] times = timelots[i].split("\\-");
			if(times.length == 2){
				// 跨零点的时间段拆成两段
				if(times[0].compareTo(times[1]) >= 0){
					// "24:00" rather than "00:00" keeps the first half's end greater than its
					// start in string comparisons.
					tmpList.add(new String[]{times[0],"24:00"});
					tmpList.add(new String[]{"00:00",times[1]});
					
				}else{
					tmpList.add(new String[]{times[0],times[1]});
				}
			}
			
		}
		
		if("MIN60".equals(type)){
			// Holds the part of an hour, in milliseconds, that the previous range could not fill;
			// 0 means no slot is open.
			long diffTime = 0;
			for(int i=0;i<tmpList.size();i++) {
				String[] times = tmpList.get(i);
				if(times.length != 2){
					continue;
				}
				if(diffTime > 0){//上个时间段有大于整点的部分
					// The open slot continues from this range's start: 30 minutes left at 13:00
					// gives 13:30 as its end.
					Date start = parseDate(times[0], pattern);
					Date next = new Date(start.getTime()+diffTime);
					// Positive when even this whole range cannot fill the open slot.
					diffTime = next.getTime() - parseDate(times[1], pattern).getTime();
					if(diffTime > 0){
						if(i == tmpList.size()-1){
							// On the last range, the open slot ends where that range ends.
							result.get(result.size()-1)[1] = times[1];
							
						}
						// The open slot uses up this range, so slot-building resumes with the next
						// one.
						continue;
					}else{
						String nexts = format(next,pattern);
						// Parsing "24:00" leniently lands on the next day's midnight, which
						// formats as "00:00"; mapping it back to "24:00" keeps slot ends ordered
						// after their starts.
						if(nexts.equals("00:00")){
							nexts = "24:00";
						}
						result.get(result.size()-1)[1] = nexts;
						// Continues whole hours from the filled slot's end to this range's end.
						diffTime = loopTimelot(result, nexts, times[1], pattern, type);
						if(diffTime == 0)
							continue;
					
					}
				}
				
				if(diffTime == 0){
					// With no open slot, fresh hours start at this range's start.
					diffTime = loopTimelot(result, times[0], times[1], pattern, type);
				}
				if(diffTime > 0 && i == tmpList.size()-1){
					// A slot still open after the last range is closed at that range's end:
					// "09:30-11:00" alone gives [09:30,10:30] and [10:30,11:00].
					result.get(result.size()-1)[1] = times[1];
				}
				
				
			}
		}
		return result;
	}
	
	private static long loopTimelot(List<String[]> result,String start,String end,String pattern,String type) throws ParseException{
		// Adds hour slots from start toward end, recursing once per full hour. It returns 0 when
		// the last hour ends exactly at end, or the positive milliseconds by which the still-open
		// last hour overruns end; for a type other than MIN60 it returns -1 and adds nothing.
		Date nextDate = null;
		if("MIN60".equals(type)){
			nextDate = dateAdd(parseDate(start, pattern), Calendar.HOUR_OF_DAY, 1);
		}
		if(nextDate == null){
			return -1;
		}
		long diffTime = nextDate.getTime() - parseDate(end, pattern).getTime();
		String nexts = format(nextDate, pattern);
		if(diffTime == 0){
			if(nexts.equals("00:00")){
				nexts = "24:00";
			}
			// Exact fit: the slot closes at end.
			result.add(new String[]{start,nexts});
		}else if(diffTime > 0){
			// 结束时间待后续时间段补齐
			String[] ss = new String[2];
			// Overrun: the slot is added with only its start; calculateTimelot writes the end once
			// a later range, or the last range's end, fills it.
			ss[0] = start;
			result.add(ss);
		}else {
			if(nexts.equals("00:00")){
				nexts = "24:00";
			}
			// The hour ends before end, so it is closed and the recursion continues from its end.
			result.add(new String[]{start,nexts});
			diffTime = loopTimelot(result, nexts, end, pattern, type);
		}
			
		return diffTime;
	}
	/**
	 * 计算时间片段
	 * 整点分钟 1 2 3 5 30 60 
	 * 日 YYYYMMDD
	 * 周 YYYYMMDD，如果是起始日期返回星期一，否则返回除去节假日的星期五
	 * 月 YYYYMM 
	 * 年 YYYY
	 * @param datestr 日期，格式和pattern一致
	 * @param pattern 日期格式
	 * @param type 分片统计粒度 MIN01 MIN02 MIN03 MIN05 MIN30 MIN60 MIN90 HOUR04 DAY WEEK MONTH YEAR
	 * @param range 时间段，如 HH:mm-HH:mm|HH:mm-HH:mm；为空时取起始
	 * @param holidays 非工作日列表
	 * @return
	 * @throws ParseException
	 */
	public static String calculateRange(String datestr,String pattern,String type,String range,List<Map<String,String>> holidays) throws ParseException {
		// With no range, the minute types return the start of the time's bucket and WEEK returns
		// Monday; with a range, they return the bucket end and WEEK returns the Friday adjusted
		// for holidays.
		boolean isStart = StringUtils.isEmpty(range);
		if("MIN01".equals(type)){//按分钟统计
			// Example: with pattern "HH:mm", "10:07" under MIN05 gives "1005" without a range and
			// "1010" with one.
			return calculateSection(datestr,pattern,"HHmm",1,isStart);
		}else if("MIN02".equals(type)){
			return calculateSection(datestr,pattern,"HHmm",2,isStart);
		}else if("MIN03".equals(type)){
			return calculateSection(datestr,pattern,"HHmm",3,isStart);
		}else if("MIN05".equals(type)){
			return calculateSection(datestr,pattern,"HHmm",5,isStart);
		}else if("MIN30".equals(type)){
			return calculateSection(datestr,pattern,"HHmm",30,isStart);
		}else if("MIN60".equals(type)){
			if(StringUtils.isEmpty(range)){
				// Without a range, MIN60 returns the start of the epoch-aligned hour.
				return calculateSection(datestr,pattern,"HHmm",60,true);
			}else{
				// With a range, the time is matched against the hour slots built from it.
				List<String[]> timelots = calculateTimelot(range, "HH:mm",type);
				String datestr2 = dateFormat(datestr, pattern, "HH:mm");
				for(String[] timelot:timelots){
					if(timelot.length == 2){
						// Start inclusive, end exclusive: with range "09:30-11:00|13:00-14:30",
						// both 13:10 and 12:00 fall in [10:30,13:30] and give "1330"; a time in no
						// slot falls through to the final null.
						if(datestr2.compareTo(timelot[0])>=0 &&  datestr2.compareTo(timelot[1])<0){
							return dateFormat(timelot[1], "HH:mm", "HHmm");
						}
					}
				}
			}
		}else if("MIN90".equals(type)){
			// MIN90 and HOUR04 both return null.
			return null;
		}else if("HOUR04".equals(type)){//按小时统计
			return null;
		}else if("DAY".equals(type)){//按天统计
			// DAY, MONTH and YEAR only reformat the parsed time.
			return dateFormat(datestr,pattern,"yyyyMMdd");
		}
		else if("WEEK".equals(type)){//按周统计
			
			// Week boundaries follow the default locale's first day of the week, so with a
			// Sunday-first locale a Sunday moves forward to the following Monday or Friday.
			Calendar cal=Calendar.getInstance();
			cal.setTime(DateUtil.parseDate(datestr, pattern));
			if(isStart){
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				return DateFormatUtils.format(cal, "yyyyMMdd");
			}else{
				cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
				// The Friday then moves back over holidays and weekends.
				return calculateExceptHolidays(cal,holidays);
			}
		}else if("MONTH".equals(type)){//按月统计
			return dateFormat(datestr,pattern,"yyyyMM");
		}
		else if("YEAR".equals(type)){//按年统计
			return dateFormat(datestr,pattern,"yyyy");
		}
		
		return null;
	}
	
	/**
	 * 日期向前跳过节假日及周末
	 * @param rCal
	 * @param holidays 非工作日列表，为空时不调整
	 * @return
	 */
	public static String calculateExceptHolidays(Calendar rCal,List<Map<String,String>> holidays){
		// Steps rCal back one day at a time while its date equals some entry's "spec_date"
		// (yyyyMMdd) or falls on a weekend, then formats it as yyyyMMdd. The weekend test sits
		// inside the loop over holidays, so an empty list returns the date unchanged even on a
		// Saturday. The Calendar passed in is modified.
		boolean flag = false;
		for(Map<String,String> m:holidays){
			// Each entry must carry spec_date, otherwise NullPointerException.
			if(m.get("spec_date").equals(DateFormatUtils.format(rCal, "yyyyMMdd"))||(rCal.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY || rCal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)){
				rCal.add(Calendar.DATE, -1);
                flag = true;
                break;
			}
		}
		if(flag){
            // After each step the check restarts from the first entry: a Friday holiday followed
            // by a Thursday holiday ends on Wednesday.
            return calculateExceptHolidays(rCal, holidays);
        }
		return DateFormatUtils.format(rCal, "yyyyMMdd");
	}
	
	/**
	 * 写文件
	 * @param str
	 * @param path
	 * @param append
	 */
	public static void writeFile(Object str,String path,boolean append,String charset) {
		File f = new File(path);
		if (f.getParentFile() != null && !f.getParentFile().exists()) {
			// Missing parent directories are created first, so a fresh nested path can be written.
			f.getParentFile().mkdirs();
		}
		// createNewFile does nothing for an existing file; overwriting relies on the stream opened
		// with append false below.
		if (!(f.exists() && append)) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new InterfaceException("00803", "create new file error.", e);
			}
		}
		if(str==null||str.toString().equals("")){
			// Null or empty content returns here once the file exists, so an existing file keeps
			// its contents even when append is false.
			return;
		}
		PrintWriter pw = null;
		try {
			FileOutputStream fos = new FileOutputStream(f, append);
			if(str instanceof byte[]){
				// Byte arrays are written raw, ignoring charset.
				IOUtils.write((byte[])str, fos);
				fos.close();
				return;
			}
			// Other values are written as their toString text, encoded in charset.
			pw = new PrintWriter(new OutputStreamWriter(fos, charset), true);
			pw.print(str);
			pw.flush();
		} catch (Exception e) {
			// Any failure, including an unknown charset name, is rethrown as InterfaceException
			// with code "00803".
			throw new InterfaceException("00803", "write file error.", e);
		}finally{
			if(pw!=null){
				pw.close();
			}	
		}
		
	}
	
	/**
	 * Registry of named bounded queues shared by all threads; ConcurrentHashMap allows lookups
	 * while other names are added.
	 */
	private static Map<String,BlockingQueue<Object>> queue = new ConcurrentHashMap<String, BlockingQueue<Object>>(); 
	/**
	 * 创建缓存
	 * @param qname
	 * @param capacity
	 * @param fair
	 */
	public static void createBlockingQueue(String qname,int capacity, boolean fair){
		// An existing name is kept as it is; the new capacity and fairness are ignored.
		if(queue.containsKey(qname)){
			return;
		}
		// ArrayBlockingQueue needs a capacity of at least 1, otherwise IllegalArgumentException;
		// fair makes blocked threads proceed in arrival order.
		BlockingQueue<Object> blockingQueue = new ArrayBlockingQueue<Object>(capacity, fair);
		queue.put(qname, blockingQueue);
	}
	
	/**
	 * 从指定缓存中获取数据
	 * @param qname
	 * @return
	 * @throws Exception
	 */
	public static Object takeFromBlockingQueue(String qname) throws Exception{
		Object obj = null;
		if(queue.get(qname)==null){
			// An unknown name returns null at once instead of blocking.
			return obj;
		}
		// Blocks until an element arrives; an interrupt surfaces as InterruptedException.
		obj = (Object)queue.get(qname).take();
		return obj;
	}
	
	
	
	/**
	 * 将数据插入指定缓存
	 * @param qname
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	public static boolean put2BlockingQueue(String qname,Object obj) throws Exception{
		if(queue.get(qname)==null){
			// An unknown name returns false without storing anything.
			return false;
		}
		// Blocks while the queue is full; a null obj throws NullPointerException.
		queue.get(qname).put(obj);
		
		return true;	
	}
	
	
	public static boolean isValidDate(String src, String matches) {
		boolean convertSuccess=true;    
        SimpleDateFormat format = new SimpleDateFormat(matches); 
        try { 
            // 设置lenient为false.   
            // 否则SimpleDateFormat会比较宽松地验证日期，比如2007/02/29会被接受，并转换成2007/03/01  
            format.setLenient(false); 
            // parse(String) only has to match a prefix, so a valid date followed by extra
            // characters still counts as valid.
            format.parse(src); 
        } catch (ParseException e) { 
            // 如果throw java.text.ParseException，就说明格式不对   
            convertSuccess=false; 
        }
        return convertSuccess; 
	}
	
	/**
	 * utf url解码
	 * @param url
	 * @return
	 */
	public static String decodeURL(String url){
		try {
			// "+" decodes to a space and %XX sequences decode as UTF-8 bytes; a malformed %
			// sequence throws IllegalArgumentException.
			return URLDecoder.decode(url, "UTF-8");			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 数字格式化，空值按0处理
	 * 
	 * @param value 输入值
	 * @param fws 小数点位数
	 * @return
	 */
	public static String decimalFormat2(Object value, int fws) {
		// Null or a whitespace-only string is replaced by "0", so a blank formats like zero with
		// fws decimal places.
		if (value == null||(value instanceof String && value.toString().trim().equals(""))) {
			value = "0";
		}
		return decimalFormat(value, fws);
	}
	
	/**
	 * 返回文件的大小 及行数
	 * @param path
	 * @param charset
	 * @return
	 */
	public static Map<String,Object> fileAtrri(String path,String charset){
		Map<String,Object> retval = new HashMap<String,Object>();
		File file = new File(path);
		// File.length gives 0 for a missing file, so "fsize" is always present.
		retval.put("fsize", file.length());
		
		String line = "";
		int flength = 0;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, charset);
			br = new BufferedReader(isr);
			// readLine also counts a final line with no terminator; an empty file gives 0.
			while((line = br.readLine())!=null){
				flength++;
			}
			// "flength" is set only on success; after an IOException the map holds only "fsize".
			retval.put("flength", flength);
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(isr);
			IOUtils.closeQuietly(fis);
		}

		return retval;
	}
	
	
	/**
	 * 新建文件
	 * @param path
	 * @return
	 */
	public static File file(String path){
		return new File(path);
	}
	/**
	 * 根据模板生成文件
	 * @param template 模板路径
	 * @param cache    保存页面元素的map
	 * @param outPut   生成文件路径
	 * @param encode   编码
	 * @throws IOException 
	 */
	public static void makeFileByTemplate(String template,Map<String, Object> cache,String outPut,String encode) throws IOException{
		TemplateUtil.makeFileByTemplate(template, cache, outPut, encode);
	}
	
	
	public static String getXmlValue(String xml,String tag){
		return XmlUtil.getXmlValue(xml, tag);
	}
	
	
	/**
	 * 异常栈转异常信息
	 * 
	 * @param e
	 * @return
	 */
	public static String exceptionToExceptionMsg(Exception e) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		String exceptionMessage = "";

		try {
			// The autoflushing PrintWriter pushes each printed line into buf.
			e.printStackTrace(new PrintWriter(buf, true));
			// Decoded with the platform default charset.
			exceptionMessage = buf.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				buf.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return exceptionMessage;
	}
	
	/**
	 * 创建禁止加载外部实体的SAXReader
	 */
	private static SAXReader createSafeReader() throws SAXException {
		// Turns off external general and parameter entities and loading of external DTDs, so
		// references in a DOCTYPE are not fetched; setFeature throws SAXException when the
		// underlying parser does not recognize a feature.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader;
	}
	
	/**
	 * 根据XPath查询获取匹配的第一个Element对象
	 * 
	 * @param xmlStr
	 * @param xPath
	 * @param charset
	 *            字符集，如"GBK"
	 * @return Element
	 */
	public static Element getElementByXPath(String xmlStr, String xPath,
			String charset) throws Exception {

		List elementList = null;
		Document xmlDoc = null;
		// Null or empty XML or XPath gives null without parsing.
		if (xmlStr == null || "".equals(xmlStr) || xPath == null
				|| "".equals(xPath)) {
			return null;
		}

		SAXReader reader = createSafeReader();

		// Encodes the text in charset and lets the parser decode the bytes by the XML declaration,
		// so charset should match the encoding that declaration names.
		xmlDoc = reader.read(new ByteArrayInputStream(xmlStr
				.getBytes(charset)));

		elementList = xmlDoc.selectNodes(xPath);

		if (elementList == null || elementList.size() < 1
				|| elementList.get(0) == null) {
			return null;
		}
		// The first node is cast to Element, so an XPath selecting an attribute or text node
		// throws ClassCastException.
		return (Element) elementList.get(0);
	}

	/**
	 * Stringize(将xml节点转换为String输出)
	 * 
	 * @param element
	 *            节点对象
	 * @param indent
	 *            缩进，仅在换行时生效
	 * @param newlines
	 *            是否换行
	 * @param charset
	 *            字符集，如"GBK"
	 * @return String
	 */

	public static String Stringize(Element element, String indent,
			boolean newlines, String charset) {
		XMLWriter writer = null;

		StringWriter out = null;
		try {
			OutputFormat formate = OutputFormat.createPrettyPrint(); // 美化格式
			// Keeps the root element on the same line as the XML declaration.
			formate.setNewLineAfterDeclaration(false);
			if (newlines) {
				// The indent applies only when newlines are enabled.
				formate.setIndent(indent);
			}
			formate.setNewlines(Boolean.valueOf(newlines));
			formate.setEncoding(charset);
			// Empty elements print as an open and close tag pair rather than self-closing.
			formate.setExpandEmptyElements(true);
			out = new StringWriter();
			writer = new XMLWriter(out, formate);
			// An element attached to a document prints its whole document, declaration included,
			// not just the element.
			if (element.getDocument() != null) {
				writer.write(element.getDocument());
			} else {
				// A detached element becomes the root of a new document before writing.
				Document doc = DocumentHelper.createDocument(element);
				writer.write(doc);
			}
		} catch (Exception e) {
			throw new InterfaceException("02803", e);
		} finally {

			try {
				if (out != null) {
					// Closing a StringWriter has no effect, so its content can still be read after
					// this block.
					out.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ioe) {
				throw new InterfaceException("02904", ioe);
			}
		}
		// Leading and trailing whitespace is trimmed from the result.
		return out.toString().trim();
	}

	/**
	 * Elementize(将String转换为xml节点输出)
	 * 
	 * @param xml
	 *            原文
	 * @return Element
	 */
	public static Element Elementize(String xml){
		try {
			// Reading from a StringReader means the characters are already decoded, so the
			// encoding in the XML declaration does not affect parsing.
			Document document = createSafeReader().read(new StringReader(xml));
			Element rt = document.getRootElement();
			return rt;
		} catch (Exception e) {
			// Any parse or setup failure becomes InterfaceException with code "02801".
			throw new InterfaceException("02801", e);
		}
		
	}
}
