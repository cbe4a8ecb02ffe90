/*
 * Turns fixed-width input into field values and packs field values back into fixed-width output.
 * On an "in" run the context object, bytes or a string encoded with the filter encoding, is kept
 * in bytes, and each field read through getFieldValue takes the next bytes off the front with
 * getSubBytes, so fields are consumed in the order they are read. On an "out" run packField pads
 * or checks each value against its size and appends it to strList, adding the size to strlen and
 * setting useBytes when a byte piece appears. After the parent's processing, the pieces are joined
 * into a byte array when useBytes is set and into a string otherwise.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.ISubfieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.MsgFormTemplate;
import com.quavovik.eibs.util.ByteUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class FixedFilter extends AbsFilter{
	
	/**
	 * Set by any byte piece in strList; selects byte-array output over string output.
	 */
	private boolean useBytes = false;
	/**
	 * Running total of the sizes added with each piece; it sizes the output array in the byte
	 * branch.
	 */
	private int strlen=0;
	
	String encoding ;
	
	/**
	 * Packed pieces in field order, each a String or a byte[].
	 */
	List<Object> strList = new ArrayList<Object>();
	
	/**
	 * Unread remainder of the input; getSubBytes replaces it with a shorter copy on each read.
	 */
	private byte[] bytes;
	@Override
	public void execute(Context context) {
		
		context.setCurrentInstance(this);
		this.encoding = this.filterDef.getEncoding();
		
		// config-parameters
		this.loadParameters();
		
		String moduleid = (String)context.getVariable("moduleid");
		
		if(StringUtil.isEmpty(moduleid)){
		}
		
		String type = this.getFilterDef().getType();
		if(type.equals("in")){
			Object object = context.getObject();
			if(object instanceof byte[]){
				this.bytes = (byte[])object;
			}else{
				String string = (String)context.getObject();
				try {
					this.bytes =string.getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					throw new InterfaceException("00403","unsupported encoding:"+encoding,e);
				}
			}
		}
			
		super.execute(context);
		
		if(type.equals("out")){
			if(this.useBytes){
				 // Pieces are copied back to back from index 0, strings being encoded with the
				 // filter encoding first.
				 byte[] bytes = new byte[strlen];
				 int startIndex = 0;
				 for (Object obj : strList) {
					 byte[] objbytes = null;
					if(obj instanceof String){
						try {
							objbytes = ((String)obj).getBytes(encoding);
						} catch (UnsupportedEncodingException e) {
							throw new InterfaceException("00403","unsupported encoding:"+encoding,e);
						}
					}else if(obj instanceof byte[]){
						objbytes =  (byte[])obj;
					}
					System.arraycopy(objbytes, 0, bytes, startIndex, objbytes.length);
					startIndex+=objbytes.length;
				}
				context.setObject(bytes);
			}else{
				// Byte pieces are decoded with the filter encoding so both piece types join into
				// one string.
				String fixedString = "";
				for (Object obj : strList) {
					if(obj instanceof byte[]){
						try {
							fixedString += new String((byte[])obj,encoding);
						} catch (UnsupportedEncodingException e) {
							throw new InterfaceException("00403","unsupported encoding: "+encoding,e);
						}
					}else if(obj instanceof String){
						fixedString += (String) obj;
					}
				}
				this.logger.trace(context,"fixed filter config result:"+fixedString);
				context.setObject(fixedString);
				
			}
		}
		this.logger.debug(context, "FixedFilter is finished");
	}

	/**
	 * Context variables override the inherited fill characters and strategies: a fill character is
	 * replaced whenever its variable is non-null, even if empty, while a strategy is replaced only
	 * by a non-empty value.
	 */
	private void loadParameters() {
		
		this.propertySaveToContext();
		
		String tmpStr = (String) this.context.getVariable("number_fillchar");
		if(tmpStr!=null){
			numberFillChar = tmpStr;
		}
		
		tmpStr = (String) this.context.getVariable("string_fillchar");
		if(tmpStr!=null){
			stringFillChar = tmpStr;
		}
		
		tmpStr = (String) this.context.getVariable("fill_number_strategy");
		if( !StringUtil.isEmpty(tmpStr)){
			numberFillStrategy = tmpStr;
		}
		
		tmpStr = (String) this.context.getVariable("fill_string_strategy");
		if( !StringUtil.isEmpty(tmpStr)){
			stringFillStrategy = tmpStr;
		}
		
	}



	@Override
	protected void packField(IFieldDef fieldDef,Object fieldValue) {
		// MsgFormTemplate is given callbacks that send plain fields to commonPackField and
		// subfield groups to extensionSubfieldAssembleMsgImp.
		MsgFormTemplate mft = new MsgFormTemplate();
		mft.packField(fieldDef, fieldValue, new MsgFormTemplate.IMsgAssembleFilter() {
			@Override
			public void assembelMsg(IFieldDef fieldDef, Object fieldValue) {
				commonPackField(fieldDef, fieldValue);
			}
			@Override
			public void extensionSubfieldAssembleMsg(IFieldDef fieldDef,Object fieldValue) {
				 extensionSubfieldAssembleMsgImp(fieldDef,fieldValue);
			}
		});
	}
	
	/**
	 * Packs a repeating group: fieldValue must be a list of maps, one per repetition, and each
	 * subfield is packed for each map in subfield order. A subfield with its own subfields and a
	 * key recurses on the list under that key; any other subfield packs its keyed value after
	 * valFilter, or an empty string when the key is empty or absent, so the slot still takes its
	 * fixed width.
	 */
	protected void extensionSubfieldAssembleMsgImp(IFieldDef fieldDef,Object fieldValue){
		List<ISubfieldDef> subfields = fieldDef.getSubfields();
		@SuppressWarnings("unchecked")
		List<Map> caches = (List<Map>) fieldValue ;
		for (Map cache : caches) {
			for (ISubfieldDef sbf : subfields) {
				if(sbf.getSubfields().size()>0 && !StringUtil.isEmpty(sbf.getKey())){
					extensionSubfieldAssembleMsgImp(sbf,(List<Map>)cache.get(sbf.getKey()));
				}else{
					Object value = "";
					if(!StringUtil.isEmpty(sbf.getKey()) && cache.containsKey(sbf.getKey())){
						value = cache.get(sbf.getKey());
						sbf.setTag(sbf.getKey());
						value = valFilter(value, sbf, context);
					}
					commonPackField(sbf, value);
				}	
			}
		}
	}
	
	/**
	 * Pads one value to its field size and appends it to strList, keeping strlen and useBytes in
	 * step; number(...) types derive their size from the type, byte values take a raw-byte path,
	 * and other types are sized from the evaluated size expression.
	 */
	private void commonPackField(IFieldDef fieldDef,Object objValue) {
		String type = fieldDef.getType().toLowerCase();
	
		String value = null;
		int size = 0;
		boolean hasSignal = false;


		boolean isNumberType = isNumberType(type);
		// For number(p,s[,signed]) the width is p, plus one for the decimal point when s is above
		// zero, plus one for a sign when the third part is true: number(8,2) gives 9.
		if (type.startsWith("number")) {
			int start = type.indexOf('(');
			String subType = type.substring(start + 1, type.length() - 1);
			String[] number = subType.split(",");
			int num0 = Integer.parseInt(number[0]);
			size = num0;
			int num1 = 0;
			if (number.length > 1) {
				num1 = Integer.parseInt(number[1]);
				if (num1 > 0) {
					size++;
				}
			}
			if (number.length > 2) {
				hasSignal = Boolean.valueOf(number[2]);
				if (hasSignal) {
					size++;
				}
			}

			// An empty value becomes zero at the declared scale, "0.00" for s of 2.
			if(objValue == null || StringUtil.isEmpty(objValue.toString())) {
				value = "0";
				if(num1!=0){
					value+="."+StringUtil.repeat("0", num1);
				}	
			} else {
				value = objValue.toString();
				// Scientific notation is first formatted to s decimals, then the fraction is
				// padded or cut to s digits: with s of 2, "12.5" becomes "12.50", "7" becomes
				// "7.00" and "1.234" becomes "1.23".
				if(num1>0){
					if(value.contains("e")||value.contains("E")){
						String pattern = new StringBuilder("0.").append(StringUtil.repeat("0", num1)).toString();
						value = StringUtil.formatDouble(Double.valueOf(value), pattern);
					}
					int less;
					if(-1==value.indexOf('.')){
						less = num1;
						value += '.';
					}else{
						less = num1 - (value.length() - value.indexOf('.') - 1);
					}
					if(less>0){
						value += StringUtil.repeat("0",less);
					}else if(less<0){
						value = value.substring(0, value.length()+less);
					}
				}
				// Allows up to p minus s integer digits with an optional sign, then exactly s
				// decimals; for number(8,2) that is [+-]?\d{0,6}\.\d{2}.
				String regex = new StringBuilder("[+-]?\\d{0,").append(num0 - num1).append("}").toString();
				if (num1 > 0) {
					regex = new StringBuilder(regex).append("\\.\\d{").append(num1).append("}").toString();
				}
				if (!value.matches(regex)) {
					throw new InterfaceException("01001",new StringBuilder("value [").append(value).append("] does not match type: ").append(type).toString());
				}
			}
			// The derived width is written back so the size expression evaluated below yields it.
			fieldDef.setSize(new StringBuilder(String.valueOf(size)).toString());//适应后面逻辑

		}

		Object objSize = this.elParser.getExPression(this.context, fieldDef.getSize(), null);
		if(objSize == null || StringUtil.isEmpty(objSize.toString())){
			throw new InterfaceException("01006","field size should not be empty.");
		}
		String fieldsize = objSize.toString();
		// A byte[] value, or an Integer on a byte[] field, is written as raw bytes of exactly the
		// evaluated size and switches output to bytes.
		if(objValue != null &&(objValue.getClass().equals(byte[].class) || (objValue instanceof Integer && type.equals("byte[]")))){
			this.useBytes = true;
			size = Integer.parseInt(fieldsize);
			if(objValue instanceof Integer){
				if(size>4){
					throw new InterfaceException("01002","field "+fieldDef.getTag() +" size can not be larger than 4 when convert a Integer to byte[]");
				}
				byte[] bytes = new byte[size];
				// The Integer is written big-endian in size bytes: 258 with size 2 gives 0x01
				// 0x02; a size under 4 drops the high bytes.
				int src = (Integer)objValue;
				for (int i = 0; i < size; i++) {
					bytes[i] = (byte) (((src>>(((size-i-1)*8)))) & 0xFF);
				}
				this.strList.add(bytes);
			}else{
				byte[] bytes = null;
				if(objValue instanceof byte[]){
					bytes = (byte[])objValue;
				}else{
					try {
						bytes = objValue.toString().getBytes(encoding);
					} catch (UnsupportedEncodingException e) {
						throw new InterfaceException("00403","unsupported encoding: "+encoding,e);
					}
				}
				byte[] newbytes = new byte[size];
				if(bytes.length>size){
					throw new InterfaceException("01003","value is too long,larger than [size:"+size+"]");
				}
				// Shorter arrays are right-aligned and zero-filled on the left: one byte 0xAB in
				// size 3 becomes 0x00 0x00 0xAB; a longer array fails with 01003 above.
				System.arraycopy(bytes,0, newbytes, size - bytes.length, bytes.length);
				if(bytes.length<size){
					for (int i = 0; i < size-bytes.length; i++) {
						newbytes[i] = 0x00;
					}
				}
				this.strList.add(newbytes);
			}
			this.strlen+=size;
			return;
		}
		
		// deal firstly
		if (size == 0) {
			// When the type did not fix a size it comes from the evaluated size expression, and
			// number-like types are normalised through dealValueByType, failing with 01007 when
			// that throws.
			size = Integer.parseInt(fieldsize);
			if (objValue == null) {
				value = "";
			} else {
				value = objValue.toString();
			}

			if (isNumberType) {
				try{
					value = this.dealValueByType(value, type).toString();
				}catch (Exception e) {
					throw new InterfaceException("01007","["+value+"] is not a number.",e);
				}
			}
		}
		
		int length = 0;
		try {
			length = value.getBytes(this.encoding).length;
		} catch (UnsupportedEncodingException e) {
			throw new InterfaceException("00403","not supported encoding :"+encoding,e);
		}
		
		if (size > length) {
			byte[] hexbytes = null;
			// Signed numbers keep the sign first: with fill "0" and size 6, "-12" becomes "-00012"
			// on left fill, and an unsigned "12" gains a "+" and becomes "+00012".
			if (hasSignal) {
				//上面已经处理过小数点
				if (value.startsWith("-")||value.startsWith("+")) {
					if (this.numberFillStrategy.equals("left")) {
						value = value.substring(0, 1)
								+ StringUtil.repeat(numberFillChar, size - length)
								+ value.substring(1);
					} else if (this.numberFillStrategy.equals("right")) {
						value += StringUtil.repeat(numberFillChar, size - length);
					}
				} else {
					if (this.numberFillStrategy.equals("left")) {
						value = "+" + StringUtil.repeat(numberFillChar, size
								- length - 1) + value;
					} else if (this. numberFillStrategy.equals("right")) {
						value = "+" + value
								+ StringUtil.repeat(numberFillChar, size - length - 1);
					}
				}
			} else {
				if (isNumberType) {
					value = getSizeFixedValue(value, size, numberFillChar, numberFillStrategy);
				} else {
					 // For strings, a non-null result of fillWithBytes is added on the fill side
					 // of the padded value, before it for left fill and after it otherwise, and
					 // switches output to bytes.
					 hexbytes = fillWithBytes(value, size, stringFillChar);
					value = getSizeFixedValue(value, size,stringFillChar, stringFillStrategy);
					if (this.stringFillStrategy.equals("left")) {
						if (hexbytes != null) {
							this.strList.add(hexbytes);
							this.useBytes = true;
						}
						this.strList.add(value);		
						this.strlen+=size;
						return;
					} else {
						this.strList.add(value);
						if (hexbytes != null) {
							this.strList.add(hexbytes);
							this.useBytes = true;
						}
						this.strlen+=size;
						return;
					}
				}
			}
		} else if (size < length) {
			throw new InterfaceException("01003");
		}
		
		strList.add(value);
		this.strlen+=size;
	}
	
	/**
	 * Splits off the first len bytes of the unread input and keeps the rest: with 10 bytes left,
	 * len 4 returns 4 and leaves 6; a len beyond the remainder fails with 01004 when the shorter
	 * array cannot be created.
	 */
	public byte[] getSubBytes(int len){
		byte[] retBytes = new byte[len];
		byte[] newbytes = null;
		try{
			newbytes = new byte[this.bytes.length-len];
		}catch (Exception e) {
			throw new InterfaceException("01004","",e);
		}
		System.arraycopy(this.bytes, 0, retBytes, 0,len);
		System.arraycopy(this.bytes, len, newbytes, 0, this.bytes.length-len);
		this.bytes = newbytes;
		return retBytes;
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		
		// The evaluated etag gives the width and count for this field, computed once and shared by
		// both callbacks.
		final String etag = this.elParser.getExPression(this.context, fieldDef.getEtag(), null).toString();
		final int[] len = sumLenByEtag(etag);
		MsgFormTemplate msf = new MsgFormTemplate();
		
		return msf.getFieldValue(fieldDef, new  MsgFormTemplate.IMsgParseFilter() {
			@Override
			public Object parseMsg(IFieldDef fieldDef) {
				return retBytesCommonModify(fieldDef,len[0]);
			}
			@Override
			public Object extensionSubfieldParseMsg(IFieldDef fieldDef) {
				return extensionSubfieldParseMsgImp(fieldDef,len);
			}
		});

	}


	
	/**
	 * Reads lens[1] repetitions of a group, each into a map keyed by subfield tag. Subfields with
	 * an empty tag are skipped and consume no bytes; each other subfield takes its width and count
	 * from its own etag, nested groups recurse, and leaf values pass through dealValueByType when
	 * typed and then valFilter.
	 */
	private Object extensionSubfieldParseMsgImp(IFieldDef fieldDef,int[] lens){
		List<Map<String,Object>> rs = new LinkedList<Map<String,Object>>();
		List<ISubfieldDef> subfieldDefs = fieldDef.getSubfields();
		
		for (int i =0; i<lens[1];i++) {
			Map<String, Object> rsmap = new HashMap<String, Object>();
			for (ISubfieldDef sd : subfieldDefs) {
				if(StringUtil.isEmpty(sd.getTag())){
					continue;
				}
				
				Object val = null;				
				int[] len  = null;
				if(!StringUtil.isEmpty(sd.getEtag())){
					len = sumLenByEtag(sd.getEtag());	
				}
				
				if(!sd.getSubfields().isEmpty()){
					@SuppressWarnings("unchecked")
					List<Map> subs = 	(List<Map>)extensionSubfieldParseMsgImp(sd,len);
					rsmap.put(sd.getTag(), subs);
				}else{
					val = retBytesCommonModify(sd,len[0]);
					if(!StringUtil.isEmpty(sd.getType())){
						val = this.dealValueByType(val, sd.getType());
					}
					val = valFilter(val, sd, context);
					rsmap.put(sd.getTag(),val);
				}
				
			}		
			rs.add(rsmap);
		}		
		return rs;	
		
	}

	/**
	 * Etag "n" means one item of n bytes and "n:m" means m items of n bytes, so "4:3" gives {12,
	 * 3}.
	 */
	private int[] sumLenByEtag(String etag){ //[实际长度，列表元素数]
		String[] ef = etag.split(":");
		if(ef.length==1){
			return new int[]{Integer.parseInt(ef[0]),1};
		}else{
			 return new int[]{Integer.parseInt(ef[0])*Integer.parseInt(ef[1]),Integer.parseInt(ef[1])};	
		}
	}
	
	/**
	 * Takes len bytes from the input; byte[] fields return them raw and int fields convert at most
	 * 4 bytes with ByteUtil.bytesToInt.
	 */
	private Object retBytesCommonModify(IFieldDef fieldDef,int len){
		
		byte[] rets =this.getSubBytes(len);
		if(!fieldDef.getType().equals("byte[]")){
			if(fieldDef.getType().equals("int")){
				if(rets.length>4){
					throw new InterfaceException("01005","bytes length larger than 4,can not transformat to int");
				}else{
					return ByteUtil.bytesToInt(rets);
				}
			}else{
				// strip hex fill bytes ("__" prefixed fill char) on the fill side
				try {
					if(this.stringFillChar.startsWith("__")){
						byte[] hex = ByteUtil.parseHexStr2Byte(this.stringFillChar.substring(2));
						if(this.stringFillStrategy.equals("left")){
							// Drops the run of the first fill byte from the start, so 0x20 0x20
							// 0x41 with fill 0x20 becomes 0x41; if every byte matches, i reaches
							// the end and the result is empty.
							search: for (int i = 0; i <= rets.length; i++) {
								if(i==rets.length || rets[i]!=hex[0]){
									rets = (byte[])ArrayUtils.subarray(rets, i, rets.length);
									break search;
								}
							}
						}else{
							// Mirrors the left case, trimming the run from the end; an all-fill
							// field leaves i at -1 and an empty array.
							search: for (int i = rets.length-1; i >= -1; i--) {
								if(i<0 || rets[i]!=hex[0]){
									rets = (byte[])ArrayUtils.subarray(rets, 0, i+1);
									break search;
								}
							}
						}
					}
					
					this.logger.debug(context,"get fixed field value :["+new String(rets,this.encoding)+"]");
				} catch (UnsupportedEncodingException e) {
					throw new InterfaceException("00403","unsupported encoding"+ this.encoding , e);
				}
				 
			}
		}
		return rets;
	}

	public int getRemainLen(){
		return this.bytes.length;
	}


}
