/*
 * Evaluates ${...} expressions against a Context, using either the commons-jexl2 UnifiedJEXL
 * engine or a hand-written parser, as chosen by the static flag read from sys.properties. evaluate
 * is the entry point. The EL path rebuilds the JEXL context and the function namespaces through
 * initFunction before each parse. The non-EL path splits the expression with preprocessExpression,
 * sends each ${} body to handleExpressCore, and joins the collected values. handleExpressCore
 * picks a branch by pattern and makes reflective calls whose arguments are parsed by
 * getMethodArguments and analyseArgs, and those arguments can recurse back into handleExpressCore.
 * engine and el are static and shared by every instance, while funcs and jContext are per-instance
 * state set up by initFunction.
 */
package com.quavovik.eibs.el;

import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFuncDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.jexl2.UnifiedJEXL;

/**
 * 表达式对象实现类 主要传递一些方法并使用到表达是里面去。
 */
public class ApacheJexl extends AbstractEL {
	/**
	 * true : 使用el框架解析表达式 false: 使用自身的解析机制解析表达式
	 */
	static boolean flag = Boolean.parseBoolean(PropertyUtil
			.getProperty("sys.properties",
					"USE_EL"));
	/**
	 * When true, evaluateWithEl logs a warning and returns null for failures that have no cause or
	 * whose cause is an undefined JEXL variable. When false, every caught exception is rethrown as
	 * InterfaceException 04001.
	 */
	static boolean ignore_elundefined_val = Boolean
			.parseBoolean(PropertyUtil.getProperty(
					"sys.properties",
							"IGNORE_ELUNDEFINED_VAR"));

	public ApacheJexl(Context context) {
		super(context);
	}

	/**
	 * Reassigned by initFunction and by the JEXL fallback in handleExpressCore. It is null until
	 * one of them runs.
	 */
	public JexlContext jContext = null;// 表达式上下文
	/**
	 * Shared by all instances, and evaluateWithEl calls setFunctions on it for each evaluation.
	 * The function namespaces set by the most recent caller therefore apply to every later parse,
	 * including the fallback in handleExpressCore.
	 */
	public static JexlEngine engine = new JexlEngine();
	public static UnifiedJEXL el = new UnifiedJEXL(engine);
	private Map<BeanFactory.FunctionKey, IFuncDef> funcMap;
	/**
	 * Matches a whole single-quoted literal, and group 1 is the text between the quotes, so 'abc'
	 * gives abc.
	 */
	String STRINGREGEX = "^'(.*)'$";
	/**
	 * Maps a namespace to a Class. The null key holds CommonFunctionUtils, and the ns:method(...)
	 * branch of handleExpressCore finds its class here by prefix.
	 */
	private Map<String, Object> funcs = new HashMap<String, Object>();/* 存放方法对象 */

	@Override
	public void setFunctionMap(Map<BeanFactory.FunctionKey, IFuncDef> funcMap, Context context) {
		// initFunction reads funcMap, so funcMap must be assigned first. setFuncMap below only
		// stores the map and does not initialize anything.
		this.funcMap = funcMap;
		initFunction(context);
	}

