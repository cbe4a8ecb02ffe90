package com.quavovik.eibs.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

/**
 * zip / tar 压缩与解压（commons-compress）。<br>
 * 压缩参数：flg=true 只压缩文件夹下的内容，false 连同文件夹本级一起压缩（条目以文件夹名开头）；
 * iscontaincurrent=true 子文件夹内的文件按子文件夹路径存入，false 只以文件名存入（不保留子文件夹）。
 * 源为单个文件时条目即文件名。tar 文件名以 .gz/.tgz 结尾时按 gzip 压缩/解压。
 */
public class CompressUtil {

	/**
	 * 文件夹（或文件）压缩为zip，保留子文件夹结构
	 */
	public static void zipFile(String sourceDirectory, String zipFile, boolean flg) throws IOException {
		zipFile(sourceDirectory, zipFile, flg, true);
	}

	/**
	 * 多个文件/文件夹压缩为一个zip，保留子文件夹结构
	 * 
	 * @param flg 对其中的文件夹：true 只压缩其内容，false 连同文件夹本级
	 */
	public static void zipFile(String[] srcPathNoList, String zipFile, boolean flg) throws IOException {
		File dest = new File(zipFile);
		List<Item> items = new ArrayList<Item>();
		for (String src : srcPathNoList) {
			items.addAll(collect(new File(src), flg, true, dest));
		}
		writeZip(items, dest);
	}

	/**
	 * 文件夹（或文件）压缩为zip
	 */
	public static void zipFile(String sourceDirectory, String zipFile, boolean flg, boolean iscontaincurrent)
			throws IOException {
		File dest = new File(zipFile);
		writeZip(collect(new File(sourceDirectory), flg, iscontaincurrent, dest), dest);
	}

