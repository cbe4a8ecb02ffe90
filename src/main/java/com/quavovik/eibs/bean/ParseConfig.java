/*
 * Reads an XML bean-definition file with dom4j and turns each class element into a JavaBean or
 * InterfaceBean model, chosen by its type and impl attributes. Each model, plus a ClassListDef
 * index of every class element, is serialized through Serializable2FileUtil under names prefixed
 * "javabean_". generateJavaBeanAndClass writes each model's generated source as a .java file under
 * buildpath, in package directories, then compiles buildpath in-process with DynamicCompiler
 * against the running JVM's java.class.path. The private helpers rebuild the bean list from
 * serialized files, reparsing from the XML root only the entries whose file reads back as null.
 * setLogger must run before parseXml, generateClass, generateJavaBeanAndClass or checkserialize,
 * because they call the logger directly.
 */
package com.quavovik.eibs.bean;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.impl.ClassDef;
import com.quavovik.eibs.core.model.impl.ClassListDef;
import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.util.ClassPathUpdater;
import com.quavovik.eibs.util.Serializable2FileUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * @ClassName: ParseConfig
 * @Description: 解析配置文件，生产业务类。
 */
public class ParseConfig{

    /**
     * Null until setLogger is called; there is no default logger.
     */
    private Logger logger;
    /**
     * Computed once, when the class loads, from ClassPathUpdater.addClasspath("classes"). It is
     * the root under which makeJavaFileAndComplie writes .java files and the directory
     * generateJavaBeanAndClass hands to the compiler.
     */
    public static final String buildpath = ClassPathUpdater.addClasspath("classes");
    public static final String separator="/";
    public void setLogger(Logger logger) {
        this.logger=logger;
    }

    /**
    * @Title: parse
    * @Description: 对配置文件解析
    * @param fileName
    * @return
    */
    public List<Bean> parse(String fileName) {
	    // Failures to find or read the file reach the caller as InterfaceException with code
	    // 00004, raised in getXMLConfigRoot.
	    return parseXml(getXMLConfigRoot(fileName));
    }

    /**
    * @Title: getXMLConfigRoot
    * @Description: 解析xml获取根节点。
    * @param fileName
    * @return Element 返回element类型
    */
    private Element getXMLConfigRoot(String fileName) {
        SAXReader saxReader = new SAXReader();
        try {
            // These features turn off external entity resolution and external DTD loading before
            // any read. A parser that rejects a feature throws SAXException, which is ignored, so
            // it keeps its own defaults.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // parser does not support these features; keep its defaults
        }
        try {
            Document doc=null;
        	File file=new File(fileName);
        	// A missing file raises 00004 naming the file. A dom4j parse failure raises the same
        	// code with a "read error" message.
        	if (file.exists()) {
        	    doc = saxReader.read(file);
            }else {
                throw new InterfaceException("00004",
                        "can not find generatebean file:[" + fileName + "]");
            }
            return doc.getRootElement();
        } catch (DocumentException e) {
            throw new InterfaceException("00004", "document " + fileName + " read error");
        }
    }