	/**
	 * 初始化方法实例
	 */
	public void initFunction(Context context) {
		// Wraps the context's variable map in a new JEXL context on every call.
		jContext = new MapContext(context.getVariableMap());
		try {
			// The default class is loaded before the loop. If it cannot be found, the outer catch
			// skips every registered entry.
			funcs
					.put(null, Thread.currentThread()
							.getContextClassLoader().loadClass(
									"com.quavovik.eibs.el.CommonFunctionUtils"));
			Iterator<BeanFactory.FunctionKey> it = funcMap.keySet().iterator();

			while (it.hasNext()) {
				BeanFactory.FunctionKey fk = it.next();
				IFuncDef iFunctionDef = funcMap.get(fk);
				// If stc is "true", the class becomes a JEXL function namespace. If it is "false",
				// the Class object is put into the context as a variable named by the namespace.
				// Any other value is ignored.
				if (iFunctionDef.getStc().equals("true")) {// 静态方法
					String namepsace = iFunctionDef.getNamespace();
					String clsnam = iFunctionDef.getCls();
					funcs.put(namepsace, Thread.currentThread()
							.getContextClassLoader().loadClass(clsnam));
				} else if (iFunctionDef.getStc().equals("false")) {
					String name = iFunctionDef.getNamespace();
					String classname = iFunctionDef.getCls();
					try {
						// The inner catch lets a missing non-static class be reported and the loop
						// move on. A missing static class ends the loop through the outer catch.
						jContext.set(name, Thread.currentThread()
								.getContextClassLoader().loadClass(classname));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param context
	 * @param expression
	 *            ${name}这种格式的表达式
	 * @param isException
	 *            true:如果表达式中有异常也直接抛出 false:如果表达式中有异常将异常抛至该对象框架
	 * @return
	 */
	public Object evaluateWithEl(Context context, String expression,
			boolean isException) {
		if (expression == null) {
			return null;
		}
		// 设置表达式
		initFunction(context);
		// initFunction and the engine settings run before the ${ check, so even a plain string
		// that is returned unchanged still rebuilds the context.
		engine.setFunctions(funcs);
		// Strict mode makes an undefined variable raise an exception instead of evaluating to
		// null, and the catch below relies on this to see JexlException.Variable.
		engine.setStrict(true);
		if (!(expression.contains("${"))) {// 只解析el表达式中包含这样一种格式的}
			return expression;
		}
		Object obj = null;
		try {
			obj = el.parse(expression).evaluate(jContext);
			// 说明表达式返回抛出了异常，将异常直接抛出
			if (!isException && obj instanceof Exception) {
				Exception e = (Exception) obj;
				throw new InterfaceException("04001",
						e.getMessage(), e);
			}
		} catch (Exception e) {// 直接抛出异常，由框架统
			if (!ignore_elundefined_val) {
				throw new InterfaceException("04001",
						e.getMessage(), e);
			}
			// A null cause gets a generic warning. A cause of JexlException.Variable names the
			// missing variable. Any other cause falls through to the log and returns obj.
			Throwable t = e.getCause();
			if (t == null) {
				TrnLogFactory
						.getTrnLog()
						.warn(
								context,
								"请检查表达式【" + expression + "】中的变量是否已经定义！");
				return null;
			}
			if (t instanceof JexlException.Variable) {
				JexlException.Variable v = (JexlException.Variable) t;
				TrnLogFactory.getTrnLog().warn(
						context,
						"请检查表达式【{" + expression + "}】中的变量【"
								+ v.getVariable() + "】是否已经定义！");
				return null;
			}

		}
		if (expression.contains("${")) {
			// 调试日志
			TrnLogFactory.getTrnLog().debug(context,
					"[" + expression + "]=" + obj);
		}
		// 返回结构
		return obj;
	}

	@Override
	public Map<BeanFactory.FunctionKey, IFuncDef> getFuncMap() {
		return funcMap;
	}

	@Override
	public void setFuncMap(Map<BeanFactory.FunctionKey, IFuncDef> funcMap) {
		this.funcMap = funcMap;
	}

	@Override
	public Object getExPression(Context context, String MyExpression,
			Object[] objs) {
		return evaluate(context, MyExpression, false);
	}

	@Override
	public Object dealElExpression(Context context, String MyExpression) {
		return evaluate(context, MyExpression, false);
	}

	@Override
	public Object dealTypeOfObj(String type, Context context) {
		// Always uses JEXL whatever the flag says, and does not refresh the engine's functions or
		// strict mode.
		initFunction(context);
		return el.parse(type).evaluate(jContext);
	}

	public void putObjToConext(String tag, Object obj) {
		// Requires initFunction to have run, since jContext starts as null.
		jContext.set(tag, obj);
	}

	@Override
	public Object getExPression(Context context, String MyExpression,
			Object[] objs, boolean isException) {
		return evaluate(context, MyExpression, isException);
	}

	/**
	 * 表达式不使用现成的el框架去解析，使用自己的解析机制去解析出结果 出于一个考虑：基本都是通过${}的形式进行解析 例如${system.xx.pojo.Pojo.awardxxxx('1000')}
	 * ${this[2].xxxx}
	 * 解析机制：是先分解表达式，转换成小的能被解析的表达式，通过一些java机制去做一些处理 之后再合成为一个结果并且以最终的对象的方式。
	 */
	public Object evaluateWithNonEl(Context context, String MyExpression,
			boolean isException) {
		// Example: "${a}-${b}" with a=1 and b=2 collects [1, "-", 2] and returns "1-2". A single
		// collected value keeps its own type, for example a Date.
		if (MyExpression == null) {
			return null;
		}
		if (MyExpression == "") {
			return MyExpression;
		}
		List<Object> result = new LinkedList<Object>();
		// 处理表达式
		handleExpression(result, MyExpression, context);
		Object value = null;
		if (result.isEmpty()) {
			value = "";
		} else if (result.size() != 1) {
			// 做一个强制的处理，不存在分号分割这样的 因为
			// 总体预计简化的问题模式下处理的表达式是 ${}之间的表达式，要么是系统表达式，要么是变量表达式，所以不存在分号分割这样的问题
			// 即便存在分号的，如'${name} ${name}'，第一个${}认定为一个表达式，第二个${}也是一个表达式
			StringBuffer sb = new StringBuffer();
			for (Object obj : result) {
				sb.append(obj);
			}
			value = sb.toString();
		} else {
			value = result.get(0);
		}
		if (MyExpression.contains("${")) {
			// 调试日志
			TrnLogFactory.getTrnLog().debug(context,
					"[" + MyExpression + "]=" + value);
		}
		return value;
	}

	/**
	 * 处理传递过来的表达式
	 * 
	 * @param value
	 *            返回的结果
	 * @param expression
	 *            表达式
	 * @param context
	 *            上下文
	 * 
	 */
	public void handleExpression(List<Object> value, String expression,
			Context context) {
		try {
			// Text with no ${ is added as a literal.
			if (!expression.contains("${")) {// 说明一个表达式只是一个普通变量，包括普通值，变量标志等。
				value.add(expression);
			} else {
				// 1：处理格式如：${this[2].field1}${this[0].field2}的格式
				List<String> exps = preprocessExpression(expression);
				// Several pieces are each handled by a recursive call. A single piece has every ${
				// and every } removed, not only the outer pair, before the core step.
				if (exps.size() > 1) {
					for (String expt : exps) {
						handleExpression(value, expt, context);
					}
					return;
				}
				expression = expression.replaceAll("\\$\\{", "").replaceAll(
						"\\}", "");
				expression = expression.trim();
				// ${this}
				handleExpressCore(value, expression, context);
			}
		} catch (Exception e) {// 直接抛出异常，由框架统
			// Any failure, reflective errors included, becomes InterfaceException 04001.
			throw new InterfaceException("04001", e
					.getMessage(), e);
		}
	}

	private void handleExpressCore(List<Object> value, String expression,
			Context context)// 处理表达式正文
			throws Exception {
		// The checks run in order and the first match wins, so __this.getName() calls getName on
		// the current instance before any other pattern is tried.
		if (expression.startsWith("__this")) {
			invokeMethod(value, context.getCurrentInstance(), expression,
					context);
			// 如何是以this开头的
		} else if (expression.matches("this(\\[\\d+\\])*(\\.[\\w]+)?")) {// 普通this 有一种可能是一个数据类型
			Object cur = context.getObject();
			if (expression.matches("this(\\[\\d+\\])+(\\.[\\w]+)?")) {// 说明是this[]表达式
				int index = Integer.parseInt(getMatchedPortion(expression,
						"this\\[(\\d+)\\]+", 1));
				// context.getObject() must be an Object[] here, or the cast fails and becomes
				// InterfaceException.
				cur = ((Object[]) cur)[index];
			}
			if (expression.indexOf('.') != -1) {
				// Everything after the first dot is passed to PropertyUtils as one property path,
				// so this.a.b reads a nested property.
				cur = PropertyUtils.getProperty(cur,
						expression.substring(expression.indexOf('.') + 1));
			}
			value.add(cur);
		} else if (expression.startsWith("system.")) {
			// 以system开头的，调用Sys中的系统方法
			invokeMethod(value, new Sys(), expression, context);
		} else if (expression.startsWith("super.")) {// 超类资源
			invokeMethod(value, context.getResource(), expression, context);
		} else if (expression.matches("[\\w]+:[\\w]+\\([\\w\\W]*\\)")) {
			String[] parts = expression.split(":");
			Class<?> des = (Class<?>) this.funcs.get(parts[0]);
			invokeStaticMethod(value, des, expression, context);
		} else if (expression.matches("[\\w]+\\([\\w\\W]*\\)")) {
			// 如果是以普通方法形式的
			invokeStaticMethod(value, CommonFunctionUtils.class, expression,
					context);
		} else if (expression.matches("([\\w]+\\.[\\w]+)(\\([\\w\\W]*\\))")) {// 普通变量的Java方法
			String objstr = getMatchedPortion(expression,
					"([\\w]+)\\.[\\w]+(\\([\\w\\W]*\\))", 1);
			invokeMethod(value, context.getVariable(objstr), expression,
					context);
		} else if (expression.matches(("[^\\+]+(\\+[^\\+^\\d]*)+"))) {// 规则0:普通“+”
			// 处理普通的+表达式，例如：${this+'aaa'}，如果表达式汇总只有"+"，认为是字符串拼接的形式。
			String[] strs = expression.split("\\+");
			for (String str : strs) {
				str = str.trim();
				if (str.matches(STRINGREGEX)) {
					value.add(getMatchedPortion(str, STRINGREGEX, 1));
				} else {
					// A segment is read as a variable first, and otherwise is handled recursively.
					// Each segment adds its own entries, and evaluateWithNonEl concatenates them.
					if (context.getVariable(str) != null) {// 规则1：普通变量
						value.add(context.getVariable(str));
					} else {
						handleExpressCore(value, str, context);
					}
				}
			}
		} else {
			expression = expression.trim();
			if (expression.matches(STRINGREGEX)) {// 规则2:字符串形式
				value.add(getMatchedPortion(expression, STRINGREGEX, 1));
			} else {
				// A variable whose value is null is not taken here and falls through to JEXL.
				if (context.getVariable(expression) != null) {// 规则3:变量形式
					value.add(context.getVariable(expression));
				} else {// 规则4 其他形式的表达式,使用el表达式去解析
					// Rebuilds jContext from the variables only, without the registered
					// namespaces, and wraps the bare text back into ${...} for JEXL.
					jContext = new MapContext(context.getVariableMap());
					engine.setStrict(true);
					value.add(el.parse("${" + expression + "}")
							.evaluate(jContext));
				}
			}
		}
	}

	/**
	 * 取方法的名字，支持 method(...)、obj.method(...)、ns:method(...) 三种形式
	 * 
	 * @param expression
	 * @return
	 */
	private String getMethodName(String expression) {
		// Returns "" when none of the three forms match. For ns:fmt('a'), the result is fmt.
		String methodname = "";
		if (expression.matches("([\\w]+)(\\([\\w\\W]*\\))")) {
			methodname = getMatchedPortion(expression,
					"([\\w]+)(\\([\\w\\W]*\\))", 1);
		} else if (expression.matches("([\\w]+\\.[\\w]+)(\\([\\w\\W]*\\))")) {
			methodname = getMatchedPortion(expression,
					"[\\w]+\\.([\\w]+)(\\([\\w\\W]*\\))", 1);
		} else if (expression.matches("[\\w]+:[\\w]+\\([\\w\\W]*\\)")) {
			methodname = getMatchedPortion(expression,
					"[\\w]+:([\\w]+)(\\([\\w\\W]*\\))", 1);
		}
		return methodname;
	}

	/**
	 * 解析出方法的参数表达式
	 * 
	 * @param arguments
	 * @param expression
	 * @param context
	 * @throws Exception
	 */
	private void getMethodArguments(List<Object> arguments, String expression,
			Context context) throws Exception {
		String parameters = "";
		// The captured parameters keep their parentheses, which the substring below removes. The
		// expression must match one of the three forms, or that substring fails on "".
		if (expression.matches("([\\w]+)(\\([\\w\\W]*\\))")) {
			parameters = getMatchedPortion(expression,
					"([\\w]+)(\\([\\w\\W]*\\))", 2);
		} else if (expression.matches("([\\w]+\\.[\\w]+)(\\([\\w\\W]*\\))")) {
			parameters = getMatchedPortion(expression,
					"([\\w]+\\.[\\w]+)(\\([\\w\\W]*\\))", 2);
		} else if (expression.matches("[\\w]+:[\\w]+\\([\\w\\W]*\\)")) {
			parameters = getMatchedPortion(expression,
					"[\\w]+:[\\w]+(\\([\\w\\W]*\\))", 1);
		}
		String[] str = analyseArgs(parameters.substring(1,
				parameters.length() - 1));
		for (int i = 0; i < str.length; i++) {
			// Quoted arguments are passed as strings. Any other argument is evaluated by
			// handleExpressCore, so variables, this references and nested calls work as arguments.
			if (str[i].trim().matches(STRINGREGEX)) {// 字符串表达式
				arguments.add(getMatchedPortion(str[i].trim(), STRINGREGEX, 1));
			} else {
				handleExpressCore(arguments, str[i], context);
			}
		}
	}

	/**
	 * 使用java方法进行执行并将结果返回
	 * 
	 * @param value
	 *            结果处理
	 * @param obj
	 *            对象的方法进行调用
	 * @param expression
	 *            表达式
	 * @param context
	 * 
	 * @throws Exception
	 */
	private void invokeMethod(List<Object> value, Object obj,
			String expression, Context context) throws Exception {
		List<Object> arguments = new LinkedList<Object>();
		getMethodArguments(arguments, expression, context);
		// MethodUtils picks the method by name and by the runtime classes of the evaluated
		// arguments.
		value.add(MethodUtils.invokeMethod(obj, getMethodName(expression),
				arguments.toArray()));
	}

	/**
	 * 执行静态方法并执行结果 类方法调用 clazname 类
	 * 
	 * @throws Exception
	 */
	private void invokeStaticMethod(List<Object> value, Class<?> clazname,
			String expression, Context context) throws Exception {
		List<Object> arguments = new LinkedList<Object>();
		getMethodArguments(arguments, expression, context);
		// The same as invokeMethod, but resolves a static method on the given class, which is null
		// for an unregistered namespace.
		value.add(MethodUtils.invokeStaticMethod(clazname,
				getMethodName(expression), arguments.toArray()));
	}

	/**
	 * 对最开始传递过来的表达式进行一次预处理 表达式可能这种格式的 ${this[2].field1}${this[0].field2}
	 * 
	 * @param expression
	 * @return
	 */
	private List<String> preprocessExpression(String expression) {
		// Example: "${a}-${b}" yields ["${a}", "-", "${b}"]. Text before each ${ is kept if it is
		// not blank, and text after the last } is kept if it is not empty.
		List<String> exps = new ArrayList<String>();
		String joinStr = "";
		// 遍历整个表达式
		while (expression.indexOf("${") != -1) {

			// 得到${}前的部分
			joinStr = expression.substring(0, expression.indexOf("${"));
			if (joinStr.trim().length() > 0) {// ${}前存在非空内容
				exps.add(joinStr);
			}
			// 取得{}之间的表达式
			joinStr = expression.substring(expression.indexOf("${"), expression
					.indexOf("}") + 1);
			if (joinStr.trim().length() > 0) {// 取中之间的表达式。
				exps.add(joinStr);// ${this[0]}
			}
			// Moves past the first }, so each round consumes one ${...} block.
			expression = expression.substring(expression.indexOf("}") + 1);
			if (StringUtil.isNotEmpty(expression)
					&& expression.indexOf("${") == -1) {
				exps.add(expression);
			}
		}
		// Reached only when the input has no ${, and then the whole input is returned as one
		// piece.
		if (exps.isEmpty()) {
			exps.add(expression);
		}
		return exps;
	}

	public static String getMatchedPortion(String expression, String regex,
			int index) {
		// Uses find, so the regex may match anywhere in the input. For example, ("'abc'",
		// STRINGREGEX, 1) gives abc.
		Matcher m = Pattern.compile(regex).matcher(expression);
		// With no match, or with a group index the pattern lacks, the input is returned unchanged
		// rather than null.
		if (!m.find()) {
			return expression;
		}
		try {
			return m.group(index);
		} catch (Exception e) {
			return expression;
		}
	}

	/**
	 * 分析出参数项
	 * 
	 * @param str
	 * @return
	 */
	private String[] analyseArgs(String str) {

		// Splits on commas outside quotes and at parenthesis depth 0. Example: "'a, b', f(1,2), x"
		// becomes ['a, b', f(1,2), x]. Empty input gives an empty array.
		int len = str.length();
		boolean inStr = false;
		List<String> args = new ArrayList<String>();
		StringBuffer tmpArg = new StringBuffer();
		int depth = 0;
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);

			// Spaces outside quotes are dropped, so "a b" becomes "ab".
			if (c == ' ') {
				if (inStr) {
					tmpArg.append(c);
				}
				continue;
			}
			if (c == '\'') {
				inStr = !inStr;
				tmpArg.append(c);
			} else if (c == '(') {
				depth++;
				tmpArg.append(c);
			} else if (c == ')') {
				depth--;
				tmpArg.append(c);
			} else if (c == ',') {
				if (!inStr && depth == 0) {
					args.add(tmpArg.toString());
					tmpArg = new StringBuffer();
				} else {
					tmpArg.append(c);
				}
			} else {
				tmpArg.append(c);
			}
		}
		String lastStr = tmpArg.toString();
		if (!lastStr.equals("")) {
			args.add(lastStr);
		}
		return args.toArray(new String[args.size()]);
	}

	public Map<String, Object> getFuncs() {
		return funcs;
	}

	public Object evaluate(Context context, String MyExpression,
			boolean isException) {
		// flag comes from the USE_EL entry in sys.properties.
		if (flag) {
			return evaluateWithEl(context, MyExpression, isException);
		} else {
			return evaluateWithNonEl(context, MyExpression, isException);
		}
	}
}
