/*
 * Renders a Velocity template from the template/ directory on the classpath and writes the result
 * to a file. Each call builds and initialises its own engine, with the file resource loader
 * pointed at that directory and the given encoding used for reading and writing.
 * makeFileByTemplate exposes the whole map as one variable, while makeFileByTemplate2 puts each
 * entry into the context under its own key. Both then turn each pair of backslashes in the output
 * into '$' and overwrite the output file.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * <p><b>功能：</b>按模板生成文件工具类
 * </p>
 */
public class TemplateUtil {
	
	/**
	 * 取得类路径下的template目录，并按模板生成文件
	 * <p><b>参数：</b>template：模板名称 cache：要放入的缓存Map outPut：输出的文件地址 encode模板的文件编码
	 * </p>
	 * <p><b>返回：</b>（void）
	 * </p>
	 */
	public static void makeFileByTemplate(String template,Map<String,Object> cache,String outPut,String encode) throws IOException{
		ClassLoader classLoader = CommonFunctionUtils.class.getClassLoader();
		URL url = classLoader.getResource("template/");
		if(url!=null){
			VelocityEngine ve = new VelocityEngine();
			// toFile turns only a file: URL into a path, so the template directory has to sit on
			// disk and not inside an archive.
			ve.setProperty("file.resource.loader.path", FileUtils.toFile(url).getPath());
			ve.setProperty("output.encoding", encode);   
			ve.setProperty("input.encoding", encode);
			ve.init();
			VelocityContext context = new VelocityContext();

			Template vt = ve.getTemplate(template);
			// Templates read entries through this single name, e.g. $vm.title.
			context.put("vm", cache);
			StringWriter sw = new StringWriter();
			vt.merge(context, sw);
			// The regex matches two literal backslashes and the replacement is a literal '$'.
			FileUtils.write(new File(outPut),sw.toString().replaceAll("\\\\\\\\", "\\$"),encode,false);
			
		}else throw new FileNotFoundException("没有在template目录下找到模板文件："+template);
	}
	
	/**
	 * 取得类路径下的template目录，并按模板生成文件，缓存中的各项直接放入模板上下文
	 * <p><b>参数：</b>template：模板名称 cache：要放入的缓存Map outPut：输出的文件地址 encode模板的文件编码
	 * </p>
	 * <p><b>返回：</b>（void）
	 * </p>
	 */
	public static void makeFileByTemplate2(String template,Map<String,Object> cache,String outPut,String encode) throws IOException{
		ClassLoader classLoader = CommonFunctionUtils.class.getClassLoader();
		URL url = classLoader.getResource("template/");
		if(url!=null){
			VelocityEngine ve = new VelocityEngine();
			ve.setProperty("file.resource.loader.path", FileUtils.toFile(url).getPath());
			ve.setProperty("output.encoding", encode);   
			ve.setProperty("input.encoding", encode);
			ve.init();
			VelocityContext context = new VelocityContext();

			Template vt = ve.getTemplate(template);
			// Each key becomes a top-level variable, e.g. key "name" is read as $name.
			for(String key:cache.keySet()){
				context.put(key, cache.get(key));
			}
			StringWriter sw = new StringWriter();
			vt.merge(context, sw);
			FileUtils.write(new File(outPut),sw.toString().replaceAll("\\\\\\\\", "\\$"),encode,false);
			
		}else throw new FileNotFoundException("没有在template目录下找到模板文件："+template);
	}
}
