package com.quavovik.eibs.core.module;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.quavovik.eibs.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements all operations to use for a fixed format module.
 */
public class FixedModule extends AbsModule {

	/**
	 * store the value of each field 
	 */
	private Object[] fields;
	
	/**
	 * the size of each fields
	 */
	private int[]length;
	
	/**
	 * the type of each fields <br>
	 * represent the field's type as string,eg: string,number,decimal,byte[] 
	 */
	private String[]type;
	
	/**
	 * total number of fields
	 */
	private int fieldCnt;
	
	/**
	 * Written by addNumerField for each number field and read by fillToSize. It is only consulted
	 * for number and decimal types.
	 */
	private boolean hasSignal;
	
	private String numberFillChar = "0";
	private String numberFillPos = "left";
	private String stringFillChar = " ";
	private String stringFillPos = "right";
	
	/**
	 * this project will be applied for building a module from interface definition
	 * 
	 * @param moduleDef  it is "module"'s content value
	 */
	public FixedModule(IModuleDef moduleDef){
		super(moduleDef);
		// Etags must be the integers 0..fieldCnt-1. init uses them as array indexes, so any etag
		// at or above the map size throws ArrayIndexOutOfBoundsException.
		this.fieldCnt = moduleDef.getMap().size();
		this.fields = new Object[fieldCnt];
		this.length = new int[fieldCnt];
		this.type = new String[fieldCnt];
		init();
	}
	
	/**
	 * this project will be applied for building a module from body content
	 * 
	 * @param obj
	 * @param moduleDef
	 */
	public FixedModule(String encoding,Object obj,IModuleDef moduleDef){
		super(encoding,obj,moduleDef);
		this.fieldCnt = moduleDef.getMap().size();
		this.fields = new Object[fieldCnt];
		this.length = new int[fieldCnt];
		this.type = new String[fieldCnt];
		unpack();
	}
	
	public void setNumberFillStrategy(String pos,String fillChar){
		this.numberFillPos = pos;
		this.numberFillChar = fillChar;
	}
	
	public void setStringFillStrategy(String pos,String fillChar){
		this.stringFillPos = pos;
		this.stringFillChar = fillChar;
	}
	
	/**
	 * initialize size and form of each field
	 */
	private void init(){
		Map<String,IFieldDef> fields = moduleDef.getMap();
		Iterator<String> it = fields.keySet().iterator();
		while(it.hasNext()){
			IFieldDef fieldDef = fields.get(it.next());
			// A non-numeric etag throws NumberFormatException here.
			int index = Integer.valueOf(fieldDef.getEtag());
			this.length[index] = Integer.valueOf(fieldDef.getSize());
			this.type[index] = fieldDef.getType();
		}
	}
	
	/**
	 * Unpacking logic of a fixed format module. This method is private.
	 */
	private void unpack(){
		// The field layout must be known before the body can be sliced.
		init();
		int startIndex = 0;
		if(obj instanceof byte[]){
			byte[] bytes = (byte[])obj;
			for(int i=0;i<fields.length;i++){
				int len = length[i];
				byte[] retBytes = new byte[len];
				byte[] newbytes = null;
				// Takes the leading len bytes as this field and keeps the rest for the next one. A
				// body shorter than the total size fails with a negative array size; bytes beyond
				// it are ignored.
				newbytes = new byte[bytes.length - len];
				System.arraycopy(bytes, 0, retBytes, 0, len);
				System.arraycopy(bytes, len, newbytes, 0, bytes.length - len);
				fields[i] = retBytes;
				bytes = newbytes;
			}
		}else if(obj instanceof String){
			String value = obj.toString();
			for(int i=0;i<fields.length;i++){
				// Throws StringIndexOutOfBoundsException if the string is shorter than the sum of
				// field sizes.
				fields[i] = value.substring(startIndex, startIndex + length[i]);
				startIndex+=length[i];
			}
		}
	}
	
