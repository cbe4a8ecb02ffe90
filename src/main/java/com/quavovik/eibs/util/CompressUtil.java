/*
 * Packs a file or directory into a zip or tar archive and unpacks such archives with
 * commons-compress. Every packing method first calls collect, which walks the source into an
 * ordered map from entry name to file, and then hands that map to write together with a zip or tar
 * output stream; directory entries end in "/" and carry only a header. Unpacking goes through the
 * entries in order and passes each one to extract, which refuses any name whose canonical path
 * falls outside the target directory. Because the map is complete before the output file is
 * opened, a missing source throws before any archive file is created.
 */
package com.quavovik.eibs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;

/**
 * zip / tar 压缩与解压（commons-compress）。<br>
 * 压缩参数：flg=true 只压缩文件夹下的内容，false 连同文件夹本级一起压缩（条目以文件夹名开头）；
 * iscontaincurrent=true 子文件夹内的文件按子文件夹路径存入，false 只以文件名存入（不保留子文件夹）。
 * 源为单个文件时条目即文件名。
 */
public class CompressUtil {

	/**
	 * 文件夹（或文件）压缩为zip，保留子文件夹结构
	 */
	public static void zipFile(String sourceDirectory, String zipFile, boolean flg) throws IOException {
		// iscontaincurrent defaults to true, so files in subfolders keep their folder path inside
		// the archive.
		zipFile(sourceDirectory, zipFile, flg, true);
	}

	/**
	 * 多个文件/文件夹压缩为一个zip，保留子文件夹结构
	 * 
	 * @param flg 对其中的文件夹：true 只压缩其内容，false 连同文件夹本级
	 */
	public static void zipFile(String[] srcPathNoList, String zipFile, boolean flg) throws IOException {
		// Insertion order is the order of the sources and of the walk. If two sources produce the
		// same entry name, the later file replaces the earlier one but keeps its position: with
		// flg=true, two folders that each hold a.txt yield a single "a.txt" entry, which holds the
		// second folder's file.
		Map<String, File> entries = new LinkedHashMap<String, File>();
		for (String src : srcPathNoList) {
			collect(new File(src), flg, true, entries);
		}
		write(new ZipArchiveOutputStream(mkParent(zipFile)), entries);
	}

	/**
	 * 文件夹（或文件）压缩为zip
	 */
	public static void zipFile(String sourceDirectory, String zipFile, boolean flg, boolean iscontaincurrent)
			throws IOException {
		Map<String, File> entries = new LinkedHashMap<String, File>();
		// Example: a folder in holding x.txt and sub/y.txt, with flg=false, gives the entries
		// "in/", "in/sub/y.txt", "in/x.txt". With iscontaincurrent=false the same folder gives
		// "in/", "in/y.txt", "in/x.txt".
		collect(new File(sourceDirectory), flg, iscontaincurrent, entries);
		write(new ZipArchiveOutputStream(mkParent(zipFile)), entries);
	}

	/**
	 * zip解压到目标文件夹（条目名按UTF-8，或按条目的Unicode扩展字段）
	 */
	public static void unzipFile(String zipFileName, String targetDirectory) throws IOException {
		// try-with-resources closes the archive even when extract throws part-way through.
		try (ZipFile zip = ZipFile.builder().setFile(new File(zipFileName)).get()) {
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				// Each entry's stream is closed before the next entry is opened.
				try (InputStream in = zip.getInputStream(entry)) {
					extract(entry, entry.getName(), in, targetDirectory);
				}
			}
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
		Map<String, File> entries = new LinkedHashMap<String, File>();
		collect(new File(sourceDirectory), flg, iscontaincurrent, entries);
		// Tar header names are written as UTF-8.
		TarArchiveOutputStream tos = new TarArchiveOutputStream(new FileOutputStream(mkParent(tarFileName)), "UTF-8");
		// Names longer than the classic tar name field are stored in POSIX extended headers
		// instead of making the write fail.
		tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		write(tos, entries);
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
		// Entries are read one after another from a single stream, so extract must consume the
		// current entry from tis before getNextEntry moves on.
		try (TarArchiveInputStream tis = new TarArchiveInputStream(new FileInputStream(tarFileName), "UTF-8")) {
			TarArchiveEntry entry;
			while ((entry = tis.getNextEntry()) != null) {
				String name = entry.getName();
				// The conversion applies to the whole relative path, including its folder parts,
				// and it runs before the containment check, so that check sees the converted name.
				if ("upper".equalsIgnoreCase(case_convert)) {
					name = name.toUpperCase();
				} else if ("lower".equalsIgnoreCase(case_convert)) {
					name = name.toLowerCase();
				}
				extract(entry, name, tis, targetDirectory);
			}
		}
	}