    /**
    * @Title: parseXml
    * @Description: 根据解析的节点，生产JaveaBean
    * @param beans
    * @return List<Bean> 返回javabeans对象
    */
    public List<Bean> parseXml(Element beans) {
        // Builds three outputs in one pass: the returned models, one serialized file per model,
        // and the ClassListDef index that getBeansFromClassList and checkserialize later read
        // back.
        List<Bean> list = new ArrayList<Bean>();
        ClassListDef classList = new ClassListDef();
        List<ClassDef> classdeflist = new ArrayList<ClassDef>();
        // Only direct class children of the root are read; class elements nested deeper are
        // ignored.
        List<?> classes = beans.elements("class");
        for (int i = 0; i < classes.size(); i++) {
            JavaBean bean = new JavaBean();
            InterfaceBean interfacebean = new InterfaceBean();
            // A ClassDef is added to the index for every class element, even one whose type
            // matches no branch below. Such an element is therefore indexed but produces no model
            // and no serialized file.
            ClassDef classdef = new ClassDef();
            Element classNode = (Element) classes.get(i);
            String classname = classNode.attributeValue("name");
            String type = classNode.attributeValue("type");
            classdef.setclassname(classname);
            classdef.setclasstype(type);
            String impl = classNode.attributeValue("impl");
            // Branch choice: type "class" with empty impl gives a plain JavaBean built from
            // argument children. Type "interface" gives an InterfaceBean whose method arguments
            // also carry "head". Type "class" with an impl gives an implementation InterfaceBean
            // with WSDL details and a call per method. For example, a class element with
            // type="class" and impl="OrderImpl" takes the third branch.
            if ("class".equals(type) && StringUtil.isEmpty(impl)) {
                bean.setPackageName(classNode.attributeValue("package"));
                bean.setClassName(classNode.attributeValue("name"));
                List<?> argument = classNode.elements("argument");
                for (int j = 0; j < argument.size(); j++) {
                    Element argumentNode = (Element) argument.get(j);
                    Property prop = new Property();
                    prop.setName(argumentNode.attributeValue("name"));
                    prop.setType(argumentNode.attributeValue("type"));
                    bean.getProps().add(prop);
                }
                try {
                    // A failed write is only printed. The bean is still added to the list, so the
                    // returned list can contain models that have no serialized file.
                    Serializable2FileUtil.initObject(bean, "javabean_" + classname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                list.add(bean);
            } else if ("interface".equals(type)) {
                interfacebean.setPackageName(classNode.attributeValue("package"));
                interfacebean.setClassName(classNode.attributeValue("name"));
                interfacebean.setTagetNameSpace(classNode.attributeValue("targetNamespace"));
                List<?> methods = classNode.elements("method");
                for (int j = 0; j < methods.size(); j++) {
                    // Each Method is an inner instance bound to a new, separate InterfaceBean, not
                    // to interfacebean; it is attached to interfacebean only through
                    // getMethods().add.
                    InterfaceBean.Method method = new InterfaceBean().new Method();
                    Element methodNode = (Element) methods.get(j);
                    method.setName(methodNode.attributeValue("name"));
                    method.setReturnType(methodNode.attributeValue("return"));
                    // Only this branch records a per-method targetNamespace and the argument
                    // "head" header; the implementation branch below sets neither.
                    method.setTargetNamespace(methodNode.attributeValue("targetNamespace"));
                    List<?> arguments = methodNode.elements("argument");
                    for (int k = 0; k < arguments.size(); k++) {
                        Element argumentNode = (Element) arguments.get(k);
                        Property prop = new Property();
                        prop.setName(argumentNode.attributeValue("name"));
                        prop.setType(argumentNode.attributeValue("type"));
                        prop.setHeader(argumentNode.attributeValue("head"));
                        method.getParams().add(prop);
                    }
                    interfacebean.getMethods().add(method);
                }
                try {
                    Serializable2FileUtil.initObject(interfacebean, "javabean_" + classname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                list.add(interfacebean);
            } else if ("class".equals(type) && !StringUtil.isEmpty(impl)) {
                interfacebean.setPackageName(classNode.attributeValue("package"));
                interfacebean.setClassName(classNode.attributeValue("name"));
                interfacebean.setTagetNameSpace(classNode.attributeValue("targetNamespace"));
                interfacebean.setWsdlLocation(classNode.attributeValue("wsdlLocation"));
                interfacebean.setServiceName(classNode.attributeValue("serviceName"));
                // impl is stored on the ClassDef, so reloads treat this entry as an InterfaceBean.
                // It is also stored on the bean, which sends makeJavaFileAndComplie down its
                // executeImpl path.
                classdef.setimpl(impl);
                interfacebean.setImplName(impl);
                List<?> methods = classNode.elements("method");
                for (int j = 0; j < methods.size(); j++) {
                    InterfaceBean.Method method = new InterfaceBean().new Method();
                    Element methodNode = (Element) methods.get(j);
                    method.setName(methodNode.attributeValue("name"));
                    method.setReturnType(methodNode.attributeValue("return"));
                    List<?> arguments = methodNode.elements("argument");
                    for (int k = 0; k < arguments.size(); k++) {
                        Element argumentNode = (Element) arguments.get(k);
                        Property prop = new Property();
                        prop.setName(argumentNode.attributeValue("name"));
                        prop.setType(argumentNode.attributeValue("type"));
                        method.getParams().add(prop);
                    }
                    // element("call") returns the first call child or null. Every method of an
                    // implementation class therefore needs a call child, or the next line throws
                    // NullPointerException.
                    Element callNode = (Element) methodNode.element("call");
                    method.setinterfaceName(callNode.attributeValue("interfaceName"));
                    method.settransactionName(callNode.attributeValue("transactionName"));
                    interfacebean.getMethods().add(method);
                }
                try {
                    Serializable2FileUtil.initObject(interfacebean, "javabean_" + classname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                list.add(interfacebean);
            }
            classdeflist.add(classdef);
        }
            for(int n=0;n<classdeflist.size();n++){
                    this.logger.debug((classdeflist.get(n).getclassname()));
            }
        classList.setclassList(classdeflist);
            for(int m=0; m<classList.getclassList().size();m++){
                this.logger.debug((classList.getclassList().get(m).getclassname()));
              }
        try {
            // The index is written after all per-class files under the fixed name
            // javabean_GenerateBeans. A class element named GenerateBeans would share that name,
            // and its file would be replaced by the index.
            Serializable2FileUtil.initObject(classList, "javabean_"+"GenerateBeans");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }
    /**
     * @Title: parsejavabean
     * @Description: 更改配置文件后，单的javabean对象生产
     * @param beansNode
     * @param classname
     * @return JavaBean 返回javabean对象
     */
private JavaBean parsejavabean(Element beansNode,String classname) {
    // Scans every class element whose name equals classname. Matches are not limited by type. If
    // several match, properties accumulate across them and package and name come from the last
    // one. With no match, an empty JavaBean is returned and nothing is serialized.
    JavaBean bean = new JavaBean();
    List<?> classes = beansNode.elements("class");
    for (int i = 0; i < classes.size(); i++) {
        Element classNode = (Element) classes.get(i);
        if(classname.equals(classNode.attributeValue("name"))){
            bean.setPackageName(classNode.attributeValue("package"));
            bean.setClassName(classNode.attributeValue("name"));
            List<?> argument = classNode.elements("argument");
            for (int j = 0; j < argument.size(); j++) {
                Element argumentNode = (Element) argument.get(j);
                Property prop = new Property();
                prop.setName(argumentNode.attributeValue("name"));
                prop.setType(argumentNode.attributeValue("type"));
                bean.getProps().add(prop);
                }
            try {
                // The serialized file is written once per matching element, so the last match's
                // state is what remains on disk.
                Serializable2FileUtil.initObject(bean, "javabean_"+classname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    return bean;
}

    /**
     * @Title: parseInterface
     * @Description: 更改配置文件后，此方法将接口对象重新生产了一遍
     * @param beans
     * @param classname
     * @return InterfaceBean 返回interfacebean对象
     */
private InterfaceBean parseInterface(Element beans,String classname) {
    // Uses the same name-matching rules as parsejavabean. Unlike the interface branch of parseXml,
    // it sets no targetNamespace on the bean or its methods, so a rebuilt interface model carries
    // less than the original.
    InterfaceBean interfacebean = new InterfaceBean();
    List<?> classes = beans.elements("class");

    for (int i = 0; i < classes.size(); i++) {
        Element classNode = (Element) classes.get(i);
        if(classname.equals(classNode.attributeValue("name"))){
            interfacebean.setPackageName(classNode.attributeValue("package"));
            interfacebean.setClassName(classNode.attributeValue("name"));
            List<?> methods = classNode.elements("method");
            for (int j = 0; j < methods.size(); j++) {
                InterfaceBean.Method method = new InterfaceBean().new Method();
                Element methodNode = (Element) methods.get(j);
                method.setName(methodNode.attributeValue("name"));
                method.setReturnType(methodNode.attributeValue("return"));
                List<?> arguments = methodNode.elements("argument");
                for (int k = 0; k < arguments.size(); k++) {
                    Element argumentNode = (Element) arguments.get(k);
                    Property prop = new Property();
                    prop.setName(argumentNode.attributeValue("name"));
                    prop.setType(argumentNode.attributeValue("type"));
                    prop.setHeader(argumentNode.attributeValue("head"));
                    method.getParams().add(prop);
                }
                interfacebean.getMethods().add(method);
            }
            try {
                Serializable2FileUtil.initObject(interfacebean, "javabean_"+classname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    return interfacebean;
}
/**
 * @Title: parseInterfaceimpl
 * @Description: 更改配置文件后，此方法将实现接口对象重新生产了一遍
 * @param beans
 * @param classname
 * @param impl
 * @return InterfaceBean 返回interfacebean对象
 */
private InterfaceBean parseInterfaceimpl(Element beans,String classname,String impl) {
    // The impl name comes from the caller's ClassDef, not from the XML element. wsdlLocation,
    // serviceName and targetNamespace are not read here.
    InterfaceBean interfacebean = new InterfaceBean();
    List<?> classes = beans.elements("class");
    for (int i = 0; i < classes.size(); i++) {
        Element classNode = (Element) classes.get(i);
        if(classname.equals(classNode.attributeValue("name"))){
            interfacebean.setPackageName(classNode.attributeValue("package"));
            interfacebean.setClassName(classNode.attributeValue("name"));
            interfacebean.setImplName(impl);
            List<?> methods = classNode.elements("method");
            for (int j = 0; j < methods.size(); j++) {
                InterfaceBean.Method method = new InterfaceBean().new Method();
                Element methodNode = (Element) methods.get(j);
                method.setName(methodNode.attributeValue("name"));
                method.setReturnType(methodNode.attributeValue("return"));
                List<?> arguments = methodNode.elements("argument");
                for (int k = 0; k < arguments.size(); k++) {
                    Element argumentNode = (Element) arguments.get(k);
                    Property prop = new Property();
                    prop.setName(argumentNode.attributeValue("name"));
                    prop.setType(argumentNode.attributeValue("type"));
                    method.getParams().add(prop);
                }
                // As in parseXml, each method needs a call child, otherwise callNode is null and
                // the next line throws NullPointerException.
                Element callNode = (Element) methodNode.element("call");
                method.setinterfaceName(callNode.attributeValue("interfaceName"));
                method.settransactionName(callNode.attributeValue("transactionName"));

                interfacebean.getMethods().add(method);
            }
            try {
                Serializable2FileUtil.initObject(interfacebean, "javabean_"+classname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    return interfacebean;
}

    /**
     * @Title: generateClass
     * @Description: 生产class文件
     * @param sourcePath
     */
    public void generateClass(String sourcePath) {
        // Compiles whatever DynamicCompiler finds at sourcePath, passing it as both the fourth and
        // the sixth argument. The outcome is only logged; no result or exception reaches the
        // caller.
        try {
            this.logger.debug("buildpath=" + sourcePath);
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
            DynamicCompiler dynamicCompilerUtil = new DynamicCompiler();

            // The source encoding is fixed at UTF-8, and dependencies resolve against the
            // classpath of the running JVM.
            boolean compilerResult = dynamicCompilerUtil.compiler("UTF-8", System.getProperty("java.class.path"), sourcePath, "", sourcePath, diagnostics);

            if (compilerResult==false) {
              this.logger.info("+++++编译失败++++++");
              for (Diagnostic<?> diagnostic : diagnostics.getDiagnostics()) {
                // Diagnostic.getMessage with a null locale formats each message in the default
                // locale.
                this.logger.debug("diagnostic=" + diagnostic.getMessage(null));
              }
              return;
            }
            this.logger.info("----编译成功-----");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param beans
     * @param resourcepath
     */
    public void generateJavaBeanAndClass(List<Bean> beans,String resourcepath) {
        // Every bean's source file is written before the single compile below, so classes that
        // refer to one another are all on disk when compilation starts.
        for (Iterator<Bean> iterator = beans.iterator(); iterator.hasNext();) {
            Bean bean = iterator.next();
            makeJavaFileAndComplie(resourcepath, bean);
        }
        try {
            String classpath;
            classpath = CommonFunctionUtils.getCommonURL("").getFile();
            classpath = classpath + resourcepath;
            classpath = CommonFunctionUtils.decodeURL(classpath);
            this.logger.debug("buildpath=" + classpath);
            // Creates buildpath so the compiler has a directory even when beans is empty and
            // makeJavaFileAndComplie never ran.
            File fp=new File(buildpath);
            if (!fp.exists()) {
                fp.mkdirs();
            }

            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
            DynamicCompiler dynamicCompilerUtil = new DynamicCompiler();

            // The outcome is logged only; a failed compile just returns early, and exceptions are
            // printed instead of thrown.
            boolean compilerResult = dynamicCompilerUtil.compiler("UTF-8", System.getProperty("java.class.path"), buildpath, "", buildpath,
                    diagnostics);
            if (compilerResult==false) {
              this.logger.info("+++++编译失败++++++");
              for (Diagnostic<?> diagnostic : diagnostics.getDiagnostics()) {
                this.logger.debug("diagnostic=" + diagnostic.getMessage(null));
              }
              return;
            }
            this.logger.info("----编译成功-----");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: makeJavaFileAndComplie
     * @param resourcepath
     * @param bean
     */
    private void makeJavaFileAndComplie(String resourcepath,Bean bean) {
        String classpath;
        classpath = CommonFunctionUtils.getCommonURL("").getFile();
        classpath = classpath + resourcepath;
        classpath = CommonFunctionUtils.decodeURL(classpath);
        this.logger.debug("classpath=" + classpath);
        // Turns the package into a directory path, for example "com.a.b" to "com/a/b", which gives
        // buildpath/com/a/b/Name.java. A bean with a null package name throws NullPointerException
        // here.
        String packagePath = bean.getPackageName().replace(".", "/");
        this.logger.debug("packagePath=" + packagePath);
        this.logger.debug("classes file pah="+buildpath+"/"+packagePath);
        File file = new File(buildpath+"/"+packagePath);
        // mkdirs returns false when the directories already exist, so ismk is false on a rerun
        // without that meaning a failure.
        boolean ismk = file.mkdirs();
        this.logger.debug("ismk=" + ismk);
        file = new File(buildpath+"/"+packagePath+ "/" + bean.getClassName()
                + ".java");
        this.logger.debug(buildpath+"/"+packagePath + "/" + bean.getClassName()
                + ".java");
        this.logger.debug("get classes file successed..........");

        PrintWriter pw = null;
        // Beans without an impl name take this path: execute() builds the source into the buffer
        // that getSb() returns. Opening the PrintWriter truncates any existing file of that name.
        if (bean.getImplName()==null) {
            try {
                pw = new PrintWriter(file);
                bean.execute();
                pw.print(bean.getSb().toString());
            } catch (FileNotFoundException e) {
                this.logger.error("fileNotFound bean  :", e);
            }finally {
                if (pw!=null) {
                    pw.close();
                }
            }
        }else{
            // Only InterfaceBean has executeImpl. A bean with an impl name that is not an
            // InterfaceBean writes no file at all.
            if (bean instanceof InterfaceBean) {
                file = new File(buildpath+"/"+packagePath);
                boolean intmk = file.mkdirs();
                this.logger.debug("intmk=" + intmk);
                // The file is named after the class name, not the impl name, so it is the same
                // path computed above.
                String ifilepath=buildpath+"/"+packagePath + "/" + bean.getClassName()
                        + ".java";
                file = new File(ifilepath);
                this.logger.debug("ifilepath="+ifilepath);
                String implCode;
                this.logger.debug("interfaceBean excute...................");
                try {
                    pw = new PrintWriter(file);
                    // executeImpl returns the source as a String, unlike execute(), which fills
                    // getSb().
                    implCode=((InterfaceBean)bean).executeImpl();
                    pw.print(implCode);
                    this.logger.debug("Impl excute....................");
                } catch (FileNotFoundException e) {
                    this.logger.error("filenodfound of Imp:", e);
                }finally {
                    if (pw!=null) {
                        pw.close();
                    }
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the non-static, non-transient fields of both objects by reflection, logger
        // included. Two instances are equal only when both have the same logger or both have a
        // null logger.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields reflectionEquals compares, which keeps equals and hashCode
        // consistent.
        return HashCodeBuilder.reflectionHashCode(this);
    }
    /**
     * Rebuilds the model list only from serialized files, in index order. A missing file for any
     * entry throws InterfaceException 00010 naming it, and no list is returned.
     */
    private List<Bean> getBeansFromClassList( ClassListDef classListDef){

      List<Bean>  list = new ArrayList<Bean>();
      List<ClassDef> classlist = classListDef.getclassList();
      String classname=null;
      for(int i = 0; i < classlist.size(); i++){
          classname = classlist.get(i).getclassname();
          Object o = Serializable2FileUtil.readObject("javabean_"+classname);
          if (o==null) {
              throw new InterfaceException("00010","serializable file  javabean_"+classname+" not exists");
          }
          // Type "class" with a null or empty impl is read back as JavaBean. Every other entry,
          // including "interface" and any unknown type, is cast to InterfaceBean. A file holding
          // the other kind throws ClassCastException.
          if (("class".equals(classlist.get(i).getclasstype()))&&((classlist.get(i).getimpl() == null )||(classlist.get(i).getimpl().isEmpty()))) {
              JavaBean bean = (JavaBean)o;
              list.add(bean);
          }else{
              InterfaceBean interfacebean = (InterfaceBean)o;
              list.add(interfacebean);
          }
      }
      return list;
    }
    /**
     * Like getBeansFromClassList, but an entry whose file reads back as null is rebuilt from
     * rootNode instead of failing. If reading the index at fileName throws, classList stays null,
     * and getclassList below throws NullPointerException.
     */
    private List<Bean> checkserialize(String fileName,Element rootNode){
          ClassListDef classList = null;

          List<Bean>  list =  new ArrayList<Bean>();
          try {
                   classList = (ClassListDef)Serializable2FileUtil.readObject(fileName);
          } catch (Exception e) {
                    e.printStackTrace();
          }
          List<ClassDef> classlist = classList.getclassList();
          String classname=null;

          for(int i = 0; i < classlist.size(); i++){
                classname = classlist.get(i).getclassname();
                Object o = null;
                JavaBean bean=null;
                InterfaceBean interfacebean=null;
            try {
                // A read that throws is printed, and the entry is then handled as missing because
                // o stays null.
                o = Serializable2FileUtil.readObject("javabean_"+classname);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
                if (o!=null) {
                    // Uses the same JavaBean-or-InterfaceBean rule as getBeansFromClassList, but a
                    // failed cast here is printed and the entry is skipped.
                    if (("class".equals(classlist.get(i).getclasstype()))&&((classlist.get(i).getimpl() == null )||(classlist.get(i).getimpl().isEmpty()))) {
                        try {
                            bean = (JavaBean)o;
                            list.add(bean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            interfacebean = (InterfaceBean)o;
                            list.add(interfacebean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else if (o ==null) {
                     // A missing entry is reparsed by its indexed type and impl. For example, an
                     // entry with name "Order" and type "interface" and no javabean_Order file
                     // calls parseInterface(rootNode, "Order"), which also re-serializes it for
                     // the next load. A type matching none of the three cases adds nothing.
                     String type = classlist.get(i).getclasstype();
                     String impl = classlist.get(i).getimpl();
                    if ("class".equals(type)&&((impl==null)||(impl.isEmpty()))) {
                            this.logger.debug(classname+"不存在");
                            bean = parsejavabean(rootNode, classname);
                            list.add(bean);
                    }else{
                        if ("interface".equals(type)) {
                                this.logger.debug(classname+"不存在");
                                interfacebean= parseInterface(rootNode, classname);
                                list.add(interfacebean);
                        }else{
                            if (("class".equals(type))&&(impl!=null&&(!impl.isEmpty()))) {
                                this.logger.debug(classname+"不存在");
                                interfacebean=parseInterfaceimpl(rootNode, classname, impl);
                                list.add(interfacebean);
                            }
                        }
                    }
                }
          }
return list;
    }
}
