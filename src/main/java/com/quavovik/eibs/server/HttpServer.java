/*
 * Starts an embedded Jetty server on the configured port, registers servlets, then blocks in join
 * until the server stops. The service id and properties choose one of four paths. An id starting
 * with "_" builds one servlet instance through a (String, String, Object[]) constructor. An id
 * starting with "$" builds one instance per class. A non-empty interfaceName fills a text
 * template, writes and compiles the sources, and loads the new classes. Otherwise the classes are
 * registered by type. close stops the server that run created.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.bean.DynamicCompiler;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.util.ClassPathUpdater;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.Servlet;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HttpServer extends AbsServer {
	private Server server;

	public HttpServer(Context context, IServiceDef serviceDef, ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	@Override
	public void run() {
		logger.info(context, new StringBuilder("############starting HttpService[id:").append(serviceDef.getId()).append("].").append("############").toString());

		try {
			String port = getRequiredPropertyValue(PORT_SYMBOL);
			String uri = getRequiredPropertyValue(URI_SYMBOL);
			String classesname = getRequiredPropertyValue(CLASS_SYMBOL);
			// Class names are comma separated; in the bean and template paths index i here is
			// paired with index i of the split interfaceName, transactionName and uri lists, so
			// those lists need at least as many entries.
			String[] clsarray = classesname.split(",");
			String initparam = getPropertyValue(INITPARA);
			// -绑定接口
			String interfaceNam = getPropertyValue("interfaceName");
			// -将已经存在的部分进行启动
			if (serviceDef.getId().startsWith("_")) {
                server = new Server(Integer.parseInt(port));
                ServletContextHandler context1 = new ServletContextHandler(ServletContextHandler.SESSIONS); 
                context1.setContextPath("/");
                context1.setResourceBase(".");
                context1.setClassLoader(Thread.currentThread().getContextClassLoader());
                // Only the first class is used in this path, and interfaceName and transactionName
                // are passed whole, without splitting.
                Constructor ctor = Class.forName(clsarray[0]).getDeclaredConstructor(
                        String.class, String.class,Object[].class);
                String transactionsNames = getPropertyValue("transactionName");
                Servlet servlet = (Servlet) ctor.newInstance(
                        interfaceNam, transactionsNames,args);
                context1.addServlet(new ServletHolder(servlet), uri);
                ContextHandlerCollection contexts = new ContextHandlerCollection();  
                contexts.setHandlers(new Handler[] {context1});  
                server.setHandler(contexts);  
                // join blocks this thread until the server stops, so run does not return while the
                // server is serving.
                server.start();
                server.join(); 
                return;
            }
			//bean配置
			else if (serviceDef.getId().startsWith("$")) {
                server = new Server(Integer.parseInt(port));
                ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
                context.setContextPath("/");
                context.setResourceBase(".");
                context.setClassLoader(Thread.currentThread().getContextClassLoader());

                String[] interfaceNames = getPropertyValue("interfaceName").split(",");
                String[] transactionsNames = getPropertyValue("transactionName").split(",");
                String[] uris = getRequiredPropertyValue(URI_SYMBOL).split(",");
                server.setHandler(context);

                // A list shorter than clsarray makes the index i fail; that exception is caught
                // below and rethrown as InterfaceException.
                for (int i = 0; i < clsarray.length; i++) {
                    Constructor ctor = Class.forName(clsarray[i]).getDeclaredConstructor(
                            String.class, String.class,Object[].class);
                    Servlet servlet = (Servlet) ctor.newInstance(
                            interfaceNames[i], transactionsNames[i],args);
                    context.addServlet(new ServletHolder(servlet), uris[i]);
                }
                server.start();
                server.join();
                return;
            }
			// A non-empty interfaceName makes run generate and compile servlet classes instead of
			// loading existing ones by name.
			if (!StringUtil.isEmpty(interfaceNam)) {
			    // -绑定接口
	            String[] interfaceNames =
                        getPropertyValue("interfaceName").split(",");
	            String[] transactionsNames =
	                    getPropertyValue("transactionName").split(",");
                String[] uris = getRequiredPropertyValue(URI_SYMBOL).split(",");
                // -加载servlet模板
                URL url = Thread.currentThread().getContextClassLoader()
                            .getResource("classes/BaseServlet.base");
                String  basestr = IOUtils.toString(url);
                for(int i=0; i<interfaceNames.length; i++){
                    String clsnam = clsarray[i];
                    // Takes the text after the last dot, e.g. "a.b.OrderServlet" gives
                    // "OrderServlet"; a name without a dot is kept whole because lastIndexOf
                    // returns -1.
                    String simpleName = clsnam.substring(clsnam.lastIndexOf(".")+1);
                    // Every "BaseServlet" in the template becomes the simple name, and base1 and
                    // base2 become this servlet's interface and transaction names; removing every
                    // "//" turns the template's commented-out lines into live code.
                    String servletSource = basestr.replaceAll("BaseServlet", simpleName)
                            .replace("base1", interfaceNames[i]).replace("base2", transactionsNames[i])
                            .replace("//", "");//去掉注释
                    
                    //写java文件至磁盘
                    String path = Thread.currentThread().getContextClassLoader()
                            .getResource("").toURI().getPath()+"classes/classes/"+simpleName+".java";
                    String spath = Thread.currentThread().getContextClassLoader()
                            .getResource("").toURI().getPath()+"classes/classes/";
                    File spathDir = new File(spath);
                    if(!spathDir.exists()){
                        spathDir.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(path);
                    fos.write(servletSource.getBytes());
                    fos.close();
                }
                //编译class
                generateBeans();
                
                
                // The compile in generateBeans only logs a failure, so run still reaches this step
                // and loads the classes after a failed compile.
                this.server = new Server(Integer.parseInt(port));
                ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);  
                context.setContextPath("/");
                this.server.setHandler(context);
                for (int i = 0; i < clsarray.length; i++) {
                    String clsnam = clsarray[i];
                    Class cls = ClassPathUpdater.dynamicLoadClass(clsnam);
                    // A holder built from a Class lets Jetty create the servlet itself, unlike the
                    // first two paths, which pass ready-made instances.
                    context.addServlet(new ServletHolder(cls), uris[i]);
                }
                this.server.start();
                this.server.join();
            }else{
                this.server = new Server(Integer.parseInt(port));
                ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);  
                context.setContextPath("/");
                this.server.setHandler(context);
                // Entries for each servlet are separated by "#", pairs by "," and key from value
                // by "|". For example, "a|1,b|2#c|3" gives servlet 0 a=1 and b=2, and servlet 1
                // c=3; servlets past the last entry get no parameters.
                String[] initarray = null;
                if (!StringUtil.isEmpty(initparam)) {
                    initarray = initparam.split("#");
                }
                for (int i = 0; i < clsarray.length; i++) {
                    String clsnam = clsarray[i];
                    // initparam is optional; servlets without an entry get no init parameters
                    String param = (initarray != null && i < initarray.length) ? initarray[i] : null;
                    Class cls = Class.forName(clsnam);
                    ServletHolder holder = new ServletHolder(cls);
                    if (!StringUtil.isEmpty(param)) {
                        String[] params = param.split(",");
                        for (int j = 0; j < params.length; j++) {
                            // The bar is escaped because split takes a regex; a pair without "|"
                            // makes pair[1] fail, and the catch below wraps that failure.
                            String[] pair = params[j].split("\\|");
                            holder.setInitParameter(pair[0], pair[1]);
                        }
                    }
                    // In this path every class is mapped to the same uri string, which is not
                    // split.
                    context.addServlet(holder, uri);
                }
                this.server.start();
                this.server.join();
            }
		} catch (Exception e) {
			logger.error(this.context, "jetty服务初始化异常:" + e.getMessage(), e);
			// Any failure above, including number parsing and index errors, leaves run as
			// InterfaceException with code 01410.
			throw new InterfaceException("01410", e);
		}
		// Reached only after join returns in the last two paths; the first two paths return before
		// this line.
		logger.info(this.context, new StringBuilder("############HttpService[id:").append(serviceDef.getId()).append("] is started.").append("############").toString());
	}

	@Override
	public void close() {
		// server stays null until run builds one, so close before run does nothing; a failure in
		// stop is printed and not rethrown.
		if (this.server != null)
			try {
				this.server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	//编译bean
	private void generateBeans(){
        // Makes sure the classes directory under the classpath root and the directory from
        // ClassPathUpdater.addClasspath exist. It then passes the encoding, the JVM's
        // java.class.path, those two directories and the collector to DynamicCompiler.
        logger.info(context, "Creating HttpServervlet classes.");
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        logger.info(context, "Creating HttpServervlet classes1.");
        DynamicCompiler dynamicCompilerUtil = new DynamicCompiler();
        try {
            String classesPath = URLDecoder.decode(Thread.currentThread().getContextClassLoader()
                            .getResource("").toURI().getPath()+"classes", "utf-8");
            File classesDir = new File(classesPath);
            if(!classesDir.exists()){
                classesDir.mkdirs();
            }
            
            String dirs = ClassPathUpdater.addClasspath("classes");
            File dirfile = new File(dirs);
            if(!dirfile.exists()){
                dirfile.mkdirs();
            }
            boolean compilerResult =   dynamicCompilerUtil.compiler("UTF-8", System.getProperty("java.class.path"),
                    classesPath
                     ,
                     "",
                    dirs,
                    diagnostics);
            logger.info(context, "----编译开始-----");
            // The result is only logged, and exceptions are printed, so neither a failed compile
            // nor an error here stops run.
            if (compilerResult) {
                logger.info(context, "----编译成功-----");
            } else {
                logger.info(context, "+++++编译失败++++++");
            }
        } catch (Exception e) {
            logger.info(context, "Creating HttpServervlet classes error.");
            e.printStackTrace();
        }
	   
	}
    
}