	private static File mkParent(String fileName) throws IOException {
		File file = new File(fileName);
		FileUtils.forceMkdirParent(file);
		return file;
	}

	/**
	 * 写入压缩包：条目名 -> 文件（文件夹条目以/结尾，只写条目）
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void write(ArchiveOutputStream aos, Map<String, File> entries) throws IOException {
		try {
			for (Map.Entry<String, File> e : entries.entrySet()) {
				// The entry is built from the file itself, so folders become directory entries and
				// files carry their size and modification time.
				aos.putArchiveEntry(aos.createArchiveEntry(e.getValue(), e.getKey()));
				if (e.getValue().isFile()) {
					FileUtils.copyFile(e.getValue(), aos);
				}
				aos.closeArchiveEntry();
			}
			// finish writes the archive's closing records (the zip central directory, the tar end
			// blocks) before the stream is closed.
			aos.finish();
		} finally {
			aos.close();
		}
	}

	/**
	 * 解出一个条目，拒绝落到目标文件夹之外的条目名
	 */
	private static void extract(ArchiveEntry entry, String name, InputStream in, String targetDirectory)
			throws IOException {
		File target = new File(targetDirectory);
		File out = new File(target, name);
		// Canonical paths resolve ".." and links. With target /out, the name "a/../../etc/f"
		// resolves to /etc/f and is rejected. Adding the separator keeps "/out2/f" from being
		// taken as inside "/out".
		String base = target.getCanonicalPath();
		String path = out.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(base + File.separator)) {
			throw new IOException("illegal entry name (outside target directory): " + entry.getName());
		}
		if (entry.isDirectory()) {
			FileUtils.forceMkdir(out);
		} else {
			FileUtils.copyToFile(in, out);
		}
	}

	/**
	 * 收集要压缩的条目：条目名 -> 文件
	 */
	private static void collect(File src, boolean flg, boolean keepStructure, Map<String, File> entries)
			throws IOException {
		// For the multi-source zip, this throws before any archive file is created.
		if (!src.exists()) {
			throw new IOException("source [" + src.getPath() + "] not exists.");
		}
		// A single file becomes one entry named after the file; flg and keepStructure play no
		// part.
		if (src.isFile()) {
			entries.put(src.getName(), src);
			return;
		}
		// With flg=false the folder's own name becomes the prefix of every entry, and "name/" is
		// added as the first entry.
		String prefix = flg ? "" : src.getName() + "/";
		if (!flg) {
			entries.put(prefix, src);
		}
		collectDir(src, prefix, keepStructure, entries);
	}

	private static void collectDir(File dir, String prefix, boolean keepStructure, Map<String, File> entries) {
		File[] children = dir.listFiles();
		// Sorting by path gives the same entry order whatever order the file system lists the
		// children in.
		Arrays.sort(children);
		for (File child : children) {
			if (!child.isDirectory()) {
				entries.put(prefix + child.getName(), child);
			} else if (keepStructure) {
				String sub = prefix + child.getName() + "/";
				// A non-empty subfolder gets no entry of its own, because its path already appears
				// in the names of its files.
				if (child.list().length == 0) {
					// 空文件夹也保留
					entries.put(sub, child);
				}
				collectDir(child, sub, true, entries);
			} else {
				// Flattened mode: files at every depth share the same prefix, so same-named files
				// from different subfolders collapse into one entry, and empty subfolders leave no
				// trace.
				collectDir(child, prefix, false, entries);
			}
		}
	}
}
