/*
 * Turns function configuration XML into maps keyed by BeanFactory.FunctionKey, a name plus
 * parameter types. Each root node is either read inline or, when it has a ref attribute, replaced
 * by the root of the document that ref resolves to. Within a root, plain function elements become
 * FunctionDef entries and constructor, field and method children of reflect elements become
 * ReflectDef entries, while func elements are collected separately into FuncDef entries. Type
 * strings are resolved first through AbsFilter.typeMap and then by class name, with array suffixes
 * handled by counting bracket pairs.
 */
package com.quavovik.eibs.factory.parser.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFuncDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.model.impl.FuncDef;
import com.quavovik.eibs.core.model.impl.FunctionDef;
import com.quavovik.eibs.core.model.impl.ReflectDef;
import com.quavovik.eibs.core.service.instance.impl.AbsFilter;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.util.StringUtil;
import com.quavovik.eibs.util.XmlUtil;

import java.lang.reflect.Array;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class FunctionParser {

	private XmlParser parser;

	public FunctionParser(XmlParser parser) {
		this.parser = parser;
	}

	@SuppressWarnings("unchecked")
	public Map<BeanFactory.FunctionKey, IFunctionDef> getFunctionMap(List<Element> rootNodes) {
		Map<BeanFactory.FunctionKey, IFunctionDef> functionMap = new HashMap<BeanFactory.FunctionKey, IFunctionDef>();
		for (Element rootNode : rootNodes) {
			String ref = parser.getAttribute(rootNode, "ref");
			if (!StringUtil.isEmpty(ref)) {
				URL url = XmlUtil.getUrl(ref);
				if (url != null) {
					Element rootElement = XmlUtil.getDocument(url).getRootElement();
					// Later roots overwrite earlier entries with an equal key, since the maps are
					// merged with putAll.
					functionMap.putAll(getFunctionMap(rootElement));
				} else {
					// An unresolvable ref stops the whole parse rather than skipping that root.
					throw new InterfaceException("00006", "can not find resource path: " + ref);
				}
			} else {
				functionMap.putAll(getFunctionMap(rootNode));
			}
		}
		return functionMap;
	}

	//获取Documentes中函数
	@SuppressWarnings("unchecked")
	public Map<BeanFactory.FunctionKey, IFunctionDef> getFunctionMap(Element rootNode) {
		Map<BeanFactory.FunctionKey, IFunctionDef> map = new HashMap<BeanFactory.FunctionKey, IFunctionDef>();
		List<Element> functionNodes = rootNode.elements("function");
		for (Element functionNode : functionNodes) {
			String funcName = parser.getRequiredAttribute(functionNode, "name");
			List<Element> inputNodes = functionNode.elements("input");
			// The key is built from the input elements before getFunctionDef detaches them from
			// the function element.
			map.put(buildBaseFunctionKey(funcName, inputNodes), getFunctionDef(functionNode, inputNodes));
		}
		// Reflect entries are merged last, so one with the same name and parameter types replaces
		// a plain function.
		map.putAll(getReflectFunction(rootNode));
		return map;
	}

	//生成普通封装函数唯一键
	private BeanFactory.FunctionKey buildBaseFunctionKey(String name, List<Element> inputNodes){
		// An input without a type counts as Object, so two untyped inputs give the key (name,
		// [Object, Object]).
		Class[] parameterTypes = null;
		if (inputNodes != null) {
			parameterTypes = new Class[inputNodes.size()];
			String inputType = null;
			for (int i = 0; i < inputNodes.size(); i++) {
				inputType = parser.getAttribute(inputNodes.get(i), "type");
				parameterTypes[i] = StringUtil.isEmpty(inputType) ? Object.class : obtainClassType(inputType);
			}
		}
		return buildFunctionKey(name, parameterTypes);
	}

	private Class<?> NonemptyClass(String inputType){
		Class<?> returnCls = null;
		inputType = inputType.trim();
		// The alias table is consulted before Class.forName, and a class that cannot be loaded is
		// reported as InterfaceException 00422.
		returnCls = AbsFilter.typeMap.get(inputType);
		try {
			returnCls = returnCls == null ? Class.forName(inputType) : returnCls;
		} catch (ClassNotFoundException e) {
			throw new InterfaceException("00422",e);
		}
		return returnCls;
	}

	/*
	 * 判断类型是数组还是单类
	 */
	private Class<?> obtainClassType(String type){
		Class<?> returnCls = null;
		type = type.trim();
		// For "java.lang.String[][]" the base name is "java.lang.String", the loop counts two
		// bracket pairs, and a zero-sized two-dimensional String array gives the class String[][].
		if( isArray( type )){
			String arrayClasstype = type.substring(0, type.indexOf( "[]" ));
			Class<?> arrayClass = NonemptyClass( arrayClasstype );
			Pattern p = Pattern.compile( "\\[\\]" ); 
			Matcher m = p.matcher(type);  
			int index = 0;
			while(m.find()){ 
				index++;
			}
			returnCls = Array.newInstance( arrayClass, new int[index] ).getClass();
		}
		else{
			returnCls = NonemptyClass(type);
		}
		return returnCls;
	}

	/*
	 * 判断一个type类型是否为数组
	 */
	private boolean isArray(String type){
		// Brackets must be trailing and unbroken after a word-and-dot name, so "int[]" matches
		// while "int[ ]" or "[]int" does not.
		return type.trim().matches( "[\\w\\.]+(\\[\\])+$" ); 
	}

	//生成反射函数唯一键
	private BeanFactory.FunctionKey buildReflectFunctionKey(String name,String type){
		if(StringUtil.isEmpty(type)){
			// A reflect entry without a type gets an empty parameter list; with
			// "int,java.lang.String" the split gives two types, and an empty piece, if the split
			// yields one, counts as Object.
			return buildFunctionKey(name, new Class[] {});
		}else{
			String[] clsstr = StringUtil.split(",", type);
			Class[] parameterTypes = new Class[clsstr.length];
			for (int i = 0; i < clsstr.length; i++) {
				parameterTypes[i] = StringUtil.isEmpty(clsstr[i]) ? Object.class:obtainClassType(clsstr[i]);
			}
			return buildFunctionKey(name,parameterTypes);
		}
	}

	//生成唯一键方法
	public static BeanFactory.FunctionKey buildFunctionKey(String name,Class<?>[] parameterTypes){
		// The key is an inner-class instance created from whichever factory is current in
		// FactoryManager at call time.
		return FactoryManager.getBeanFactory().new FunctionKey(name,parameterTypes);
	}
	
	@SuppressWarnings("unchecked")
	//获取文档中的反射函数
	private Map<BeanFactory.FunctionKey, IFunctionDef> getReflectFunction(Element rootNode) {
		Map<BeanFactory.FunctionKey, IFunctionDef> map = new HashMap<BeanFactory.FunctionKey, IFunctionDef>();
		List<Element> functionNodes = rootNode.elements("reflect");
		for(Element functionNode :functionNodes){
			List<Element> reflectNodes = functionNode.elements();
			for (Element reflectNode : reflectNodes) {
				if ("constructor".equalsIgnoreCase(reflectNode.getName())
						||"field".equalsIgnoreCase(reflectNode.getName())
						||"method".equalsIgnoreCase(reflectNode.getName())) {
					ReflectDef reflectDef = getReflectDef(reflectNode);
					// The key uses the alias when present and the name otherwise, so an alias
					// registers a member under another name.
					map.put(buildReflectFunctionKey(StringUtil.isEmpty(reflectDef.getAlias()) ? reflectDef.getName() : reflectDef.getAlias(), reflectDef.getType()),reflectDef);
				}
			}
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public Map<BeanFactory.FunctionKey, IFuncDef> getFuncMap(List<Element> rootNodes) {
		Map<BeanFactory.FunctionKey, IFuncDef> map = new HashMap<BeanFactory.FunctionKey, IFuncDef>();
		for (Element rootNode : rootNodes) {
			String ref = parser.getAttribute(rootNode, "ref");
			if (!StringUtil.isEmpty(ref)) {
				URL url = XmlUtil.getUrl(ref);
				if (url != null) {
					Element rootElement = XmlUtil.getDocument(url).getRootElement();
					map.putAll(getFunc(rootElement));
				} else {
					throw new InterfaceException("00006", "can not find resource path: " + ref);
				}
			} else {
				map.putAll(getFunc(rootNode));
			}
		}
		return map;
	}
	public Map<BeanFactory.FunctionKey, IFuncDef> getFunc(Element rootNode) {
		Map<BeanFactory.FunctionKey, IFuncDef> map = new HashMap<BeanFactory.FunctionKey, IFuncDef>();
		//反射函数
		List<Element> functionNodes = rootNode.elements("func");
		for (Element functionNode : functionNodes) {
			String namespace = parser.getAttribute(functionNode, "namespace");
			String cls = parser.getAttribute(functionNode, "class");
			String stc = parser.getAttribute(functionNode, "static");
			IFuncDef  functionDef= new FuncDef();
			functionDef.setNamespace(namespace);
			functionDef.setCls(cls);
			functionDef.setStc(stc);
			// Func keys concatenate the namespace, class and static attribute text and carry null
			// parameter types, so two func elements with identical attributes collapse into one
			// entry.
			map.put(FactoryManager.getBeanFactory().new FunctionKey(namespace+cls+stc, null), functionDef);
		}
		return map;

	}

	//获取是否静态反射函数
	private boolean getReflectStaticSts(Element functionNode) {
		String isStatic = parser.getAttribute(functionNode, "static");
		// A missing static attribute on the member falls back to the enclosing reflect element's
		// attribute; Boolean.valueOf yields false for anything but "true", case ignored, null
		// included.
		return Boolean.valueOf(StringUtil.isEmpty(isStatic)? parser.getAttribute(functionNode.getParent(), "static"):isStatic);
	}


	//reflect 节点获取
	private ReflectDef getReflectDef(Element functionNode) {


		// The class always comes from the enclosing reflect element and is required there.
		return new ReflectDef(
				functionNode.getName().trim(), 
				parser.getAttribute(functionNode, "type"),
				getReflectName(functionNode),
				parser.getRequiredAttribute(functionNode.getParent(),"class"),
				parser.getAttribute(functionNode, "error"),
				parser.getAttribute(functionNode, "alias"),
				getReflectStaticSts(functionNode))
				.resetType();
	}

	private String getReflectName(Element functionNode) {
		String name = parser.getAttribute(functionNode, "name");
		return StringUtil.isEmpty(name) ? getClassNameFromPackage(functionNode):name;
	}

	//从类路径截断类名
	private String getClassNameFromPackage(Element functionNode) {
		if(!"constructor".equalsIgnoreCase(functionNode.getName())){
			throw new InterfaceException("00005", "attribute [name] of node [" + functionNode.getPath() + "] should not be empty.");
		}
		String clazz = parser.getRequiredAttribute(functionNode.getParent(), "class");
		// Only constructors may omit name; they take the simple class name, so "a.b.Foo" gives
		// "Foo", and a class without dots stays whole because lastIndexOf returns -1.
		return clazz.substring(clazz.lastIndexOf(".") + 1, clazz.length());
	}

	//获取函数定义
	@SuppressWarnings("unchecked")
	private IFunctionDef getFunctionDef(Element functionNode, List<Element> inputNodes) {
		FunctionDef functionDef = new FunctionDef();
		functionDef.setName(parser.getRequiredAttribute(functionNode, "name"));
		functionDef.setTag(parser.getAttribute(functionNode, "tag"));
		functionDef.setError(parser.getAttribute(functionNode, "error"));
		for (Element inputNode : inputNodes) {
			FunctionDef.Input input = functionDef.new Input();
			input.setTag(parser.getRequiredAttribute(inputNode, "tag"));
			input.setType(parser.getAttribute(inputNode, "type"));
			functionDef.addInput(input);
			// Input elements are removed from the DOM so that getFilterSubList sees only the
			// executable children; this changes the caller's document.
			functionNode.remove(inputNode);
		}
		functionDef.setExecuteList(parser.getFilterSubList(functionDef, functionNode));
		return functionDef;
	}
}
