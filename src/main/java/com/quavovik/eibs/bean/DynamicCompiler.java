/*
 * Compiles every .java file found recursively under a directory with the platform's system Java
 * compiler and writes the classes to a target directory. Diagnostics go to the caller's collector,
 * and the boolean result reports whether compilation succeeded. An empty directory returns false
 * without invoking the compiler.
 */
package com.quavovik.eibs.bean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

/**
 * 动态编译：用javax.tools编译目录下生成的java源文件
 */
public class DynamicCompiler {

	/**
	 * 编译filePath下（含子目录）的全部java源文件
	 * 
	 * @param encoding 源文件编码
	 * @param jars 编译用的classpath（通常为java.class.path）
	 * @param filePath 要编译的源文件所在目录
	 * @param sourceDir 查找被引用源文件的目录（-sourcepath），为空时不设置
	 * @param targetDir class输出目录（-d）
	 * @param diagnostics 收集编译信息
	 * @return 编译成功返回true，没有源文件或编译出错返回false
	 * @throws IOException
	 */
	public boolean compiler(String encoding, String jars, String filePath,
			String sourceDir, String targetDir,
			DiagnosticCollector<JavaFileObject> diagnostics) throws IOException {
		Collection<File> sourceFiles = FileUtils.listFiles(new File(filePath), new String[] { "java" }, true);
		if (sourceFiles.isEmpty())
			return false;

		// 输出目录中已编译的类也可以被引用
		List<String> options = new ArrayList<String>(Arrays.asList("-encoding", encoding,
				"-classpath", jars + File.pathSeparator + targetDir, "-d", targetDir, "-proc:none"));
		// The options so far turn off annotation processing with -proc:none and use -d to place
		// classes by package, so p.q.R becomes targetDir/p/q/R.class. -sourcepath is added only
		// when sourceDir is non-empty.
		if (!sourceDir.isEmpty()) {
			options.add("-sourcepath");
			options.add(sourceDir);
		}

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// try-with-resources closes the file manager after call() returns or throws.
		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {
			return compiler.getTask(null, fileManager, diagnostics, options, null,
					fileManager.getJavaFileObjectsFromFiles(sourceFiles)).call();
		}
	}
}
