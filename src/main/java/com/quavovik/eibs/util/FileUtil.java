/*
 * Static helpers over java.io.File and Commons IO that copy a file or directory into a folder,
 * delete recursively, list a directory's entries oldest-first and list the names of plain files
 * matching a regex. Failures come back as values rather than exceptions: copyFile logs and returns
 * false, and a path that cannot be listed yields an empty array or list.
 */
package com.quavovik.eibs.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.log4j.Logger;

/**
 * 文件工具类
 */
public class FileUtil {

	private static final Logger logger = Logger.getLogger(FileUtil.class);

	/**
	 * 去掉扩展名的文件名，如 a.xml 得到 a
	 */
	public static String getFileName(String fileName) {
		return FilenameUtils.getBaseName(fileName);
	}

	/**
	 * <b>方法名称：复制文件</b><br>
	 * 把文件（或目录）复制到目标文件夹下，目标文件夹不存在时创建。
	 * 
	 * @return 成功返回true，源文件不存在或复制失败返回false
	 */
	public static boolean copyFile(String resFilePath, String distFolder) {
		File src = new File(resFilePath);
		try {
			File dest = new File(distFolder);
			// A directory is copied as a new subfolder, dest/<srcName>, rather than merged into
			// dest, while a plain file lands as dest/<srcName> directly.
			if (src.isDirectory()) {
				FileUtils.copyDirectoryToDirectory(src, dest);
			} else {
				FileUtils.copyFileToDirectory(src, dest);
			}
			return true;
		} catch (IOException e) {
			logger.error("copy file [" + resFilePath + "] to [" + distFolder + "] failed.", e);
			return false;
		}
	}

	/**
	 * <b>方法名称：删除文件</b><br>
	 * 删除文件；为目录时连同其内容一起删除。
	 * 
	 * @return 删除成功返回true，不存在或删除失败返回false
	 */
	public static boolean deleteFile(String filePath) {
		return FileUtils.deleteQuietly(new File(filePath));
	}

	/**
	 * 目录下的文件按最后修改时间升序排序（最早修改的在前）
	 * 
	 * @param filePath 目录
	 * @return 排序后的文件，目录不存在时返回空数组
	 */
	public static File[] fileLastModifiedSort(String filePath) {
		// listFiles returns null when the path is not a directory or cannot be read, hence the
		// empty result instead of an exception.
		File[] files = new File(filePath).listFiles();
		if (files == null) {
			return new File[0];
		}
		// Arrays.sort on objects is stable, so files with equal timestamps keep the order
		// listFiles gave them.
		Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
		return files;
	}

	/**
	 * <b>方法名称：指定目录正则匹配</b><br>
	 * 目录下（不含子目录）文件名整体匹配正则的文件名列表，按名称排序。
	 * 
	 * @return 文件名列表，目录不存在时返回空列表
	 */
	public static List<String> getFileNamesByRegex(String path, String regex) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(path).listFiles();
		if (files == null) {
			return names;
		}
		Pattern pattern = Pattern.compile(regex);
		for (File file : files) {
			// matches() needs the whole name to fit the pattern, so "a.*" takes "a.txt" but "txt"
			// takes nothing; directories are skipped.
			if (file.isFile() && pattern.matcher(file.getName()).matches()) {
				names.add(file.getName());
			}
		}
		// Natural String order, so "file10" sorts before "file2".
		Collections.sort(names);
		return names;
	}
}