	/**
	 * Pack the value of a field when it has a fixed size. 
	 * 
	 * @param value
	 * @param type
	 * @param size
	 */
	private String fillToSize(String value,String type,int size){
		int length = value.length();
		if(length < size){
			// A signed number keeps its sign in the first position. For example, size 6 with left
			// fill "0": "12" becomes "+00012" and "-12" becomes "-00012".
			if(hasSignal && (type.startsWith("decimal") || type.startsWith("number"))){
				if(value.startsWith("-") || value.startsWith("+")){
					if(numberFillPos.equals("left")){
						value = value.substring(0,1)+StringUtil.repeat(numberFillChar, size - length)
								+value.substring(1);
					}else if(numberFillPos.equals("right")){
						value = value + StringUtil.repeat(numberFillChar, size - length);
					}
				}else{
					if(numberFillPos.equals("left")){
						value = "+" +StringUtil.repeat(numberFillChar, size - length - 1) + value;
					}else if(numberFillPos.equals("right")){
						value = "+" + value +StringUtil.repeat(numberFillChar, size - length - 1);
					}
				}
			}else{
				// Types other than number, decimal and exactly "string" are returned unpadded. So
				// is any fill position other than "left" or "right".
				if(type.startsWith("decimal") || type.startsWith("number")){
					if(numberFillPos.equals("left")){
						value = StringUtil.repeat(numberFillChar, size - length) + value;
					}else if(numberFillPos.equals("right")){
						value = value + StringUtil.repeat(numberFillChar, size - length);
					}
				}else if(type.equals("string")){
					if(stringFillPos.equals("left")){
						value = StringUtil.repeat(stringFillChar, size - length) + value;
					}else if(stringFillPos.equals("right")){
						value = value + StringUtil.repeat(stringFillChar, size - length);
					}
				}
			}
		}else if(size < length){
			// A value of exactly the field size is returned unchanged; a longer one is rejected.
			throw new InterfaceException("01003");
		}
		
		return value;
	}
	
	/**
	 * Pack the number field value 
	 * @param index
	 * @param value
	 * @param type
	 */
	private void addNumerField(int index, Object value, String type) {
		// For "decimal(10,2,true)" this yields "10,2,true": total digits, decimal digits and an
		// optional sign flag.
		int start = type.indexOf('(');
		String subType = type.substring(start + 1, type.length()-1);
		
		/*
		 * pattern of a number type:
		 * number(18,0)
		 * decimal(10,2,false)
		 * */
		String[] number = subType.split(",");
		int num0 = Integer.parseInt(number[0]);
		int size = num0;
		int num1 = 0;
		if(number.length > 1){
			num1 = Integer.parseInt(number[1]);
			if(num1 > 0){
				size++;
			}
		}
		// Reset on every call so the sign flag of one number field never carries over to the next.
		this.hasSignal = false;
		if(number.length > 2){
			// Anything other than "true", ignoring case, counts as unsigned.
			this.hasSignal = Boolean.valueOf(number[2]);
			if(hasSignal)size++;
		}
		
		String realValue = null;  
		// Null or empty becomes zero with num1 decimals, e.g. decimal(10,2) gives "0.00". This
		// default skips the pattern check.
		if(value == null || StringUtil.isEmpty(value.toString())){
			realValue = "0";
			if(num1 != 0){
				realValue+=("."+StringUtil.repeat("0",num1));
			}
		}else{
			realValue = value.toString();
			if(num1 > 0){
				// Exponent notation is rewritten as plain digits with num1 decimals before the
				// decimals are counted.
				if(realValue.contains("e") || realValue.contains("E")){
					String pattern = new StringBuilder("0.").append(StringUtil.repeat("0",num1)).toString();
					realValue = StringUtil.formatDouble(Double.valueOf(realValue).doubleValue(), pattern);
				}
				int less = 0;
				if(-1 == realValue.indexOf('.')){
					less = num1;
					realValue +='.';
				}else{
					// This adjusts to exactly num1 decimals by truncating, not rounding. With
					// num1=2: "12" becomes "12.00", "3.5" becomes "3.50", "3.456" becomes "3.45".
					less = num1 - (realValue.length() - realValue.indexOf('.') - 1);
				}
				if(less > 0){
					realValue +=(StringUtil.repeat("0",less));
				}else if(less < 0){
					realValue = realValue.substring(0, realValue.length() + less);
				}
			}
			// Optional sign, at most num0-num1 integer digits, then exactly num1 decimals. For
			// decimal(10,2) this is [+-]?\d{0,8}\.\d{2}. With num1=0, any fraction fails.
			String regex = new StringBuilder("[+-]?\\d{0,").append(num0 - num1).append("}").toString();
			if(num1 > 0){
				regex += new StringBuilder("\\.\\d{").append(num1).append("}").toString();
			}
			if(!realValue.matches(regex)){
				throw new InterfaceException("01001","value ["+value+"] does not match type: "+type);
			}
		}
		
		// Padded to the size from the field definition, not to a size derived from the type
		// string.
		this.fields[index] = fillToSize(realValue,type,this.length[index]);
	}
	
