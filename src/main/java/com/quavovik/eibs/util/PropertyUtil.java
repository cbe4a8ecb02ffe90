package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.helpers.LogLog;

/**
 * properties文件读写工具。<br>
 * 文件名按类路径根目录解析（与 {@link CommonFunctionUtils#getCommonURL(String)} 相同：
 * "sys.properties"、"cfg/config.properties" 等），类路径上找不到时再按文件系统路径（绝对路径或相对工作目录）查找。<br>
 * 读取结果按文件缓存，文件修改后自动重新加载。缺失的文件或键返回空串""（调用方均以 StringUtil.isEmpty 判断）。
 */
public class PropertyUtil {

	/** 已加载的文件：URL -> 缓存项 */
	private static final Map<String, Cached> CACHE = new ConcurrentHashMap<String, Cached>();

	/** 已告警过的缺失文件，避免每次读取都输出告警 */
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	private static class Cached {
		final long lastModified;
		final Properties props;

		Cached(long lastModified, Properties props) {
			this.lastModified = lastModified;
			this.props = props;
		}
	}

	/**
	 * 读取属性值，文件或键不存在时返回""，值去掉首尾空白。
	 * 
	 * @param fileName 类路径根目录下的相对路径，如 sys.properties
	 * @param key 键
	 */
	public static String getProperty(String fileName, String key) {
		Properties props = getCachedProperties(fileName);
		if (props == null || key == null) {
			return "";
		}
		String value = props.getProperty(key);
		return value == null ? "" : value.trim();
	}

	/**
	 * <b>方法名称：获取属性值</b><br>
	 * 同 {@link #getProperty(String, String)}
	 */
	public static String getPropertyValue(String name, String propertyname) {
		return getProperty(name, propertyname);
	}

	/**
	 * 读取整个properties文件（ISO-8859-1，支持\\uXXXX转义），返回副本。
	 * 
	 * @throws FileNotFoundException 文件不存在
	 */
	public static Properties getProperties(String fileName) throws IOException {
		return load(locateExisting(fileName), null);
	}

	/**
	 * 按指定编码读取整个properties文件，返回副本。
	 * 
	 * @param encode 文件编码，为空时按properties标准编码(ISO-8859-1)读取
	 * @throws FileNotFoundException 文件不存在
	 */
	public static Properties getProperties(String fileName, String encode) throws IOException {
		return load(locateExisting(fileName), encode);
	}

