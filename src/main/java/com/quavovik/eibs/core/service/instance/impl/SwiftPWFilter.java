/*
 * Converts between SWIFT FIN text and field values. For direction "in", it parses the String held
 * in the context, builds the matching typed MT class by reflection and puts a map of header values
 * in the context before the superclass runs its field processing. For any other direction, it
 * starts from an empty MT, lets field processing fill headers and tags, then renders the FIN text
 * and stores it. The sep field is shared state: execute sets it before super.execute, and
 * packField and getFieldValue depend on that.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;
import com.prowidesoftware.swift.io.parser.SwiftParser;
import com.prowidesoftware.swift.model.SwiftMessage;
import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.field.Field;
import com.prowidesoftware.swift.model.mt.AbstractMT;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.commons.lang.reflect.MethodUtils;

/**
 * ClassName: SwiftPWFilter <br/>
 * Function: Assemble/Parse swift message<br/>
 * Input: Context.getObject()-----String<br/>
 * Output: Context.setObject()-----String (out) / Map (in)<br/>
 */
public class SwiftPWFilter extends AbsFilter {
	private SwiftExpressionParser sep;
	/**
	 * The '?' is replaced by the first digit of the message type. For type "103" this gives
	 * package "com.prowidesoftware.swift.model.mt.mt1xx", and the class loaded is
	 * "...mt1xx.MT103".
	 */
	public static final String PW_SWIFT_MODEL_CLASS_PACKAGE = "com.prowidesoftware.swift.model.mt.mt?xx";
	
	/*
	 * (non-Javadoc)
	 * @see com.quavovik.eibs.core.service.instance.IFilter#execute(com.quavovik.eibs.core.service.Context)
	 */
	@Override
	public void execute(Context context) {
		logger.info(context, "############SwiftPWFilter is running############");
		context.setCurrentInstance(this);
		this.propertySaveToContext();
		
		String direction = this.getType();
		// The comparison ignores case. Any other value, including null, takes the assembling
		// branch.
		if("in".equalsIgnoreCase(direction)){
			SwiftParser parser = new SwiftParser();
			Object obj = context.getObject();
			// The object is checked for null and for type before parsing, so a wrong input fails
			// with a plain runtime exception rather than the "03201" wrapper below.
			if(obj == null){
				throw new NullPointerException("Object in content can not be empty.");
			}else if(!(obj instanceof String)){
				throw new ClassCastException("Object in content isn't a String type.");
			}
			
			logger.debug(context, "Swift Message: " + obj);
			
			
			parser.setReader(new StringReader((String) obj));
			try {
				SwiftMessage msg = parser.message();
				String msgtyp = msg.getType();
				String swift_model_name = PW_SWIFT_MODEL_CLASS_PACKAGE.replace("?", msgtyp.substring(0, 1));
				
				Class<?> clazz = Class.forName(swift_model_name + ".MT" + msg.getType());
				// invokeConstructor finds a constructor of the MT class that accepts the parsed
				// SwiftMessage, so the typed getters used by parse read this message.
				sep = new SwiftExpressionParser((AbstractMT)ConstructorUtils.invokeConstructor(clazz, msg));
				// The header map replaces the raw text as the context object before field
				// processing starts.
				context.setObject(sep.getSwiftCommonInfo(msg));
				super.execute(context);
			} catch (Exception e) {
				// Every failure inside the try is wrapped with code "03201". This includes an
				// unknown message type (class not found) and expression errors raised by parse.
				throw new InterfaceException("03201", e);
			}
		}else{
			// The anonymous MT has no type of its own. The type and other headers arrive through
			// "message_type" and the other common-info tags in assemble.
			sep = new SwiftExpressionParser(new AbstractMT() {
				
				@Override
				public String getMessageType() {
					return null;
				}
			});
			super.execute(context);
			String msg = sep.printMessage();
			// The receiver is rewritten only when block 3 carries an FMT tag.
			if (msg.contains("{3:{FMT:")) {
				// receiver address in block 2 follows "{2:I" and the 3-digit message type
				int index = msg.indexOf("{2:");
				// This skips "{2:I" (4 characters) and the 3-digit message type, so begin points
				// at the first character of the receiver.
				int begin = index + "{2:I".length() + 3;
				// Exactly 12 characters are taken, the width of the string literal used here.
				int last = begin + "199001010000".length();
				String bic = msg.substring(begin, last);
				// The replacement keeps the first 8 characters of the receiver set through the
				// "receiver" tag, puts 'A' in position 9 and keeps the rest. For example,
				// "ABCDEFGHXYZW" becomes "ABCDEFGHAYZW". String.replace changes every occurrence
				// of the taken slice.
				msg = msg.replace(bic, new StringBuilder(sep.getReciverBIC()
						.substring(0, 8)).append("A")
						.append(sep.getReciverBIC().substring(9)).toString());
			}
			context.setObject(msg);
		}
		logger.info(context, "############SwiftPWFilter has finished############");
	}

