package com.quavovik.eibs.bean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * 动态编译：用javax.tools编译目录下生成的java源文件
 */
public class DynamicCompiler {

	/**
	 * 编译filePath下（含子目录）的全部java源文件
	 * 
	 * @param encoding 源文件编码，为空时UTF-8
	 * @param jars 编译用的classpath（通常为java.class.path），为空时用当前进程的classpath
	 * @param filePath 要编译的源文件所在目录（或单个源文件）
	 * @param sourceDir 查找被引用源文件的目录（-sourcepath），为空时不设置
	 * @param targetDir class输出目录（-d）
	 * @param diagnostics 收集编译信息
	 * @return 编译成功返回true，没有源文件或编译出错返回false
	 * @throws IOException
	 */
	public boolean compiler(String encoding, String jars, String filePath,
			String sourceDir, String targetDir,
			DiagnosticCollector<JavaFileObject> diagnostics) throws IOException {
		if (isEmpty(filePath) || isEmpty(targetDir))
			return false;
		List<File> sourceFiles = new ArrayList<File>();
		getSourceFiles(new File(filePath), sourceFiles);
		if (sourceFiles.isEmpty())
			return false;

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null)
			throw new IllegalStateException(
					"no system java compiler, run with a JDK instead of a JRE");
		File target = new File(targetDir);
		if (!target.exists())
			target.mkdirs();

		List<String> options = new ArrayList<String>();
		options.add("-encoding");
		options.add(isEmpty(encoding) ? "UTF-8" : encoding);
		// 输出目录中已编译的类也可以被引用
		String classpath = isEmpty(jars) ? System.getProperty("java.class.path") : jars;
		options.add("-classpath");
		options.add(isEmpty(classpath) ? targetDir : classpath + File.pathSeparator + targetDir);
		if (!isEmpty(sourceDir)) {
			options.add("-sourcepath");
			options.add(sourceDir);
		}
		options.add("-d");
		options.add(targetDir);
		options.add("-proc:none");

		StandardJavaFileManager fileManager = compiler.getStandardFileManager(
				diagnostics, null, null);
		try {
			Iterable<? extends JavaFileObject> units = fileManager
					.getJavaFileObjectsFromFiles(sourceFiles);
			Boolean result = compiler.getTask(null, fileManager, diagnostics,
					options, null, units).call();
			return Boolean.TRUE.equals(result);
		} finally {
			fileManager.close();
		}
	}

	/**
	 * 递归找出java源文件
	 */
	private void getSourceFiles(File file, List<File> sourceFiles) {
		if (!file.exists())
			return;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null)
				return;
			for (File child : children)
				getSourceFiles(child, sourceFiles);
		} else if (file.getName().endsWith(".java")) {
			sourceFiles.add(file);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