	private void addStringField(int index, Object value, String type){
		String realValue = null;
		// Null is packed as a field made entirely of fill characters.
		if(value == null){
			realValue = "";
		}else {
			realValue = value.toString();
		}
		this.fields[index] = fillToSize(realValue,type,this.length[index]);
	}

	/**
	 * Pack the byte[] field value 
	 * @param index
	 * @param value
	 * @param fType
	 */
	private void addBytesField(int index, Object value, String fType) {
		// Written big-endian, keeping the low-order bytes. With size 2, 258 becomes {0x01, 0x02}.
		// An int has only 4 bytes, hence the limit.
		if(value instanceof Integer){
			if(this.length[index] > 4){
				throw new InterfaceException("01002","size can not be larger than 4 when convert a Integer to byte[]");
			}
			byte[] bytes = new byte[this.length[index]];
			int src = ((Integer)value).intValue();  
		    for(int i=0;i<this.length[index];i++){  
		        bytes[i]=(byte)((src>>8*(this.length[index]-i-1))&0xFF);  
		    }  
			this.fields[index] = bytes;
		}else {
			byte[] bytes = null;
			if (value instanceof byte[]) {
				bytes = (byte[]) value;
			} else {
				try {
					bytes = value.toString().getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					throw new InterfaceException("00403","unsupported encoding: "+encoding,e);
				}
			}
			byte[] newbytes = new byte[this.length[index]];

			if (bytes.length > this.length[index]) {
				throw new InterfaceException("01003","value is too long,larger than [size:" + this.length[index] + "]");
			} else {
				// Right-aligned with leading zero bytes. With size 4, {0x41} becomes {0,0,0,0x41}.
				System.arraycopy(bytes, 0, newbytes, this.length[index] - bytes.length,
						bytes.length);
				this.fields[index] = newbytes;
			}
		}
	}
	
	/**
	 * Packing method for a field defined by its index, at the first place to be set by this method. 
	 * The value can be Integer, String or byte[].
	 * 
	 * @param index
	 * @param value
	 */
	public void addField(int index, Object value) {
		String fType = type[index];
		// Only an exact "byte[]" takes the byte path. Every unrecognised type is treated as a
		// string.
		if(fType.startsWith("number") || fType.startsWith("decimal")){
			addNumerField(index, value, fType);
		}else if(fType.equals("byte[]")){
			addBytesField(index, value, fType);
		}else{
			addStringField(index, value, fType);
		}
	}
	
	/**
	 * Get value of a certain field.
	 * 
	 * @param index
	 * @return
	 */
	public Object getField(int index) {
		return fields[index];
	}
	
	private boolean hasBytes(){
		for (int i = 0; i < fieldCnt; i++) {
			if (fields[i] instanceof byte[]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get total size of this module.
	 * 
	 * @return
	 */
	public int getTotalLength(){
		int totalLen = 0;
		for (int i = 0; i < fieldCnt; i++) {
			totalLen += length[i];
		}
		return totalLen;
	}
	
	/**
	 * Get the packed module body content to be placed into the sending body by its definitions.
	 * 
	 * @return byte[] if it has byte[]; string if no byte[];
	 */
	public Object getModuleValue(){
		// A single byte[] field turns the whole module into bytes. String fields are encoded with
		// the module encoding. Each field must encode to exactly its size, or later fields shift
		// or the copy overruns the buffer.
		if(hasBytes()){
			byte[] bytes = new byte[getTotalLength()];
			int startIndex = 0;
			for(int i=0;i<fields.length;i++){
				Object obj = fields[i];
				byte[] objbytes = null;
				if(obj == null){
					obj = StringUtil.repeat(" ", length[i]);
				}
				if(obj instanceof String){
					try {
						objbytes = ((String)obj).getBytes(encoding);
					} catch (UnsupportedEncodingException e) {
						throw new InterfaceException("00403","unsupported encoding:"+encoding,e);
					}
				}else if(obj instanceof byte[]){
					objbytes = (byte[])obj;
				}
				System.arraycopy(objbytes, 0, bytes, startIndex, objbytes.length);
				startIndex+=objbytes.length;
			}	
			return bytes;
		}else{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < fieldCnt; i++) {
				if (fields[i] == null) {
					// The space fill is written back, so getField returns it afterwards.
					fields[i] = StringUtil.repeat(" ", length[i]);
				}
				sb.append(fields[i]);
			}
			return sb.toString();
		}
	}

	@Override
	public Map<String, Object> packModule() {
		return null;
	}

	@Override
	public Map<String, Object> unpackModule() {
		return null;
	}

}
