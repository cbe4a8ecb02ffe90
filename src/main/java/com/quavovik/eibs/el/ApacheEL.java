/*
 * Evaluates EL-style expressions against the context's variable maps and dispatches function calls
 * found in them. getExPression sends "#{name,arg,...}" strings to the reflective dispatcher and
 * splits other text into literal and "${...}" pieces. Plain "${...}" pieces go to Apache
 * commons-el; call-shaped pieces such as "${f(x)}" go to remote-call handling, the injected
 * function map, or a method invoked by reflection.
 */
package com.quavovik.eibs.el;

import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFuncDef;
import com.quavovik.eibs.core.model.IFunctionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.FunctionInstanceFactory;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.main.client.CallableClient;
import com.quavovik.eibs.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.jsp.el.VariableResolver;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.el.ExpressionEvaluatorImpl;

public class ApacheEL extends AbstractEL {
	
	/**
	 * Used to build the CustomFunctionFinder for every call that is neither callEx nor tcall; it
	 * stays null until setFunctionMap is called.
	 */
	private Map<BeanFactory.FunctionKey,IFunctionDef> functionMap;
	
	public ApacheEL(Context context) {
		super(context);
	}

	@Override
	public void setFunctionMap(Map<BeanFactory.FunctionKey, IFunctionDef> functionMap) {
		this.functionMap=functionMap;
	}
	
	public static final String INTERFACE_UTIL = "com.quavovik.eibs.util";

	/**
	 * Empty text is returned as is, and so is text without a "${...}" part. A single expression
	 * such as "${x}" keeps the type of its value, while mixed text comes back as a String.
	 */
	@Override
	public Object getExPression(Context context, String MyExpression,
			Object[] objs) {
		Object reData = null;
		if (StringUtil.isEmpty(MyExpression)){
			return MyExpression;
		}
		if (MyExpression.matches("#\\{[\\w\\W]+")){
			return getSharpExpression(context, MyExpression);
		}
		if (!IsContainelExpression(MyExpression)) {
			return MyExpression;
		}
		reData = analyseExpression(context,MyExpression,objs);
		TrnLogFactory.getTrnLog().debug(context, "[" + MyExpression + "]=" + reData);
		return reData;
	}

	/**
	 * Example: "id-${x}" gives the pieces ["id-", value of x], which are joined into "id-" plus
	 * that value. A null piece adds nothing.
	 */
	private Object analyseExpression(Context context,String exp,Object[] objs) {
		int len=exp.length();
		boolean inStr=false;
		boolean inExp=false;
		StringBuffer sb=new StringBuffer();
		List<Object> results=new ArrayList<Object>();
		for(int i=0;i<len;i++){
			char c=exp.charAt(i);
			if (c=='$'){
				//判断后一个字符
				if (!inStr&&i+1<len&&exp.charAt(i+1)=='{'){
					if (sb.length()>0){
						results.add(sb.toString());
						sb=new StringBuffer();
					}
					
					inExp=true;
					sb.append(c);
					sb.append('{');
					i++;
				}
				else{
					sb.append(c);
				}
			}
			else if (c=='\''){
				if (inExp){
					inStr=!inStr;
				}
				sb.append(c);
			}
			else if (c==' '){
				// Spaces outside any expression are kept, while spaces inside an expression are
				// dropped unless they are quoted.
				if (!inExp||inStr){
					sb.append(c);
				}
			}
			else if (c=='}'){
				sb.append(c);
				if (!inStr&&inExp){
					String s = sb.toString();
					// Strips the leading "${" and the trailing "}", so "${f(a,'b')}" reaches
					// dealReflectExpression as "f(a,'b')".
					if (s.matches("\\$\\{[\\s\\S]+\\([\\s\\S]*\\)\\}")){
						results.add(dealReflectExpression(context, s.substring(2, s.length() - 1), objs));
					}
					else {
						results.add(dealElExpression(context, s));
					}
					sb=new StringBuffer();
					inExp=false;
				}
			}
			else{
				sb.append(c);
			}
		}
		if (sb.length()>0){
			results.add(sb.toString());
		}
		if (results.size() == 1)
			return results.get(0);
		sb=new StringBuffer();
		for(Object result:results){
			sb.append(result==null?"":result);
		}
		return sb.toString();
	}
	/**
	 * Example: "#{name,${x},y}" splits into ["name","${x}","y"]. The arguments are evaluated to
	 * the value of x and to "y", then "name()" is called with them. The split happens at every
	 * comma, including commas inside quotes.
	 */
	private Object getSharpExpression(Context context, String exp) {
		String[] strs = exp.substring(2, exp.endsWith("}") ? exp.length() - 1 : exp.length()).split(",");
		Object[] args = null;
		if (strs.length > 1) {
			args = new Object[strs.length - 1];
			for (int i = 0; i < strs.length - 1; i++) {
				args[i] = getExPression(context, strs[i + 1], null);
			}
		}
		return dealReflectExpression(context, strs[0] + "()", args);
	}

