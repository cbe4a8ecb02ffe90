package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * 运行时类路径：把类路径根目录下的目录（如 classes）登记为动态类路径，
 * 并用独立的类加载器加载运行时在这些目录中生成（编译）的类。
 */
public class ClassPathUpdater {

	/** 登记的动态类路径目录 */
	private static final Set<File> dirs = new LinkedHashSet<File>();

	/** 当前的动态类加载器，登记新目录后重建 */
	private static URLClassLoader loader;

	/**
	 * 把类路径根目录下的相对目录登记为动态类路径（目录不存在时不创建，由调用方按需创建；加载器在加载时才查找目录）。
	 * 
	 * @param relativePath 相对类路径根目录的目录，如 classes、cfg/beans
	 * @return 该目录的绝对路径（不以分隔符结尾）
	 */
	public static synchronized String addClasspath(String relativePath) {
		File dir = new File(FileUtils.toFile(CommonFunctionUtils.getCommonURL("")), relativePath).getAbsoluteFile();
		if (dirs.add(dir)) {
			loader = null;
		}
		return dir.getPath();
	}

	/**
	 * 加载类：先委托给上下文类加载器（普通类路径），再在登记的动态类路径目录中查找。
	 * 
	 * @param className 类全名
	 * @throws ClassNotFoundException 找不到类
	 */
	public static synchronized Class<?> dynamicLoadClass(String className) throws ClassNotFoundException {
		if (loader == null) {
			URL[] urls = new URL[dirs.size()];
			int i = 0;
			for (File dir : dirs) {
				try {
					// 以 / 结尾的 file: URL 按目录处理
					urls[i++] = new URL(dir.toURI().toURL() + (dir.isDirectory() ? "" : "/"));
				} catch (MalformedURLException e) {
					throw new IllegalArgumentException("illegal class path: " + dir, e);
				}
			}
			loader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
		}
		return Class.forName(className.trim(), true, loader);
	}
}