	/**
	 * <b>方法名称：修改属性文件</b><br>
	 * 修改（不存在则追加）一个键的值，保留文件中的其他行与注释；文件不存在时新建。
	 * 
	 * @return 写入成功返回true
	 */
	public static synchronized boolean setPropertyValue(String filePath, String keyName, String keyValue) {
		if (keyName == null) {
			return false;
		}
		try {
			URL url = locate(filePath);
			File file = url == null ? null : FileUtils.toFile(url);
			if (file == null) {
				file = new File(filePath);
			}
			List<String> lines = new ArrayList<String>();
			String lineSeparator = System.getProperty("line.separator");
			if (file.exists()) {
				String content = FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1);
				if (content.contains("\r\n")) {
					lineSeparator = "\r\n";
				} else if (content.contains("\n")) {
					lineSeparator = "\n";
				}
				lines = IOUtils.readLines(new StringReader(content));
			}
			String newLine = toPropertyLine(keyName, keyValue == null ? "" : keyValue);
			List<String> result = new ArrayList<String>();
			boolean replaced = false;
			for (int i = 0; i < lines.size(); i++) {
				// 组合续行（以奇数个反斜杠结尾的行）为一个逻辑行
				int end = i;
				while (endsWithContinuation(lines.get(end)) && end + 1 < lines.size()) {
					end++;
				}
				StringBuilder logical = new StringBuilder();
				for (int j = i; j <= end; j++) {
					logical.append(lines.get(j)).append('\n');
				}
				if (definesKey(logical.toString(), keyName)) {
					if (!replaced) {
						result.add(newLine);
						replaced = true;
					}
					// 重复定义的同名键一并去掉，否则后者会覆盖新值
				} else {
					for (int j = i; j <= end; j++) {
						result.add(lines.get(j));
					}
				}
				i = end;
			}
			if (!replaced) {
				result.add(newLine);
			}
			StringBuilder out = new StringBuilder();
			for (String line : result) {
				out.append(line).append(lineSeparator);
			}
			FileUtils.writeStringToFile(file, out.toString(), StandardCharsets.ISO_8859_1);
			CACHE.remove(file.toURI().toURL().toString());
			if (url != null) {
				CACHE.remove(url.toString());
			}
			return true;
		} catch (IOException e) {
			LogLog.warn("can not write property [" + keyName + "] to [" + filePath + "]", e);
			return false;
		}
	}

	private static boolean endsWithContinuation(String line) {
		int count = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			count++;
		}
		return count % 2 == 1;
	}

	private static boolean definesKey(String logicalLine, String key) throws IOException {
		String trimmed = logicalLine.trim();
		if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
			return false;
		}
		Properties p = new Properties();
		p.load(new StringReader(logicalLine));
		return p.containsKey(key);
	}

	/** 生成转义后的 key=value 行（非ISO-8859-1字符按\\uXXXX转义） */
	private static String toPropertyLine(String key, String value) throws IOException {
		Properties p = new Properties();
		p.setProperty(key, value);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		p.store(bos, null);
		for (String line : IOUtils.readLines(new StringReader(bos.toString("ISO-8859-1")))) {
			if (!line.startsWith("#")) {
				return line;
			}
		}
		return key + "=";
	}

	private static Properties getCachedProperties(String fileName) {
		if (fileName == null) {
			return null;
		}
		URL url = locate(fileName);
		if (url == null) {
			warnMissing(fileName);
			return null;
		}
		File file = FileUtils.toFile(url);
		if (file != null && !file.isFile()) {
			warnMissing(fileName);
			return null;
		}
		String cacheKey = url.toString();
		long lastModified = file == null ? 0L : file.lastModified();
		Cached cached = CACHE.get(cacheKey);
		if (cached != null && cached.lastModified == lastModified) {
			return cached.props;
		}
		try {
			Properties props = load(url, null);
			CACHE.put(cacheKey, new Cached(lastModified, props));
			WARNED.remove(fileName);
			return props;
		} catch (IOException e) {
			warnMissing(fileName);
			return null;
		}
	}

	private static void warnMissing(String fileName) {
		if (WARNED.add(fileName)) {
			LogLog.warn("properties file [" + fileName + "] not found or not readable.");
		}
	}

	/**
	 * 定位文件：先按类路径根目录，再按文件系统路径。
	 */
	private static URL locate(String fileName) {
		URL url = CommonFunctionUtils.getCommonURL(fileName);
		File file = url == null ? null : FileUtils.toFile(url);
		if (url == null || (file != null && !file.exists())) {
			File local = new File(fileName);
			if (local.exists()) {
				try {
					return local.toURI().toURL();
				} catch (MalformedURLException e) {
					// 保留类路径上的结果
				}
			}
		}
		return url;
	}

	private static URL locateExisting(String fileName) throws FileNotFoundException {
		URL url = fileName == null ? null : locate(fileName);
		File file = url == null ? null : FileUtils.toFile(url);
		if (url == null || (file != null && !file.isFile())) {
			throw new FileNotFoundException("properties file [" + fileName + "] not found.");
		}
		return url;
	}

	private static Properties load(URL url, String encode) throws IOException {
		Properties props = new Properties();
		URLConnection conn = url.openConnection();
		conn.setUseCaches(false);
		InputStream in = conn.getInputStream();
		try {
			if (StringUtil.isEmpty(encode)) {
				props.load(in);
			} else {
				Reader reader = new InputStreamReader(in, encode);
				props.load(reader);
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		return props;
	}
}
