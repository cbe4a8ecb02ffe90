/*
 * Builds an ISO 8583 style outgoing message body from the field values passed to packField; when
 * the filter type is not "out", execute only logs. Each packField call takes the field's type and
 * bit size from the module definition, records the field number for the bitmap, adds control bits
 * to controlInfo and string text to varInfos, and keeps the raw bytes of field 0. After the
 * superclass has run, execute packs these into one array of bitmap, field-0 bytes, control bytes
 * and encoded strings, and puts it on the context.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.model.IModuleDef;
import com.quavovik.eibs.core.module.ISO8583Module;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.ByteUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 公共8583组建与解析</p>
 */
public class Mac8583Filter extends AbsFilter{
	
	private String direction;
	
	/**
	 * 需要在bitmap中置1的域号列表
	 */
	private List<String> bitmaplist = new ArrayList<String>();

	/**
	 * Read from the filter definition on each execute; it sizes string fields in packField and
	 * encodes varInfos in the body.
	 */
	String encoding = null;
	
	/**
	 * 设置ISO格式定义
	 */
	ISO8583Module iso8583Module = null;
	
	/**
	 * 公用Module定义
	 */
	IModuleDef moduleDef = null;
	/**
	 * 0域传入的字节数据
	 */
	byte[] subbyts = null;
	
	/**
	 * 用来组建bitmap1的bit位的变长的0/1
	 */
	String controlInfo = "";
	
	/**
	 * 用来装载变长(vrstring)信息
	 */
	String varInfos = "";

