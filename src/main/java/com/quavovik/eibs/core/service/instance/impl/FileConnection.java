/*
 * Copies data between a file and the context's current object, choosing the direction from the
 * instance type: "in" reads the file named by the "path" property into the context, and "out"
 * writes the context object to that file. Reading yields a list of lines, a byte array or one
 * string, depending on the "type" property, and text is decoded with the connection definition's
 * encoding. Writing creates missing parent directories and either appends or overwrites. I/O
 * failures are rethrown as InterfaceException codes 00801 and 00802.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 文件（读取，写入）
 * 
 */
public class FileConnection extends AbsConnection {
	private static final String EXCEL_SUFFIX = "excel";
	private static final String XLS_EXCEL_SUFFIX = "xls";
	private static final String XLSX_EXCEL_SUFFIX = "xlsx";

	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		String type = getType();
		String path = getPropertyValue("path");
		// The two checks are independent, so a type other than "in" or "out" performs no I/O at
		// all.
		if (isRead(type)) {
			logger.debug(context, "读取文件[" + path + "].");
			try {
				doRead(path);
			} catch (IOException e) {
				throw new InterfaceException("00801", "read file error.", e);
			}
		}
		if (isWrite(type)) {
			logger.debug(context, "保存文件[" + path + "].");
			try {
				doWrite(path);
			} catch (IOException e) {
				throw new InterfaceException("00802", "write to file error.", e);
			}
		}
	}

	// 是否为读取
	private boolean isRead(String type) {
		return "in".equals(type);
	}

	// 是否为写入
	private boolean isWrite(String type) {
		return "out".equals(type);
	}

	// 读取文件
	private void doRead(String path) throws IOException {
		Object content = read(path);
		context.setObject(content);
	}

	// 写入文件
	private void doWrite(String path) throws IOException {
		File file = new File(path);
		// 是否追加写入，未配置时覆盖
		boolean append = Boolean.valueOf(this.getPropertyValue("append", true));
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// createNewFile does nothing when the file already exists; in overwrite mode the existing
		// file is truncated when write opens it with append set to false.
		if (!append || !file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new InterfaceException("00803", "create new file error.",
						e);
			}
		}
		Object obj = context.getObject();
		// An empty or null object only logs a warning and the write still runs, so an existing
		// file is still truncated in overwrite mode.
		if (obj == null || obj.toString().equals("")) {
			logger.warn(context, "No content to write.");

		}
		write(file, obj, append);
	}

	// 实际文件写入
	private void write(File file, Object content, boolean isAppend)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(file, isAppend);
		try {
			// Byte arrays are written unchanged with no encoding, and any other object is written
			// as its printed text in the connection encoding.
			if (content instanceof byte[]) {
				logger.info(context, "file 类型:二进制文件");
				IOUtils.write((byte[]) content, fos);
				logger.info(context, "文件长度是=" + ((byte[]) content).length);
			} else {
				PrintWriter pw = null;
				try {
					pw = new PrintWriter(new OutputStreamWriter(fos,
							connectionDef.getEncoding()), true);
					pw.print(content);
					pw.flush();
				} finally {
					// Closing the writer also closes fos, so the later close of fos is a quiet
					// second close.
					IOUtils.closeQuietly(pw);
				}
			}
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	// 实际读取文件
	private Object read(String path) throws IOException {
		BufferedReader br = null;
		FileInputStream fis = null;
		try {
			// "list" gives a List of lines and "byte" gives the raw bytes, while any other value,
			// including no value, gives the whole file as a single string.
			String type = getPropertyValue("type", true);
			fis = new FileInputStream(path);
			// 读取成List类型
			if ("list".equals(type)) {
				@SuppressWarnings("unchecked")
				List<String> list = IOUtils.readLines(fis,
						connectionDef.getEncoding());
				IOUtils.closeQuietly(fis);
				// 是否过滤某些行
				String filterLines = getPropertyValue("removeLines", true);
				if (!StringUtil.isEmpty(filterLines)) {
					// removeLines holds comma-separated zero-based line indexes. Those lines are
					// set to null first and removed afterwards, so deleting one line does not
					// shift the indexes of the others; for example "0,2" on [a, b, c, d] leaves
					// [b, d]. A non-numeric entry or an index past the end throws.
					String[] lines = filterLines.split(",");
					for (String line : lines) {
						list.set(Integer.parseInt(line), null);
					}
					list.removeIf(l -> l == null);
				}
				return list;
			}
			// 读取成Byte类型
			else if ("byte".equals(type)) {
				File file = new File(path);
				// The buffer is sized from the current file length, and readFully must fill it
				// completely, so it fails if the file is shorter than that size.
				int length = (int) file.length();
				byte[] bytes = new byte[length];
				IOUtils.readFully(fis, bytes);
				return bytes;
			} else {
				StringBuffer s = new StringBuffer();
				br = new BufferedReader(new InputStreamReader(fis,
						connectionDef.getEncoding()));
				int tempchar;
				while ((tempchar = br.read()) != -1) {
					s.append((char) tempchar);
				}
				return s.toString();
			}
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(br);
		}
	}

}
