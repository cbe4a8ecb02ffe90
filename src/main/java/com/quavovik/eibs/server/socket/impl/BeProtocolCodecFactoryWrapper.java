/*
 * Builds a MINA codec factory chosen by the "factory" property and presents its encoder and
 * decoder as its own. The constructor keeps the property map and initFactory creates one of four
 * known factories with the configured charset. Reflection then feeds further properties into that
 * factory's setDecoderX/setEncoderX setters. The encoder and decoder are fetched once, and the
 * getters return those same two objects for every session.
 */
package com.quavovik.eibs.server.socket.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.Map;

import javax.resource.NotSupportedException;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.prefixedstring.PrefixedStringCodecFactory;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;

public class BeProtocolCodecFactoryWrapper implements ProtocolCodecFactory {

	private ProtocolEncoder encoder;
	private ProtocolDecoder decoder;
	private Map<String, String> props;
	
	public BeProtocolCodecFactoryWrapper(Map<String, String> props) throws Exception{
		this.props = props;
		String factroy = getRequiredPropertyValue("factory");
		ProtocolCodecFactory instance = initFactory(factroy);
		// The session passed here is null, and the encoder and decoder obtained are then shared by
		// every session through the getters below.
		this.encoder = instance.getEncoder(null);
		this.decoder = instance.getDecoder(null);
	}
	
	private ProtocolCodecFactory initFactory(String factroy) throws Exception{
		Charset charset = null;
		ProtocolCodecFactory instance = null;
		// The charset comes from the "charset" property, falling back to the JVM default when the
		// property is missing or empty; ObjectSerializationCodecFactory does not receive it.
		charset = Charset.forName(this.getPropertyValue("charset", Charset.defaultCharset().name()));
		System.out.println("平台Mina目前使用的字符集："+charset);
		if("TextLineCodecFactory".equals(factroy)){
			LineDelimiter encodingDelimiter = new LineDelimiter(getPropertyValue("encodingDelimiter", "\n"));
			LineDelimiter decodingDelimiter = new LineDelimiter(getPropertyValue("decodingDelimiter", ""));
			instance = new TextLineCodecFactory(charset, encodingDelimiter, decodingDelimiter);
		}else if("PrefixedStringCodecFactory".equals(factroy)){
			instance = new PrefixedStringCodecFactory(charset);
		}else if("ObjectSerializationCodecFactory".equals(factroy)){
			instance = new ObjectSerializationCodecFactory();
		}else if("CodecFactory".equals(factroy)){
			// The header length defaults to 8; a non-numeric value makes parseInt throw
			// NumberFormatException.
			instance = new CodecFactory(charset, Integer.parseInt(getPropertyValue("headlength", "8")));
		}else{
			// This check runs before the try block, so an unknown factory name is not wrapped in
			// the IllegalArgumentException below.
			throw new NotSupportedException("mina不支持的编解码工厂:"+factroy);
		}
		try{
			// Walks the concrete class and every superclass, so inherited setters are found too;
			// the matching getter is looked for only among methods declared in the same class.
			for (Class cl=instance.getClass(); cl!=null; cl=cl.getSuperclass()) {
				Method[] methods = cl.getDeclaredMethods();		
				for (int i=0; i<methods.length; i++) {
					Method method = methods[i];
					if(Modifier.isStatic(method.getModifiers())) continue;
					String name = method.getName();
					// A setter qualifies only if it is an instance method named setDecoder… or
					// setEncoder… with one parameter, a void return and a getter of that type.
					if(!name.startsWith("setDecoder") && !name.startsWith("setEncoder")) continue;
					Class[] paramTypes = method.getParameterTypes();
					if(paramTypes.length!=1) continue;
					if(!method.getReturnType().equals(void.class)) continue;
					if(findGetter(methods, name, paramTypes[0])==null) continue;
					method.setAccessible(true);
					// Strips the 10-character prefix and lower-cases the leading capitals to form
					// the property key. For example, setDecoderMaxLineLength gives MaxLineLength,
					// where j=1, and so the key maxLineLength; a run such as ABc (j=2) keeps its
					// last capital and gives aBc.
					name = name.substring(10);
					int j=0;
					for(; j<name.length() && Character.isUpperCase(name.charAt(j)); j++) ;
					if(j==1){
						name = name.substring(0, j).toLowerCase() + name.substring(j);
					}else if(j>1){
						name = name.substring(0, j-1).toLowerCase() + name.substring(j-1);
					}
					// The setter is invoked only when the key has a non-empty value; getParamArg
					// converts the string and throws UnsupportedOperationException for unlisted
					// parameter types.
					if(isNotEmpty(name)) method.invoke(instance, getParamArg(paramTypes[0], props.get(name)));
				}
			}
			return instance;
		}catch(Exception e){
			// Reflection and conversion failures, such as a non-numeric value, surface as
			// IllegalArgumentException with the original cause attached.
			throw new IllegalArgumentException("编解码工厂配置异常:"+e.getMessage(), e);
		}
	}
	
	/**
	 * Pairs a setter with its getter, e.g. setDecoderMaxLineLength with getDecoderMaxLineLength,
	 * which must take no arguments and return exactly the setter's parameter type; returns null
	 * when no such getter exists.
	 */
	private Method findGetter(Method[] methods, String setterName, Class arg){
		String getterName = "get"+setterName.substring(3);
		for (int i=0; i<methods.length; i++) {
			Method method = methods[i];
			if(!method.getName().equals(getterName)) continue;
			if(!method.getReturnType().equals(arg)) continue;
			Class[] params = method.getParameterTypes();
			if(params.length==0) return method;
		}
		return null;
	}
	
	protected static Object getParamArg(Class cl, String val){
		if(String.class.equals(cl)) return val;
		if(int.class.equals(cl)) return Integer.valueOf(val);
		if(boolean.class.equals(cl)) return Boolean.FALSE;
		if(byte.class.equals(cl)) return Byte.valueOf(val);
		if(short.class.equals(cl)) return Short.valueOf(val);
		if(long.class.equals(cl)) return Long.valueOf(val);
		if(float.class.equals(cl)) return Double.valueOf(val);
		if(double.class.equals(cl)) return Double.valueOf(val);
		throw new UnsupportedOperationException();
	}
	
	/**
	 * A missing key and an empty value both yield the default.
	 */
	private String getPropertyValue(String key, String defaultValue){
		String value = props.get(key);
		return value==null || value.length()==0 ? defaultValue : value;
	}
	
	private String getRequiredPropertyValue(String key){
		String value = props.get(key);
		if(value==null || value.equals("")) throw new IllegalArgumentException("属性["+key+"]不能为空");
		return value;
	}
	
	private boolean isNotEmpty(String key){
		String value = props.get(key);
		if(value==null || value.length()==0) return false;
		return true;
	}
	
	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

}
