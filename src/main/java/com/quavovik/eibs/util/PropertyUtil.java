/*
 * Reads and edits properties files located through CommonFunctionUtils.getCommonURL. Each read
 * loads a fresh Properties, either from the stream in the standard ISO-8859-1 form or through a
 * Reader for a named charset, and getProperty turns any IOException or missing key into "".
 * setPropertyValue edits the file line by line so other lines and comments survive, and the class
 * lock serializes concurrent edits.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * properties文件读写工具。<br>
 * 文件名按类路径根目录解析（{@link CommonFunctionUtils#getCommonURL(String)}："sys.properties"、"cfg/config.properties" 等），
 * 每次读取都重新加载文件。缺失的文件或键返回空串""（调用方均以 StringUtil.isEmpty 判断）。
 */
public class PropertyUtil {

	/**
	 * 读取属性值，文件或键不存在时返回""，值去掉首尾空白。
	 * 
	 * @param fileName 类路径根目录下的相对路径，如 sys.properties
	 * @param key 键
	 */
	public static String getProperty(String fileName, String key) {
		try {
			String value = getProperties(fileName).getProperty(key);
			return value == null ? "" : value.trim();
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * <b>方法名称：获取属性值</b><br>
	 * 同 {@link #getProperty(String, String)}
	 */
	public static String getPropertyValue(String name, String propertyname) {
		return getProperty(name, propertyname);
	}

	/**
	 * 读取整个properties文件（ISO-8859-1，支持\\uXXXX转义）。
	 */
	public static Properties getProperties(String fileName) throws IOException {
		return getProperties(fileName, null);
	}

	/**
	 * 按指定编码读取整个properties文件。
	 * 
	 * @param encode 文件编码，为空时按properties标准编码(ISO-8859-1)读取
	 */
	public static Properties getProperties(String fileName, String encode) throws IOException {
		Properties props = new Properties();
		try (InputStream in = CommonFunctionUtils.getCommonURL(fileName).openStream()) {
			if (StringUtil.isEmpty(encode)) {
				props.load(in);
			} else {
				props.load(new InputStreamReader(in, encode));
			}
		}
		return props;
	}

	/**
	 * <b>方法名称：修改属性文件</b><br>
	 * 修改（不存在则追加）一个键的值，保留文件中的其他行与注释；文件不存在时新建。
	 * 
	 * @return 写入成功返回true
	 */
	public static synchronized boolean setPropertyValue(String filePath, String keyName, String keyValue) {
		try {
			File file = FileUtils.toFile(CommonFunctionUtils.getCommonURL(filePath));
			List<String> lines = file.exists() ? FileUtils.readLines(file, StandardCharsets.ISO_8859_1)
					: new ArrayList<String>();
			// 用Properties.store生成转义后的 key=value 行（非ISO-8859-1字符按\\uXXXX转义），其首行为日期注释
			Properties p = new Properties();
			p.setProperty(keyName, keyValue == null ? "" : keyValue);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			p.store(bos, null);
			String[] stored = bos.toString("ISO-8859-1").trim().split("\\R");
			String newLine = stored[stored.length - 1];
			boolean replaced = false;
			// Each line is parsed on its own as a properties text, so comments and blank lines
			// match no key; only the first line defining keyName is replaced and later lines with
			// the same key are left as they are.
			for (int i = 0; i < lines.size() && !replaced; i++) {
				Properties line = new Properties();
				line.load(new StringReader(lines.get(i)));
				if (line.containsKey(keyName)) {
					lines.set(i, newLine);
					replaced = true;
				}
			}
			// A key found on no line is appended at the end, or becomes the only line of a new
			// file.
			if (!replaced) {
				lines.add(newLine);
			}
			// writeLines creates missing parent directories and ends each line with the platform
			// line separator.
			FileUtils.writeLines(file, "ISO-8859-1", lines);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
