package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 对象序列化到文件。<br>
 * 文件保存在类路径根目录的 serial 目录下：serial/&lt;name&gt;.ser（如 services、tasks、interfaces、javabean_xxx），
 * 热部署时用来与新配置比较。
 */
public class Serializable2FileUtil {

	private static final Logger logger = Logger.getLogger(Serializable2FileUtil.class);

	/** 序列化文件目录（类路径根目录下） */
	private static final String SERIAL_DIR = "serial";

	private static final String SUFFIX = ".ser";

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
			write(obj, name);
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
	public static void initObject(Object obj, String name) throws IOException {
		write(obj, name);
	}

	/**
	 * 从序列化文件读取对象
	 * 
	 * @return 文件不存在或无法读取（内容损坏、类已变化）时返回null
	 */
	public static synchronized Object readObject(String name) {
		File file = getSerialFile(name);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			ObjectInputStream ois = new ContextObjectInputStream(in);
			return ois.readObject();
		} catch (Exception e) {
			logger.warn("read serial file [" + file.getPath() + "] failed.", e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * 删除序列化文件
	 */
	public static synchronized void deleteSerialFile(String name) {
		File file = getSerialFile(name);
		if (file.exists() && !file.delete()) {
			logger.warn("delete serial file [" + file.getPath() + "] failed.");
		}
	}

	private static synchronized void write(Object obj, String name) throws IOException {
		File file = getSerialFile(name);
		File dir = file.getParentFile();
		if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
			throw new IOException("can not create directory [" + dir.getPath() + "]");
		}
		// 先写临时文件再替换，避免读到写了一半的文件
		File tmp = new File(dir, file.getName() + ".tmp");
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			oos.writeObject(obj);
			oos.flush();
		} catch (IOException e) {
			IOUtils.closeQuietly(oos);
			oos = null;
			tmp.delete();
			throw e;
		} finally {
			IOUtils.closeQuietly(oos);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static File getSerialFile(String name) {
		return new File(new File(getClasspathRoot(), SERIAL_DIR), name + SUFFIX);
	}

	/**
	 * 类路径根目录（第一个目录型类路径），没有时取工作目录
	 */
	private static File getClasspathRoot() {
		URL url = CommonFunctionUtils.getCommonURL("");
		File root = url == null ? null : FileUtils.toFile(url);
		return root == null ? new File(System.getProperty("user.dir")) : root;
	}

	/**
	 * 优先用线程上下文类加载器解析类（兼容运行时生成的类）
	 */
	private static class ContextObjectInputStream extends ObjectInputStream {

		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// 交给默认实现
				}
			}
			return super.resolveClass(desc);
		}
	}
}
