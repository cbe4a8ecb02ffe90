/*
 * Java-serializes objects to serial/<name>.ser under the classpath root and reads or deletes them,
 * with hotDeploy as a static switch for callers. The synchronized methods share the class lock, so
 * within this JVM a write, read or delete of the files does not interleave with another.
 * writeObject only wraps initObject and logs its failure; readObject returns null instead of
 * throwing.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 对象序列化到文件。<br>
 * 文件保存在类路径根目录的 serial 目录下：serial/&lt;name&gt;.ser（如 services、tasks、interfaces、javabean_xxx），
 * 热部署时用来与新配置比较。
 */
public class Serializable2FileUtil {

	private static final Logger logger = Logger.getLogger(Serializable2FileUtil.class);

	/** services.xml 中 services 节点 hotDeploy="on" 时为true：开启热部署，配置变化时保存/比较序列化文件 */
	public static volatile boolean hotDeploy = false;

	/**
	 * 序列化对象到文件，失败时记录日志（不抛出异常）。
	 * 
	 * @param obj 需可序列化
	 * @param name 文件名（不含目录与扩展名）
	 */
	public static void writeObject(Object obj, String name) {
		try {
			initObject(obj, name);
		} catch (IOException e) {
			logger.error("serialize [" + name + "] to file failed.", e);
		}
	}

	/**
	 * 生成（覆盖）对象的序列化文件，失败时抛出异常。
	 * 
	 * @param obj 需可序列化
	 * @param name 文件名（不含目录与扩展名）
	 * @throws IOException 对象不可序列化或写文件失败
	 */
	public static synchronized void initObject(Object obj, String name) throws IOException {
		// openOutputStream creates the serial directory when missing and truncates an existing
		// file, so an object that fails to serialize leaves a partial file that readObject later
		// answers with null.
		try (ObjectOutputStream oos = new ObjectOutputStream(FileUtils.openOutputStream(getSerialFile(name)))) {
			oos.writeObject(obj);
		}
	}

	/**
	 * 从序列化文件读取对象
	 * 
	 * @return 文件不存在或无法读取（内容损坏、类已变化）时返回null
	 */
	public static synchronized Object readObject(String name) {
		File file = getSerialFile(name);
		// isFile also rules out a directory that happens to be named <name>.ser.
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream ois = new ObjectInputStream(FileUtils.openInputStream(file))) {
			return ois.readObject();
		} catch (Exception e) {
			logger.warn("read serial file [" + file.getPath() + "] failed.", e);
			return null;
		}
	}

	/**
	 * 删除序列化文件
	 */
	public static synchronized void deleteSerialFile(String name) {
		FileUtils.deleteQuietly(getSerialFile(name));
	}

	private static File getSerialFile(String name) {
		// getCommonURL("") resolves the classpath root; the name is joined under serial/, so a
		// name containing '/' reaches a subfolder.
		return new File(FileUtils.toFile(CommonFunctionUtils.getCommonURL("")), "serial/" + name + ".ser");
	}
}
