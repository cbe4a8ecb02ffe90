/*
 * Defines classes straight from .class files under a chosen root directory before asking the
 * parent loader, so freshly compiled classes win over copies the parent could see. The public
 * loadClass(classpath, className) sets the root and strips the .class suffix; the overridden
 * loadClass then reads and defines the bytes, and delegates to the parent only when no such file
 * exists.
 */
package com.quavovik.eibs.bean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;

/**
 * 动态类加载器：从指定目录加载（重新加载）编译好的class，
 * 该目录中的类优先于父加载器加载，其余类交给父加载器。
 * 每次重新加载需要新建一个加载器。
 */
public class DynamicClassLoader extends ClassLoader {
	/**
	 * class根目录
	 */
	private File classpath;

	public DynamicClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * 从classpath目录加载类
	 * 
	 * @param classpath class根目录
	 * @param className 类全名，带.class后缀
	 * @return Class
	 * @throws ClassNotFoundException
	 */
	public Class<?> loadClass(String classpath, String className) throws ClassNotFoundException {
		this.classpath = new File(classpath);
		return loadClass(StringUtils.removeEnd(className, ".class"), true);
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> c = findLoadedClass(name);
		File file = new File(classpath, name.replace('.', File.separatorChar) + ".class");
		// Example: root out and name a.b.C map to out/a/b/C.class. A class this loader has already
		// defined is reused, because defining the same name twice in one loader would fail.
		if (c == null && file.isFile()) {
			try {
				byte[] b = Files.readAllBytes(file.toPath());
				c = defineClass(name, b, 0, b.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
		if (c == null)
			c = super.loadClass(name, false);
		if (resolve)
			resolveClass(c);
		return c;
	}
}
