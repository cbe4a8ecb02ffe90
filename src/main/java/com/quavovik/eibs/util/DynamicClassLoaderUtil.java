/*
 * Loads classes from a directory through a new DynamicClassLoader whose parent is the thread's
 * context class loader, optionally creates an instance, and compiles a source directory into an
 * output directory with DynamicCompiler. Each loadClass call builds its own loader, so loading the
 * same name twice yields two classes from different loaders. The compiler receives UTF-8 as the
 * encoding and the running JVM's java.class.path as the classpath, so sources can refer to classes
 * already on it. compile reports its outcome only as a boolean plus console output.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.bean.DynamicClassLoader;
import com.quavovik.eibs.bean.DynamicCompiler;

import java.io.File;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

/**
 * 类加载器工具类
 */
public class DynamicClassLoaderUtil
{

	/**
	 * 加载类实例
	 * @param classpath
	 * @param className
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public static Object loadInstance(String classpath, String className) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException
	{
		// newInstance runs the no-argument constructor, so a class without an accessible one fails
		// here with InstantiationException or IllegalAccessException.
		return loadClass(classpath, className).newInstance();
	}

	/**
	 * 加载class
	 * @param classpath
	 * @param className
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public static Class<?> loadClass(String classpath, String className) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException
	{
		// Callers pass the plain class name; the suffix is added here, so com.quavovik.cn.Person
		// reaches the loader as com.quavovik.cn.Person.class.
		className += ".class";
		Class<?> c = new DynamicClassLoader(Thread.currentThread().getContextClassLoader()).loadClass(classpath, className);
		return c;
	}

	/**
	 * 编译类
	 * @param buildpath 源代码路径
	 * @param despath 编译后路径
	 * @return
	 */
	public static boolean compile(String buildpath, String despath)
	{
		try
		{
			File fp = new File(despath);
			// The output directory and any missing parents are created before compiling.
			if (!fp.exists())
			{
				fp.mkdirs();
			}

			DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
			DynamicCompiler dynamicCompilerUtil = new DynamicCompiler();
			boolean compilerResult = dynamicCompilerUtil.compiler("UTF-8", System.getProperty("java.class.path"), buildpath, "", despath,
					diagnostics);
			if (compilerResult)
			{
				System.out.println("----编译成功-----");
				return true;
			} else
			{
				System.out.println("+++++编译失败++++++");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached after a failed compile and after any exception, so false covers both cases.
		return false;
	}

	/**
	 * 测试方法
	 * @param arguments
	 * @throws Exception
	 */
	public static void main(String[] arguments) throws Exception
	{
		String classPath = "D:/Program/workspace64/TestWebService/bin/";
		String className = "com.quavovik.cn.Person";
		DynamicClassLoaderUtil.loadClass(classPath, className);
		DynamicClassLoaderUtil.compile("e:/src", "e:/src1");

	}
}
