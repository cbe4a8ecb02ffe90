/*
 * Keeps a set of registered directories and one URLClassLoader over them, whose parent is the
 * context class loader, so that classes written into those directories at run time can be loaded
 * and reloaded. The loader is built lazily. It is discarded when a new directory is registered, or
 * when a class file's modification time differs from the time recorded when the current loader
 * loaded it; the next lookup then builds a fresh loader. The public methods synchronize on the
 * class, so the directory set, the loader and the time map change together.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * 运行时类路径：把类路径根目录下的目录（如 classes）登记为动态类路径，
 * 并用独立的类加载器加载运行时在这些目录中生成（编译）的类。<br>
 * 某个类的 .class 文件被重新生成后，下一次 {@link #dynamicLoadClass(String)} 会换用新的类加载器，加载到新版本。
 */
public class ClassPathUpdater {

	/** 登记的动态类路径目录 */
	private static final Set<File> dirs = new LinkedHashSet<File>();

	/** 当前的动态类加载器，目录登记变化或类文件重新生成后重建 */
	private static URLClassLoader loader;

	/** 已由当前加载器加载的动态类 -> 加载时 .class 文件的修改时间 */
	private static final Map<String, Long> loadedStamps = new HashMap<String, Long>();

	/**
	 * 把类路径根目录下的相对目录登记为动态类路径（目录不存在时不创建，由调用方按需创建；加载器在加载时才查找目录）。
	 * 
	 * @param relativePath 相对类路径根目录的目录，如 classes、cfg/beans
	 * @return 该目录的绝对路径（不以分隔符结尾）
	 */
	public static synchronized String addClasspath(String relativePath) {
		// A null path registers the root itself; for example, "classes" becomes <root>/classes.
		// Paths are made absolute but not normalized, so the set tells directories apart by their
		// path text.
		File dir = new File(getClasspathRoot(), relativePath == null ? "" : relativePath).getAbsoluteFile();
		// Only a newly added directory resets the loader. Registering the same path again keeps
		// the current loader and the classes it has already loaded.
		if (dirs.add(dir)) {
			resetLoader();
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
		if (className == null) {
			throw new ClassNotFoundException("class name is null");
		}
		String name = className.trim();
		// When several directories hold the class file, the first in registration order wins.
		File classFile = findClassFile(name);
		if (classFile != null) {
			Long stamp = loadedStamps.get(name);
			// Only a class with a recorded time can trigger a reset, so a first load or an
			// unchanged file keeps the loader. A reset also clears every time, so each dynamic
			// class is loaded again, on demand, by the new loader.
			if (stamp != null && stamp.longValue() != classFile.lastModified()) {
				// 类文件已重新生成
				resetLoader();
			}
		}
		// Delegation goes to the parent first, so a class that is also on the normal class path
		// comes from there and not from the registered directory.
		Class<?> clazz = Class.forName(name, true, getLoader());
		// A time is recorded only when the dynamic loader itself defined the class. A class served
		// by the parent records nothing, so changes to its file never trigger a reload.
		if (classFile != null && clazz.getClassLoader() == loader) {
			loadedStamps.put(name, classFile.lastModified());
		}
		return clazz;
	}

	private static File findClassFile(String className) {
		// For example, com.a.B is looked up as com/a/B.class under each registered directory.
		String relative = className.replace('.', File.separatorChar) + ".class";
		for (File dir : dirs) {
			File f = new File(dir, relative);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	private static URLClassLoader getLoader() {
		if (loader == null) {
			// Directories enter the URL array in registration order, which is also the loader's
			// search order.
			URL[] urls = new URL[dirs.size()];
			int i = 0;
			for (File dir : dirs) {
				try {
					// 以 / 结尾的 file: URL 按目录处理
					String u = dir.toURI().toURL().toString();
					// URLClassLoader treats a URL ending in "/" as a directory and any other URL
					// as a JAR. A directory that does not exist yet yields a URI without the
					// trailing slash, so one is added.
					urls[i++] = new URL(u.endsWith("/") ? u : u + "/");
				} catch (MalformedURLException e) {
					throw new IllegalArgumentException("illegal class path: " + dir, e);
				}
			}
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			// When the thread has no context class loader, the loader of this class becomes the
			// parent.
			if (parent == null) {
				parent = ClassPathUpdater.class.getClassLoader();
			}
			loader = new URLClassLoader(urls, parent);
		}
		return loader;
	}

	private static void resetLoader() {
		// 旧加载器不关闭：已加载的类可能仍在使用，其资源随类卸载回收
		loader = null;
		// The recorded times describe classes of the discarded loader, so they are cleared
		// together with it.
		loadedStamps.clear();
	}

	/**
	 * 类路径根目录（第一个目录型类路径），没有时取工作目录
	 */
	private static File getClasspathRoot() {
		// FileUtils.toFile returns null for a URL that is not file:, and a null URL is handled the
		// same way; both fall back to the working directory.
		URL url = CommonFunctionUtils.getCommonURL("");
		File root = url == null ? null : FileUtils.toFile(url);
		return root == null ? new File(System.getProperty("user.dir")) : root;
	}
}