	/**
	 * Splits at '(' to get the function name, drops the final ')' and parses the argument list.
	 */
	private Object dealReflectExpression(Context context, String m,
			Object[] objs) {
		String[] ss = m.split("\\(");
		String ss0 = ss[0];
		String ss1 = ss[1].substring(0, ss[1].length() - 1).trim();
		Object obj[] = null;
		if (ss1.length() > 0) {
			String[] str = StringUtil.analyseArgs(ss1);
			obj = new Object[str.length];
			for (int i = 0; i < str.length; i++) {
				str[i] = str[i].trim();
				// An unquoted number becomes an Integer ("3") or a Double ("2.5"). Any other
				// unquoted word is evaluated as "${word}". A quoted argument loses its first and
				// last character.
				if (!str[i].contains("'")) {
					if (str[i].matches("\\d+(\\.\\d+)?"))
						obj[i] = str[i].contains(".") ? (Object) Double.valueOf(str[i]) : (Object) Integer.valueOf(str[i]);
					else
						obj[i] = dealElExpression(context, "${"
						        + str[i] + "}");
				}else{
					obj[i] = str[i].substring(1, str[i].length()-1);
				}
			}
		}
		// Arguments passed in by the caller take precedence; the parsed arguments are used only
		// when objs is null.
		if (objs == null && obj != null)
			objs = obj;
		Object o = null;

		try {
			
			// callEx takes the first two arguments as strings for Client.call and passes the rest
			// along, returning the ResultMsg synchronously.
			if (ss0.equals("callEx")){
				if(objs.length<2){
					TrnLogFactory.getTrnLog().error(context, "arguments not enough");
					throw new InterfaceException("00104");
				}else{
					Object[] args = new Object[objs.length-2];
					System.arraycopy(objs, 2, args, 0, objs.length-2);
					ResultMsg msg= new Client().call(objs[0].toString(), objs[1].toString(), args);
					return msg;
				}
			}else if(ss0.equals("tcall")){
				if(objs.length<2){
					TrnLogFactory.getTrnLog().error(context, "arguments not enough");
					throw new InterfaceException("00104");
				}else{
					Object[] args = new Object[objs.length-2];
					System.arraycopy(objs, 2, args, 0, objs.length-2);
					ExecutorService exec =Executors.newCachedThreadPool();
					Future<ResultMsg> future =exec.submit(new CallableClient(objs[0].toString(), objs[1].toString(), args));
					exec.shutdown();
					return future;
				}				
			}else{
				CustomFunctionFinder finder=new CustomFunctionFinder(functionMap);
				if (finder.findFunction(ss0, objs)){
					return FunctionInstanceFactory.createInstance(finder.getFunc(),context).execute(objs);
				}
				else{
					// With no current instance, a new InnerFilter is created by reflection and the
					// method is invoked on it.
					Object instance=context.getCurrentInstance();
					if (instance==null){
						Class<?> clazz=Class.forName("com.quavovik.eibs.core.service.instance.impl.InnerFilter");
						instance=clazz.newInstance();
					}
					if (ss0.equals("getPropertyValue")) {
						System.out.println(11);
					}
					o = MethodUtils.invokeMethod(instance, ss0, objs);
				}
			}
			
			return o;

		} catch (InterfaceException e) {
			throw e;

		} catch (Exception e) {
			Throwable throwable = e.getCause();
			if (throwable instanceof InterfaceException)
				throw (InterfaceException)throwable;
			throw new InterfaceException("00102","MethodUtils error,invoke [" + ss0 + "()] error:", e);
		}
	}

	@Override
	public Object dealElExpression(Context context, String MyExpression) {

		// Later putAll calls overwrite earlier keys, so the order of precedence from low to high
		// is transaction, step, foreach, transition and then global.
		Map<String, Object> elMap = new HashMap<String, Object>();
		Map<String, Object> transitionMap = context.getTransitionMap();
		Map<String, Object> stepMap = context.getStepMap();
		Map<String, Object> transactionMap = context.getTransactionMap();
		Map<String, Object> globalMap = context.getGlobalMap();
		List<Map<String, Object>> foreachMaps=context.getCurrentInstanceForeachMaps();
		elMap.putAll(transactionMap);
		elMap.putAll(stepMap);
		if (foreachMaps!=null){
			// The foreach maps are copied from last to first, so the map at index 0 wins over the
			// later ones for any shared key.
			for(int i=foreachMaps.size()-1;i>=0;i--){
				elMap.putAll(foreachMaps.get(i));
			}
		}
		elMap.putAll(transitionMap);
		elMap.putAll(globalMap);
		Object title = ELObjectFind(context, elMap, MyExpression);
		return title;
	}

	private Object ELObjectFind(final Context context,
			final Map<String, Object> elMap, String exp) {

		Object title = "";
		// These three names are put last, so they override any context entry with the same key.
		elMap.put("this", context.getResource().getObject());
		elMap.put("super", context.getResource());
		elMap.put("system", new com.quavovik.eibs.el.Sys());
		ExpressionEvaluatorImpl expressionEvaluatorImpl = new ExpressionEvaluatorImpl();

		try {
			title = expressionEvaluatorImpl.evaluate(exp, Object.class,
					new VariableResolver() {
						@Override
						public Object resolveVariable(String pName) {
							Object pValue = elMap.get(pName);
							return pValue;
						}
					}, null);
		} catch (Exception ex) {
			throw new InterfaceException("00101", "el error", ex);
		}
		return title;
	}

	/**
	 * True when a "${" is followed, at some point, by a word character and then a "}", so "${}"
	 * alone does not count as an expression.
	 */
	private boolean IsContainelExpression(String s) {
		if (s.matches("([\\s\\S]*\\$\\{[\\s\\S]*\\w+[\\s\\S]*\\}[\\s\\S]*)+")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 for anything that is neither an array nor a List, including null.
	 */
	public int getArrayLen(Object obj) {
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length;
		} else if (obj instanceof List) {
			return ((List) obj).size();
		} else {
			return 0;
		}
	}

	@Override
	public Map<BeanFactory.FunctionKey, IFuncDef> getFuncMap() {
		return null;
	}

	/**
	 * Delegates to the three-argument form, so isException does not change the result here.
	 */
	@Override
	public Object getExPression(Context context, String MyExpression,
			Object[] objs, boolean isException) {
		return getExPression(context, MyExpression, objs);
	}
}
