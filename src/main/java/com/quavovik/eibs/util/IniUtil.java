package com.quavovik.eibs.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ini 文件解析
 */
public class IniUtil {

	/**
	 * 解析ini文件的行：[节名] 开始一节，其后的 key=value 行属于该节；
	 * 以 ; 或 # 开头的行、空行与第一个节之前的行忽略；键、值去掉首尾空白，以第一个 = 分隔，值中可以含 = 与 : ；
	 * 同一节内重复的键后者覆盖前者。
	 * 
	 * @param lines ini 文件的各行
	 * @return 节名 -> (键 -> 值(String))，保持文件中的顺序
	 */
	public static Map<String, Map<String, Object>> initINIFileX(List<String> lines) {
		Map<String, Map<String, Object>> sections = new LinkedHashMap<String, Map<String, Object>>();
		Map<String, Object> current = null;
		for (String raw : lines) {
			// 去掉UTF-8文件开头的BOM
			String line = raw.replace("\uFEFF", "").trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				current = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(),
						k -> new LinkedHashMap<String, Object>());
				continue;
			}
			int sep = line.indexOf('=');
			if (current == null || sep <= 0 || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			current.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
		}
		return sections;
	}
}
