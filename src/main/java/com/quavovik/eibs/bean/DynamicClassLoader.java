package com.quavovik.eibs.bean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
	 * @param classpath class根目录（可带file:前缀）
	 * @param className 类全名，可带.class后缀
	 * @return Class
	 * @throws ClassNotFoundException
	 */
	public Class<?> loadClass(String classpath, String className)
			throws ClassNotFoundException {
		String path = classpath;
		if (path.startsWith("file:"))
			path = path.substring(5);
		this.classpath = new File(path);
		String name = className;
		if (name.endsWith(".class"))
			name = name.substring(0, name.length() - 6);
		Class<?> c = loadClass(name, true);
		return c;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				File file = classFile(name);
				if (file != null && file.isFile())
					c = define(name, file);
				else
					c = super.loadClass(name, false);
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		File file = classFile(name);
		if (file == null || !file.isFile())
			throw new ClassNotFoundException(name);
		return define(name, file);
	}

	private File classFile(String name) {
		if (classpath == null)
			return null;
		return new File(classpath, name.replace('.', File.separatorChar) + ".class");
	}

	private Class<?> define(String name, File file) throws ClassNotFoundException {
		try {
			byte[] b = Files.readAllBytes(file.toPath());
			return defineClass(name, b, 0, b.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