	/**
	 * Wraps one AbstractMT. It maps expression tags to header setters, tag appends and reflective
	 * getter calls on the MT.
	 */
	private class SwiftExpressionParser {
		private AbstractMT mt;
		
		/**
		 * Accepts an optional sequence prefix (uppercase letter, optional digit 1-9, colon)
		 * followed by a two-digit tag whose first digit is 1-9 and an optional option letter. For
		 * example, "59", "32A", "A:20" and "B1:32A" all match.
		 */
		public static final String SWIFT_EXPRESSION = "(\\p{Upper}[1-9]?:)?[1-9]\\d\\p{Upper}?";
		public static final String FIELD_METHOD_PRE = "getField";
		public static final String SEQUENCE_METHOD_PRE = "getSequence";
		/**
		 * The '?' is replaced by the sequence name. "B" gives getSequenceBList.
		 */
		public static final String SEQUENCE_LIST_METHOD = "getSequence?List";
		public static final String FIELDS_IN_SEQUENCE_METHOD = "getTagValues";
		
		/**
		 * Set only when the "receiver" tag is assembled. It is read by the FMT rewrite in execute.
		 */
		private String reciverBIC;
		
		public String getReciverBIC(){
			return reciverBIC;
		}
		
		public void setReciverBIC(String reciverBIC){
			this.reciverBIC = reciverBIC;
		}
		
		public SwiftExpressionParser(AbstractMT mt){
			this.mt = mt;
		}
		
		private String printMessage(){
			return mt.FIN();
		}
		
		/**
		 * Uses the same key names that setSwiftCommonInfo accepts, so a value read on "in" can be
		 * written back on "out". message_direction is "I" when block 2 is an input block,
		 * otherwise "O".
		 */
		private Map<String, String> getSwiftCommonInfo(SwiftMessage msg){
			Map<String, String> infos = new HashMap<String, String>();
			infos.put("application_id", msg.getBlock1().getApplicationId());
			infos.put("logical_terminal", msg.getBlock1().getLogicalTerminal());
			infos.put("sequence_number", msg.getBlock1().getSequenceNumber());
			infos.put("service_id", msg.getBlock1().getServiceId());
			infos.put("session_number", msg.getBlock1().getSessionNumber());
			
			infos.put("message_priority", msg.getBlock2().getMessagePriority());
			infos.put("message_type", msg.getBlock2().getMessageType());
			
			infos.put("receiver", msg.getReceiver());
			infos.put("sender", msg.getSender());
			infos.put("message_direction", msg.getBlock2().isInput() ? "I" : "O");
			return infos;
		}
		
		/**
		 * Returns true when etag names a header value, which stops assemble from treating it as a
		 * field tag. Names are matched ignoring case. Every value is cast to String, so another
		 * type throws ClassCastException.
		 */
		private boolean setSwiftCommonInfo(String etag, Object value){
			if("application_id".equalsIgnoreCase(etag)){
				mt.getSwiftMessage().getBlock1().setApplicationId((String)value);
				return true;
			}
			if("logical_terminal".equalsIgnoreCase(etag)){
				mt.getSwiftMessage().getBlock1().setLogicalTerminal((String)value);
				return true;
			}
			if("sequence_number".equalsIgnoreCase(etag)){
				mt.getSwiftMessage().getBlock1().setSequenceNumber((String)value);
				return true;
			}
			if("service_id".equalsIgnoreCase(etag)){
				mt.getSwiftMessage().getBlock1().setServiceId((String)value);
				return true;
			}
			if("session_number".equalsIgnoreCase(etag)){
				mt.getSwiftMessage().getBlock1().setSessionNumber((String)value);
				return true;
			}
			if("message_priority".equalsIgnoreCase(etag)){
				mt.getSwiftMessage().getBlock2().setMessagePriority((String)value);
				return true;
			}
			if("message_type".equalsIgnoreCase(etag)){
				mt.getSwiftMessage().getBlock2().setMessageType((String)value);
				return true;
			}
			if("receiver".equalsIgnoreCase(etag)){
				mt.setReceiver((String)value);
				this.setReciverBIC((String)value);
				return true;
			}
			if("sender".equalsIgnoreCase(etag)){
				mt.setSender((String)value);
				return true;
			}
			// The prefix check is case-sensitive. For example, "3.108" adds tag "108" with the
			// value to block 3.
			if(etag.startsWith("3.")){
				etag = etag.substring(etag.indexOf(".") + 1);
				mt.getSwiftMessage().getBlock3().addTag(new Tag(etag, (String)value));
				return true;
			}
			return false;
		}
		
