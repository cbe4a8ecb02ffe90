/*
 * Reads an ISO 8583 style byte message into a map of field values. init splits the payload into a
 * primary or extended bitmap and a body. unpackModule renders the bitmap as 0/1 characters to
 * decide which defined fields are present, and finds each field's offset by adding up the lengths
 * of the present fields before it. Values with subfield definitions are split further.
 */
package com.quavovik.eibs.core.module;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.quavovik.eibs.core.model.ISubfieldDef;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程 1）获取到8583模块的位图
 * 2）解析得到对应的标签内容
 *
 */
public class ISO8583Module extends AbsModule{

	/**
	 * Either 64 or 128, as set by init, and the unpack loop tries etags 1 up to one less than
	 * this.
	 */
	private int len; 
	private byte[] bitmap;
	private byte[] body;

	public ISO8583Module(String encoding,Object obj,IModuleDef moduleDef) {
		super(encoding, obj,moduleDef);
	}


	public  String toBinaryString(byte[] bytes){    

		String str = "";  
		for(byte b : bytes){  
			// Masking with 0xFF keeps a negative byte from giving 32 digits, and %08d left-pads
			// the result, so 0x05 becomes 00000101 and 0x80 stays 10000000.
			String hex = Integer.toBinaryString(b & 0xFF);  
			hex = String.format("%08d",Integer.parseInt(hex));
			str += hex;  
		}

		return str;  
	}

	public void init(){
		byte[] bytes = (byte[])obj;

		byte fisrtbtye = bytes[0];
		// A set high bit on the first byte means an extended bitmap: 16 bytes for 128 fields,
		// otherwise 8 bytes for 64.
		fisrtbtye = (byte) (bytes[0] & 0X80);
		int bitmapSize = 0;
		if(fisrtbtye == (byte)0x80){
			bitmapSize = 16;
			this.len = 128;

		}else{
			bitmapSize = 8;
			this.len = 64;
		}
		bitmap = new byte[bitmapSize];
		// The payload must be a byte array at least as long as the bitmap, and every field offset
		// counts from the start of the body.
		body = new byte[bytes.length - bitmapSize];
		System.arraycopy(bytes, 0, bitmap, 0, bitmapSize);
		System.arraycopy(bytes, bitmapSize, body, 0, bytes.length - bitmapSize);

	}

	public Map<String, Object> packModule() {
		return null;
	}