	/**
	 * zip解压到目标文件夹（条目名按UTF-8，或按条目的Unicode扩展字段）
	 */
	public static void unzipFile(String zipFileName, String targetDirectory) throws IOException {
		File target = new File(targetDirectory);
		ZipFile zip = ZipFile.builder().setFile(new File(zipFileName)).get();
		try {
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				InputStream in = entry.isDirectory() ? null : zip.getInputStream(entry);
				try {
					extract(entry, entry.getName(), in, target);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * 文件夹（或文件）打包为tar，保留子文件夹结构
	 */
	public static void tarFile(String sourceDirectory, String tarFileName, boolean flg) throws IOException {
		tarFile(sourceDirectory, tarFileName, flg, true);
	}

	/**
	 * 文件夹（或文件）打包为tar
	 */
	public static void tarFile(String sourceDirectory, String tarFileName, boolean flg, boolean iscontaincurrent)
			throws IOException {
		File dest = new File(tarFileName);
		List<Item> items = collect(new File(sourceDirectory), flg, iscontaincurrent, dest);
		mkParent(dest);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
		if (isGzip(tarFileName)) {
			out = new GZIPOutputStream(out);
		}
		TarArchiveOutputStream tos = new TarArchiveOutputStream(out, "UTF-8");
		try {
			tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			for (Item item : items) {
				TarArchiveEntry entry = new TarArchiveEntry(item.file, item.name);
				writeEntry(tos, entry, item);
			}
			tos.finish();
		} finally {
			tos.close();
		}
	}

	/**
	 * tar解压到目标文件夹
	 */
	public static void untarFile(String tarFileName, String targetDirectory) throws IOException {
		untarFile(tarFileName, targetDirectory, null);
	}

	/**
	 * tar解压到目标文件夹
	 * 
	 * @param case_convert 文件名转换："upper" 转大写，"lower" 转小写，其它（含空）不转换
	 */
	public static void untarFile(String tarFileName, String targetDirectory, String case_convert) throws IOException {
		File target = new File(targetDirectory);
		InputStream in = new BufferedInputStream(new FileInputStream(tarFileName));
		try {
			if (isGzip(tarFileName)) {
				in = new GZIPInputStream(in);
			}
			TarArchiveInputStream tis = new TarArchiveInputStream(in, "UTF-8");
			TarArchiveEntry entry;
			while ((entry = tis.getNextEntry()) != null) {
				if (!entry.isDirectory() && !entry.isFile()) {
					// 链接、设备等特殊条目不解出
					continue;
				}
				extract(entry, convertCase(entry.getName(), case_convert), tis, target);
			}
		} finally {
			in.close();
		}
	}

	private static String convertCase(String name, String caseConvert) {
		if (caseConvert == null) {
			return name;
		}
		String c = caseConvert.trim().toLowerCase(Locale.ENGLISH);
		if ("upper".equals(c) || "uppercase".equals(c)) {
			return name.toUpperCase(Locale.ENGLISH);
		}
		if ("lower".equals(c) || "lowercase".equals(c)) {
			return name.toLowerCase(Locale.ENGLISH);
		}
		return name;
	}

	private static boolean isGzip(String fileName) {
		String n = fileName.toLowerCase(Locale.ENGLISH);
		return n.endsWith(".gz") || n.endsWith(".tgz");
	}

	private static void writeZip(List<Item> items, File dest) throws IOException {
		mkParent(dest);
		ZipArchiveOutputStream zos = new ZipArchiveOutputStream(dest);
		try {
			zos.setEncoding("UTF-8");
			for (Item item : items) {
				ZipArchiveEntry entry = new ZipArchiveEntry(item.file, item.name);
				writeEntry(zos, entry, item);
			}
			zos.finish();
		} finally {
			zos.close();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void writeEntry(ArchiveOutputStream aos, ArchiveEntry entry, Item item) throws IOException {
		aos.putArchiveEntry(entry);
		if (item.file.isFile()) {
			InputStream in = new FileInputStream(item.file);
			try {
				IOUtils.copy(in, aos);
			} finally {
				in.close();
			}
		}
		aos.closeArchiveEntry();
	}

	/**
	 * 解出一个条目，拒绝落到目标文件夹之外的条目名
	 */
	private static void extract(ArchiveEntry entry, String name, InputStream in, File target) throws IOException {
		File out = new File(target, name);
		String base = target.getCanonicalPath() + File.separator;
		if (!(out.getCanonicalPath() + File.separator).startsWith(base)) {
			throw new IOException("illegal entry name (outside target directory): " + entry.getName());
		}
		if (entry.isDirectory()) {
			if (!out.isDirectory() && !out.mkdirs()) {
				throw new IOException("can not create directory " + out);
			}
			return;
		}
		mkParent(out);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
		try {
			IOUtils.copy(in, os);
		} finally {
			os.close();
		}
		Date modified = entry.getLastModifiedDate();
		if (modified != null && modified.getTime() > 0) {
			out.setLastModified(modified.getTime());
		}
	}

	private static void mkParent(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("can not create directory " + parent);
		}
	}

	/** 要写入压缩包的文件（或文件夹）及其条目名 */
	private static class Item {
		final File file;
		final String name;

		Item(File file, String name) {
			this.file = file;
			this.name = name;
		}
	}

	/**
	 * 收集要压缩的条目
	 * 
	 * @param exclude 压缩包本身（位于源文件夹内时不压缩它）
	 */
	private static List<Item> collect(File src, boolean flg, boolean keepStructure, File exclude) throws IOException {
		if (!src.exists()) {
			throw new IOException("source [" + src.getPath() + "] not exists.");
		}
		List<Item> items = new ArrayList<Item>();
		if (src.isFile()) {
			items.add(new Item(src, src.getName()));
			return items;
		}
		String prefix = "";
		if (!flg) {
			prefix = src.getName() + "/";
			items.add(new Item(src, prefix));
		}
		String excludePath = exclude.getCanonicalPath();
		collectDir(src, prefix, keepStructure, excludePath, items, new HashSet<String>());
		return items;
	}

	private static void collectDir(File dir, String prefix, boolean keepStructure, String excludePath,
			List<Item> items, Set<String> names) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("can not list directory " + dir);
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.getCanonicalPath().equals(excludePath)) {
				continue;
			}
			if (child.isDirectory()) {
				String sub = keepStructure ? prefix + child.getName() + "/" : prefix;
				File[] grand = child.listFiles();
				if (keepStructure && grand != null && grand.length == 0) {
					// 空文件夹也保留
					items.add(new Item(child, sub));
				}
				collectDir(child, sub, keepStructure, excludePath, items, names);
			} else {
				String name = prefix + child.getName();
				if (!names.add(name)) {
					throw new IOException("duplicate entry name [" + name + "] (file " + child.getPath() + ")");
				}
				items.add(new Item(child, name));
			}
		}
	}
}