		/**
		 * assemble:(Assemble swift message with expression). <br/>
		 *
		 * @param expression, field value
		 */
		private void assemble(String etag, Object value){
			// set SwiftCommonInfo
			if(setSwiftCommonInfo(etag, value)){
				// Header values never reach the field-tag check below.
				return;
			}
			// append Field
			if(!etag.matches("[1-9]\\d\\p{Upper}?")){
				// Only a bare tag such as "20" or "32A" can be appended. Sequence-qualified names
				// that parse accepts are rejected here.
				throw new IllegalArgumentException("Swift message assemble expression error.");
			}
			// Tags are appended in call order, so the field order in the output follows the order
			// packField is called.
			this.mt.append(new Tag(etag, (String)value));
		}
		
		/**
		 * parse:(Parse swift message with expression). <br/>
		 * @return field value
		 */
		private Object parse(String etag) throws Exception{
			// Expressions that fail SWIFT_EXPRESSION are rejected before any reflective call.
			if(!etag.matches(SWIFT_EXPRESSION)){
				throw new IllegalArgumentException("Swift message parse expression error.");
			}
			String[] exp = etag.split(":");
			// With no colon, the tag is read through getField plus the tag name. For example, "20"
			// calls getField20().
			if(exp.length == 1){
				Object field = MethodUtils.invokeMethod(mt, FIELD_METHOD_PRE + exp[0], null);
				// A repeatable field returns a List, which becomes a String[] of values in list
				// order. A single field gives its value, or null if the field is absent.
				if(field instanceof List<?>){
					List<?> fldLst = (List<?>) field;
					String[] result = new String[fldLst.size()];
					for(int i = 0; i < fldLst.size(); i++){
						result[i] = ((Field) fldLst.get(i)).getValue();
					}
					return result;
				}
				return field == null ? null : ((Field) field).getValue();
			}
			Object sequence = null;
			try{
				// "A:20" first tries getSequenceA(). If no such method exists, it falls back to
				// getSequenceAList().
				sequence = MethodUtils.invokeMethod(mt, SEQUENCE_METHOD_PRE + exp[0], null);
			}catch(NoSuchMethodException e){
				sequence = MethodUtils.invokeMethod(mt, SEQUENCE_LIST_METHOD.replace("?", exp[0]), null);
			}catch(IllegalAccessException e){
				throw e;
			}catch(InvocationTargetException e){
				// Wrapping the target exception exposes the real cause instead of the reflection
				// wrapper.
				throw new Exception(e.getTargetException());
			}
			// A sequence list yields String[][], with one row of getTagValues(tag) results per
			// sequence. A single sequence yields one String[].
			if(sequence instanceof List<?>){
				List<?> seqLst = (List<?>) sequence;
				String[][] lst = new String[seqLst.size()][];
				for(int i = 0 ; i < seqLst.size(); i++){
					lst[i] = (String[]) MethodUtils.invokeMethod(seqLst.get(i), FIELDS_IN_SEQUENCE_METHOD, exp[1]);
				}
				return lst;
			}else{
				return (String[]) MethodUtils.invokeMethod(sequence, FIELDS_IN_SEQUENCE_METHOD, exp[1]);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.quavovik.eibs.core.service.instance.impl.AbsFilter#packField(com.quavovik.eibs.core.model.IFieldDef, java.lang.Object)
	 */
	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		// The tag name and the value are both evaluated as expressions against the context. The
		// value comes from the field definition, not from fieldValue.
		String etag = this.elParser.getExPression(context, fieldDef.getEtag(), null).toString();
		Object val = this.elParser.getExPression(context, fieldDef.getValue(), null);
		// A field whose tag evaluates to empty is skipped and adds nothing to the message.
		if(StringUtil.isEmpty(etag)){
			return;
		}
		sep.assemble(etag, val);
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) throws Exception {
		// Returns null for an empty tag. Otherwise it returns what parse gives: a String, a
		// String[] or a String[][].
		String etag = this.elParser.getExPression(context, fieldDef.getEtag(), null).toString();
		if(StringUtil.isEmpty(etag)){
			return null;
		}
		return sep.parse(etag);
	}
}