	public void execute(Context context)  {
		try {
			encoding =  (String) getFilterDef().getEncoding();
			String type = getFilterDef().getType();
			logger.info(context, "############Mac8583Filter is begining to runnig.############");
			context.setCurrentInstance(this);//放入上下文环境
			propertySaveToContext();//加入公共属性到上下文环境
			// The module definition must be loaded before the superclass runs, since packField
			// looks up every field's type and size in it.
			String id = (String) context.getVariable("moduleid");
			moduleDef = (IModuleDef) context.getModulesMap().get(id);
			super.execute(context);//super调用AbsFilter处理各字段
			if(type.equals("out")){
				logger.info(context, "############Mac8583Filter组装############");
				//组建Bitmap
				int bitmapsize = Integer.parseInt((String) context.getVariable("bitmapsize"));
				byte[] bitmap = new byte[bitmapsize];
				for(int i=0;i<bitmapsize;i++){
					bitmap[i]=0;
				}
				for(int index=0;index<bitmaplist.size();index++){
					 //获取Etag填入BitMap
					    String etag = bitmaplist.get(index);
					    int sequence =  Integer.parseInt(etag);
					    setBitmap(sequence, bitmap, true);
				}
				
				//取变长的长度并按位转成byte[]
			    int controlLen = controlInfo.length();
			    int controlSize =0;
			    if((controlLen%8==0)){
			    	controlSize = controlLen/8;
			    }else{
			    	controlSize = controlLen/8+1;
			    }
			    int lef = controlSize*8-controlLen;
	            String zero = StringUtil.repeat("0", lef);
	            String bitinfo=controlInfo+zero;
	            logger.info(context, "bitinfo="+bitinfo);
	            byte[] bittoBytebuffer = new byte[controlSize];
	            for (int i = 0; i < bittoBytebuffer.length; i++) {
	                String tmp = bitinfo.substring(i*8, (i+1)*8);
	                bittoBytebuffer[i] = ByteUtil.bit2byte(tmp);
	            }
				byte[] bodybytes =null;
				// Field-0 bytes go between bitmap and control bytes only when packField received
				// them.
				if(subbyts!= null){
					bodybytes = new byte[bitmapsize+ subbyts.length+bittoBytebuffer.length+varInfos.getBytes(encoding).length];
					System.arraycopy(bitmap, 0, bodybytes, 0, bitmapsize);
					System.arraycopy(subbyts, 0, bodybytes, bitmapsize, subbyts.length);
					System.arraycopy(bittoBytebuffer, 0, bodybytes, bitmapsize+subbyts.length, controlSize);
					System.arraycopy(varInfos.getBytes(encoding), 0, bodybytes, bitmapsize+subbyts.length+controlSize, varInfos.getBytes(encoding).length);
				}else{
					bodybytes = new byte[bitmapsize+bittoBytebuffer.length+varInfos.getBytes(encoding).length];
					System.arraycopy(bitmap, 0, bodybytes, 0, bitmapsize);
					System.arraycopy(bittoBytebuffer, 0, bodybytes, bitmapsize, controlSize);
					System.arraycopy(varInfos.getBytes(encoding), 0, bodybytes, bitmapsize+controlSize, varInfos.getBytes(encoding).length);
				} 
				logger.debug(context, "二进制代码为="+toBinaryString(bodybytes));
				context.setObject(bodybytes);//将组装好的数据字节放入上下文
			}else{
				logger.info(context, "############Mac8583Filter解析############");
			}
		
			logger.info(context, "############Mac8583Filter has finished running.############");			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	   /**
	    * 获取字节的16进制表示
	    * @param bytes
	    * @return
	    */
		public String toHexString(byte[] bytes) {
			 // Each byte is masked to 0..255 and written as two hex digits, so -1 gives "ff" and
			 // 10 gives "0a".
			 String result = "";
			 for (byte b :bytes ) {
			            String hex = Integer.toHexString(b & 0xFF);
			            //不足两位时前补0
			            if (hex.length() == 1) hex = '0' + hex;
			            result += hex;
			 }
			 return result;
		}
		
	    //将字节转换成二进制显示
		 public String toBinaryString(byte[] bytes) {
			 String result = "";
			 for (byte b :bytes ) {
				 	String hex = Integer.toBinaryString(b & 0xFF);	
				    // The digits are read back as a decimal number only so %08d can left-pad them:
				    // 5 gives "101", then 101, then "00000101"; "11111111" still fits an int.
				    hex = String.format("%08d", Integer.parseInt(hex));
					result += hex;
			 	}		 	
			 return result;
		}

		/**
		 * 设置bit位的0和1
		 * @param seq
		 * @param bitmap
		 * @param one
		 */
		public void setBitmap(int seq, byte[] bitmap, boolean one) {
		        byte[] ones = {(byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02,0x01};
		        byte[] zeros = {0x7F,(byte)0xBF, (byte) 0xDF, (byte) 0xEF, (byte) 0xF7,(byte) 0xFB,(byte) 0xFD, (byte) 0xFE};
		        if (one) {
		            // Numbers count from the high bit of byte 0: seq 0 sets 0x80 of byte 0, seq 11
		            // sets 0x10 of byte 1; the zeros masks clear the same bit.
		            bitmap[seq / 8] |= ones[seq % 8];
		        } else {
		            bitmap[seq / 8] &= zeros[seq % 8];
		        }
		}
		
		public void setDirection(String director){
			this.direction = director;
		}

		public String getDirection() {
			return direction;
		}
		
		
		@Override
		public Object getFieldValue(IFieldDef fieldDef){
			return null;
		}

		@Override
		protected void packField(IFieldDef fieldDef, Object value) {
			// Type and size from the module definition entry with the same etag replace the
			// filter's own, and size is this field's control width in bits.
			String etag = fieldDef.getEtag();
			//找出原始的报文8583解析定义域
			IFieldDef dstField = (IFieldDef) moduleDef.getMap().get(etag);
			fieldDef.setType(dstField.getType());
			fieldDef.setSize(dstField.getSize());
			int size = Integer.parseInt(fieldDef.getSize());
			int val = 0;//变长长度
			//特殊处理Bitmap
			if(etag.equals("0") && value instanceof byte[]){
				bitmaplist.add(etag);
				subbyts = (byte[]) value;
				String bit = Integer.toBinaryString(1);//0域对应的控制位为1
				int bitlen = bit.length();
	            String left = StringUtil.repeat("0", size-bitlen);
	            bit = left+bit;
	            controlInfo=controlInfo+bit;
				return;
			}else if(etag.equals("0") && (value instanceof byte[]==false) && StringUtil.isEmpty(dstField.getVarSize())){
		
				return;
			}
			//对域中变长字段计算长度
			if((dstField.getType().equals("vrString") || dstField.getType().equals("fxString"))==true){
				String str = (String) value;
				try {
					val = str.getBytes(encoding).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}else if(dstField.getType().equals("bit")){
				val = Integer.parseInt(value.toString());
			}
			//组装变长长度的控制位
			if(dstField.getType().equals("vrString") || dstField.getType().equals("bit")){
				String bit = Integer.toBinaryString(val);
				int bitlen = bit.length();
	            String left = StringUtil.repeat("0", size-bitlen);
	            bit = left+bit;
	            controlInfo=controlInfo+bit;
			}

			//组装vrsting
			if(dstField.getType().equals("vrString") || dstField.getType().equals("fxString")){
				varInfos = varInfos+value;
			}
			bitmaplist.add(etag);

		}

}