	public Map<String, Object> unpackModule() {
		Map<String, Object> map = new HashMap<String, Object>();
		IFieldDef dstFieldDef = null;
		try {
			init();
			String str= toBinaryString(this.bitmap);

			for(int j=1;j<this.len;j++){
				int index=0;
				//获取模块定义的相应字段
				 dstFieldDef = getModuleFieldDefbyEtag(String.valueOf(j));
				if(dstFieldDef != null){
					String etag = dstFieldDef.getEtag();
					
					// Character position i is read as etag i, and position 0, the extension bit,
					// is skipped. Example: a first byte of 0x70 gives 01110000, so for etag 3 the
					// lengths of fields 1 and 2 are added before field 3 is parsed at that offset.
					for(int i=1;i<str.length();i++){
						if("1".equals(String.valueOf(str.charAt(i)))){
							String temp = String.valueOf(i);
							if(temp.equals(etag)){
								parseFiledValue(map,dstFieldDef,index,body);
								break;
							}else if(i > Integer.parseInt(etag)){
								// Having passed the target etag without finding its bit means the
								// field is absent, and nothing is put in the map.
								break;
							}else{
								//如果上一个位图位对应的属性为变长，需要截取出变长字段值计算其长度，计算index
								index = caculateIndex(getModuleFieldDefbyEtag(temp), index, body);
							}
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new InterfaceException("00403","unsupported encoding:"+encoding,e);
		}catch(Exception e){
			// Any failure, including an InterfaceException from the length check, is rewrapped
			// here under code 00403 with the etag being parsed.
			throw new InterfaceException("00403","parse 【"+dstFieldDef.getEtag()+"】 module filed exception:",e);
		}

		return map;
	}


	/**
	 * @param etag
	 * @return
	 * 获取由通用模块解释后的对应模块字段的值
	 */
	public Object getValuebyetag(String etag){

		// Reparses the whole message on each call, and because the map is keyed by field tag, the
		// argument is matched against tags.
		Map<String, Object> map = unpackModule();
        
		return map.get(etag);
	}

	/**
	 * @param map
	 * @param dstFieldDef
	 * @param index
	 * @param body
	 * @throws UnsupportedEncodingException
	 * 解析字段的内容，如果该字段还有下层结构则交由递归函数继续处理
	 */
	private void parseFiledValue(Map<String, Object> map, IFieldDef dstFieldDef, int index, byte[] body) throws UnsupportedEncodingException {
		byte[] bytp = getValueByte(dstFieldDef, index, body);

		// With subfields, the raw value is also stored under the parent tag and then split;
		// without them, it is decoded whole.
		if(!dstFieldDef.getSubfields().isEmpty()){
			handleSubfileds(map, dstFieldDef.getTag(),dstFieldDef.getSubfields(), bytp);
		} else{
			map.put(dstFieldDef.getTag(), new String(bytp,encoding));
		}
	}


	/**
	 * @param map
	 * @param parentnam
	 * @param subfields
	 * @param body
	 * @throws UnsupportedEncodingException
	 * 解析值中的子字段，并统一挂载到父字段，按照其下层结构递归处理
	 */
	public void handleSubfiledsByNested(Map<String, Object> map,String parentnam,List<ISubfieldDef> subfields, byte[] body) throws UnsupportedEncodingException{
		int index=0;
		// Subfield values go into a new map stored under the parent tag, and that map also keeps
		// the parent's full text, so the nesting follows the definition tree.
		Map<String, Object> childmap = new HashMap<String,Object>();
		childmap.put(parentnam, new String(body,encoding));
		map.put(parentnam, childmap);
		for(ISubfieldDef subfield:subfields){
			byte[] bytp = getValueByte(subfield, index, body);

			if(!subfield.getSubfields().isEmpty()){
				handleSubfiledsByNested(childmap, subfield.getTag(),subfield.getSubfields(),bytp);
			} else{
				childmap.put(subfield.getTag(), new String(bytp,encoding));
			}
			index = caculateIndex(subfield, index, body);
		}

	}



	/**
	 * @param map
	 * @param parentnam
	 * @param subfields
	 * @param body
	 * @throws UnsupportedEncodingException
	 * 解析值中的子字段，并统一挂载到父字段
	 */
	public void handleSubfileds(Map<String, Object> map,String parentnam,List<ISubfieldDef> subfields, byte[] body) throws UnsupportedEncodingException{
		int index=0;
		// In this flat variant, the parent text and every subfield at any depth go into the same
		// map, so equal tags overwrite each other.
		map.put(parentnam, new String(body,encoding));
		for(ISubfieldDef subfield:subfields){
			byte[] bytp = getValueByte(subfield, index, body);

			if(!subfield.getSubfields().isEmpty()){
				handleSubfileds(map, subfield.getTag(),subfield.getSubfields(),bytp);
			} else{
				map.put(subfield.getTag(), new String(bytp,encoding));
			}
			index = caculateIndex(subfield, index, body);
		}
		
	}

	
	/**
	 * @param dstFieldDef
	 * @param index
	 * @param body
	 * @return
	 * @throws UnsupportedEncodingException 
	 * 计算内容的长度
	 */
	private int caculateIndex(IFieldDef dstFieldDef, int index, byte[] body) throws UnsupportedEncodingException {
		if(!"vrString".equals(dstFieldDef.getType())){
			int size = Integer.parseInt(dstFieldDef.getSize());
			index+=size;
		}else{
			// A vrString value is a decimal length prefix of varSize characters followed by that
			// many bytes, so varSize 2 on 05HELLO advances the index by 7.
			int varsize = Integer.parseInt(dstFieldDef.getVarSize() );
			String bodystr = new String(body,encoding);
			bodystr = bodystr.substring(index);
			int strlen = Integer.parseInt(bodystr.substring(0, varsize ));
			index+=varsize;
			index+=strlen;
		}
		return index;
	}


	/**
	 * @param dstFieldDef
	 * @param index 
	 * @param body
	 * @return
	 * @throws UnsupportedEncodingException
	 * 获取指定长度的内容值
	 */
	private byte[] getValueByte(IFieldDef dstFieldDef, int index, byte[] body) throws UnsupportedEncodingException {
		byte[] bytp = null;
		if(!"vrString".equals(dstFieldDef.getType())){
			int size = Integer.parseInt(dstFieldDef.getSize());
			bytp = new byte[size];
			System.arraycopy(body, index, bytp, 0, size);
		}else{
			int varsize = Integer.parseInt(dstFieldDef.getVarSize() );
			String bodystr=null;
			bodystr = new String(body, encoding);
			bodystr = bodystr.substring(index);
			int strlen = Integer.parseInt(bodystr.substring(0, varsize ));
			bodystr = bodystr.substring(varsize);
			// The remainder is re-encoded so the value is cut in bytes, and a negative or
			// too-large length fails with 01003.
			byte[] valueBytes = bodystr.getBytes(encoding);
			if(strlen < 0 || strlen > valueBytes.length){
				throw new InterfaceException("01003","length [" + strlen + "] of field [" + dstFieldDef.getEtag() + "] exceeds the remaining content [" + valueBytes.length + "]");
			}
			bytp = new byte[strlen];
			System.arraycopy(valueBytes, 0, bytp, 0, strlen);
		}
		return bytp;
	}
}
