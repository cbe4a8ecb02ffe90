/*
 * Builds Java source text for a web-service interface and for a class implementing it, both from
 * the list of Method descriptors held here. execute() appends a JAX-WS annotated interface to the
 * inherited sb buffer, using the inherited packageName, className and target namespace.
 * executeImpl() returns, in a separate buffer, a class that implements the type named by ImplName.
 * Each method in that class forwards its arguments to Client().call and casts the returned
 * content. Both generators walk methods in list order, so that order fixes the order of the
 * generated methods.
 */
package com.quavovik.eibs.bean;

import com.quavovik.eibs.core.model.IMethod;
import com.quavovik.eibs.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class InterfaceBean extends Bean{

	private static final long serialVersionUID = 1L;
	/**
	 * Only equals reads this flag; neither generator uses it.
	 */
	private boolean impl;

	private List<Method> methods = new ArrayList<Method>();

	public List<Method> getMethods() {
		return methods;
	}

	public void setMethods(List<Method> methods) {
		this.methods = methods;
	}
	
	public boolean isImpl() {
		return impl;
	}

	public void setImpl(boolean impl) {
		this.impl = impl;
	}


	/**
	 * Because this inner class is not static, each instance needs an enclosing InterfaceBean.
	 */
	public class Method implements IMethod{
		private static final long serialVersionUID = 1L;

		private String returnType;
		private String name;
		private List<Property> params = new ArrayList<Property>();
		private String impl;
		/**
		 * When set and non-empty, execute() puts WebResult, Action and WebMethod annotations
		 * before the method and uses this namespace on any header parameter.
		 */
		private String targetNamespace;
		private String interfaceName;
		/**
		 * executeImpl() passes interfaceName and transactionName as the first two string arguments
		 * of Client().call.
		 */
		private String transactionName;


		public String getTargetNamespace() {
			return targetNamespace;
		}

		public void setTargetNamespace(String targetNamespace) {
			this.targetNamespace = targetNamespace;
		}

		@Override
		public String getReturnType() {
			return returnType;
		}

		@Override
		public void setReturnType(String returnType) {
			this.returnType = returnType;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public List<Property> getParams() {
			return params;
		}

		@Override
		public void setParams(List<Property> params) {
			this.params = params;
		}

		@Override
		public String getImpl() {
			return impl;
		}

		@Override
		public void setImpl(String impl) {
			this.impl = impl;
		}

		@Override
		public String getinterfaceName() {
			return interfaceName;
		}

		@Override
		public void setinterfaceName(String interfaceName) {
			this.interfaceName = interfaceName;
		}

		@Override
		public String gettransactionName() {
			return transactionName;
		}

		@Override
		public void settransactionName(String transactionName) {
			this.transactionName = transactionName;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == this){
				return true;
			}
			if(!(obj instanceof Method)){
				return false;
			}
			Method method = (Method)obj;
			// Equality covers name, return type, impl and the parameter list, compared element by
			// element in order; targetNamespace, interfaceName and transactionName do not affect
			// it.
			if(method.getName().equals(name) && 
					method.getReturnType().equals(returnType) &&
					method.getImpl().equals(impl) &&
					method.getParams().equals(params)){
				return true;
			}
			return false;
		}
	}


	@Override
	public void execute() {
		// The package line is written only when packageName is non-empty.
		if(packageName.length() != 0)
			sb.append("package " + packageName + ";\n\n");
		//webservice注解
		sb.append("import javax.jws.WebService;\n\n");
		String interfaceNamespace = getTagetNameSpace();
		sb.append("import javax.xml.ws.Action;\n");
		sb.append("import javax.jws.WebMethod;\n");
		sb.append("import javax.jws.WebParam;\n");
		sb.append("import javax.jws.WebResult;\n");
		// With no namespace a bare @WebService is written; otherwise the annotation carries the
		// namespace and the class name, and the SOAP binding uses BARE parameter style.
		if(StringUtil.isEmpty(interfaceNamespace)){
			sb.append("@WebService\n");
		}else{
			sb.append("import javax.jws.soap.SOAPBinding;\n");
			sb.append(" import javax.xml.bind.annotation.XmlSeeAlso;\n");
			sb.append("@WebService(targetNamespace =\""+interfaceNamespace+"\", name=\""+getClassName()+"\")\n");
			sb.append("@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)\n");
			
		}
		sb.append("public interface " + className + " { \n");
		String returnType = null; 
		String name = null;
		Method method = null;
		//循环方法
		for(int i = 0; i < methods.size(); i++){
			method = methods.get(i);

			returnType = method.getReturnType();
			name = method.getName();
			// Capitalises the first letter, so "query" gives "Query" and the result name
			// "QueryResponse"; the name must be non-empty.
			String bname = name.substring(0, 1).toUpperCase()+name.substring(1, name.length());
			String methodtargetNamespace = method.getTargetNamespace();
			if(!StringUtil.isEmpty(methodtargetNamespace)){
				sb.append("@WebResult" + "(name = \""+bname+"Response\""+ ", targetNamespace =\""+methodtargetNamespace+"\", partName = \""+bname+"Response\")"+"\n");//返回值
				// The action URIs join the namespace, class name and method name, so for namespace
				// ns, class Svc and method query they are ns/Svc/queryRequest and
				// ns/Svc/queryResponse.
				sb.append("@Action(input = \""+getTagetNameSpace()+"/"+getClassName()+"/"+method.getName()+"Request\", output = \""+getTagetNameSpace()+"/"+getClassName()+"/"+method.getName()+"Response\")"+"\n");
				sb.append(" @WebMethod\n");
			}
			sb.append("\tpublic ");
			// A null or empty return type produces void.
			if(returnType != null && !"".equals(returnType)){
				sb.append(returnType + " ");
			}else{
				sb.append("void ");
			}

			sb.append(name + "(");

			List<Property> params = method.getParams();
			Property pro = null;
			for(int j = 0; j < params.size(); j++){

				pro = params.get(j);
				//更改参数
				String header = pro.getHeader();
				// The header value is inserted as written, so it must already be valid Java such
				// as true; the parameter's name is capitalised like the method name.
				if(!StringUtil.isEmpty(header)){
					String bproname = pro.getName().substring(0, 1).toUpperCase()+pro.getName().substring(1, pro.getName().length());
					sb.append("@WebParam(partName =\""+bproname+"\", name =\""+bproname+"\", targetNamespace =\""+methodtargetNamespace+"\", header =" + header +")");
				}
				sb.append(pro.getType() + " ");
				sb.append(pro.getName());
				// A comma follows every parameter except the last.
				if(j != params.size()-1){
					sb.append(", ");
				}
			}
			sb.append(");\n");
		}
		sb.append("}\n");
	}


	/**
	 * Builds into its own local buffer and returns the text, leaving the inherited sb untouched.
	 */
	public String executeImpl() {
		StringBuffer sb = new StringBuffer("");
		if(packageName.length() != 0)
			sb.append("package " + packageName + ";\n\n");
		//webservice注解
		sb.append("import javax.jws.WebService;\n\n");
		sb.append("import " + ImplName + ";\n\n");
		sb.append("@javax.jws.WebService(\n");

		// Takes the simple name after the last dot, so "a.b.OrderApi" gives service
		// "OrderApiService" and port "OrderApiServiceHttpPort"; a name without a dot is used
		// whole.
		int index = getImplName().lastIndexOf(".");
		String interfaceName = "";
		if(index == -1){
			index = 0;
			interfaceName = getImplName().substring(index, getImplName().length());
		}else{
			interfaceName = getImplName().substring(index + 1, getImplName().length());
		}
		String service = interfaceName + "Service";
		String serviceName = getServiceName();
		// A non-empty serviceName replaces the derived name for both the service and the port.
		if(StringUtil.isEmpty(serviceName)){
			sb.append("serviceName = \"" + service +"\"" + ",\n");
			sb.append("portName = \"" + service+"HttpPort"  +"\"" + ",\n");
		}else{
			sb.append("serviceName = \"" + serviceName +"\"" + ",\n");
			sb.append("portName = \"" + serviceName+"HttpPort"  +"\"" + ",\n");
		}
		// The namespace and WSDL location are emitted only when non-null, so an empty string is
		// still written out.
		if(getTagetNameSpace() != null){
			sb.append("targetNamespace =\"" + getTagetNameSpace() + "\"" + ",\n");
		}
		if(getWsdlLocation() != null){
			sb.append("wsdlLocation = \"" + getWsdlLocation() + "\",\n");
		}
		sb.append("endpointInterface =\"" + getImplName() + "\"" + ")");

		sb.append("\npublic class " + className + " implements " + ImplName + " { \n");
		String returnType = null; 
		String name = null;
		Method method = null;
		//循环方法
		for(int i = 0; i < methods.size(); i++){
			method = methods.get(i);

			returnType = method.getReturnType();
			name = method.getName();

			sb.append("\tpublic ");
			if(returnType != null && !"".equals(returnType)){
				sb.append(returnType + " ");
			}else{
				sb.append("void ");
			}

			sb.append(name + "(");

			List<Property> params = method.getParams();
			Property pro = null;
			for(int j = 0; j < params.size(); j++){
				pro = params.get(j);
				sb.append(pro.getType() + " ");
				sb.append(pro.getName());
				if(j != params.size()-1){
					sb.append(", ");
				}
			}
			sb.append("){\n");
		    // The generated body passes the interface name, the transaction name and then each
		    // parameter name in declared order.
		    sb.append("\t\tcom.quavovik.eibs.core.service.ResultMsg  msg = new com.quavovik.eibs.main.Client().call(");
		    sb.append("\"" + method.getinterfaceName() + "\"" + ", " + "\"" + method.gettransactionName()  + "\"");
		    for(int k = 0; k < params.size(); k++){
		    	pro = params.get(k);
		    	sb.append(", " + pro.getName());
		    }
		    sb.append(");\n");
		    // A return statement is generated only for a non-empty return type other than "void";
		    // the cast goes through chg2TypPack so that a primitive becomes its wrapper class.
		    if(!StringUtil.isEmpty(returnType) && !"void".equals(returnType)){
		    	sb.append("\treturn (");
		    	
		    	sb.append(chg2TypPack(returnType));
		    	
		    	sb.append(") msg.getContent();");
		    }
			sb.append("\n\t}\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
	/**
	 * 基本类型向基本类型包路进行转换
	 */
	private String chg2TypPack(String s) {
		// Each test checks whether s is a prefix of the primitive keyword, so "double" becomes
		// "Double", while "int[]" or "String" matches nothing and is returned unchanged.
		if("int".startsWith(s)){
			return s.replace("int", "Integer");
		}
		if("short".startsWith(s)){
			return s.replace("short", "Short");
		}
		if("long".startsWith(s)){
			return s.replace("long", "Long");
		}		
		if("byte".startsWith(s)){
			return s.replace("byte", "Byte");
		}	
		if("float".startsWith(s)){
			return s.replace("float", "Float");
		}	
		if("double".startsWith(s)){
			return s.replace("double", "Double");
		}	
		if("char".startsWith(s)){
			return s.replace("char", "Character");
		}	
		if("boolean".startsWith(s)){
			return s.replace("boolean", "Boolean");
		}	
			
		return s;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this){
			return true;
		}
		
		if(!(obj instanceof InterfaceBean)){
			return false;
		}
		
		InterfaceBean bean = (InterfaceBean)obj;
		// Beyond the Bean equality, the impl flag and the method list must match, and the lists
		// are compared in order through Method.equals.
		if(super.equals(obj) && 
				bean.isImpl() == impl &&
				bean.getMethods().equals(methods)){
			return true;
		}
		return false;
	}
}
