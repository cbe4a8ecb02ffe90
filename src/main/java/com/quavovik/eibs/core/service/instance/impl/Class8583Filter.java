/*
 * Packs fields into a binary, bitmap-prefixed body when the filter type is "out". The base
 * filter's execute calls packField for each field. packField looks up the destination definition
 * in the module named by the moduleid variable and adds to three shared pieces of state:
 * bitmaplist of field tags, controlInfo as a string of binary digits, and varInfos holding string
 * values. execute then sets one bitmap bit per tag and packs controlInfo into bytes padded to a
 * whole byte. It writes the bitmap, subbyts when set, the control bytes and the encoded varInfos,
 * in that order, as the context object. With bitmapsize 0 the context object is the controlInfo
 * string instead.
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

public class Class8583Filter extends AbsFilter
{
	private String				direction;

	/**
	 * Holds field tags as strings; each must parse as an int when execute sets the bitmap.
	 */
	private List<String>		bitmaplist	= new ArrayList<String>();

	String						encoding	= null;

	ISO8583Module				iso8583Module	= null;

	IModuleDef					moduleDef	= null;

	/**
	 * When non-null, these bytes are placed between the bitmap and the control bytes.
	 */
	byte[]						subbyts		= null;

	String						controlInfo	= "";

	String						varInfos	= "";

	@Override
	public void execute(Context context)
	{
		try
		{
			// Used to measure string fields in packField and to encode varInfos here.
			this.encoding = getFilterDef().getEncoding();

			String type = getFilterDef().getType();
			context.setCurrentInstance(this);
			propertySaveToContext();
			String id = (String) context.getVariable("moduleid");
			// moduleDef has to be in place before super.execute, because packField reads it for
			// every field.
			this.moduleDef = (IModuleDef) context.getModulesMap().get(id);
			super.execute(context);
			// For any type other than "out", only the packing state is built and the context
			// object is left untouched.
			if (!type.equals("out"))
			{
				return;
			}
			int bitmapsize = Integer.parseInt((String) context.getVariable("bitmapsize"));
			if (bitmapsize == 0)
			{
				context.setObject(this.controlInfo);
				logger.info(context, "sub controlInfo=" + this.controlInfo);
				return;
			}
			byte[] bitmap = new byte[bitmapsize];
			for (int index = 0; index < bitmapsize; index++)
			{
				bitmap[index] = 0;
			}
			// Each tag number becomes a bit index; tag 0 sets the highest bit of the first byte.
			for (int index = 0; index < this.bitmaplist.size(); index++)
			{
				String etag = this.bitmaplist.get(index);
				int sequence = Integer.parseInt(etag);
				setBitmap(sequence, bitmap, true);
			}

			int controlLen = controlInfo.length();
			int controlSize = 0;
			// Rounds up to whole bytes: 13 binary digits give controlSize 2 and leftCount 3, so
			// three zeros pad the string to 16.
			if (controlLen % 8 == 0)
			{
				controlSize = controlLen / 8;
			}
			else
			{
				controlSize = controlLen / 8 + 1;
			}
			int leftCount = controlSize * 8 - controlLen;
			String zero = StringUtil.repeat("0", leftCount);
			String bitinfo = controlInfo + zero;
			logger.info(context, "bitinfo=" + bitinfo);
			byte[] bittoBytebuffer = new byte[controlSize];
			for (int i = 0; i < bittoBytebuffer.length; i++)
			{
				// Each 8-character slice of digits is turned into one byte by ByteUtil.bit2byte.
				String temp = bitinfo.substring(i * 8, (i + 1) * 8);
				bittoBytebuffer[i] = ByteUtil.bit2byte(temp);
			}

			byte[] bodybytes = null;
			if (this.subbyts != null)
			{
				// Layout: bitmap, then subbyts, then control bytes, then varInfos in the filter
				// encoding, with each offset being the sum of the lengths before it.
				bodybytes = new byte[bitmapsize + this.subbyts.length + bittoBytebuffer.length
						+ this.varInfos.getBytes(this.encoding).length];
				System.arraycopy(bitmap, 0, bodybytes, 0, bitmapsize);
				System.arraycopy(this.subbyts, 0, bodybytes, bitmapsize, this.subbyts.length);
				System.arraycopy(bittoBytebuffer, 0, bodybytes, bitmapsize + this.subbyts.length, controlSize);
				System.arraycopy(this.varInfos.getBytes(this.encoding), 0, bodybytes, bitmapsize + this.subbyts.length
						+ controlSize, this.varInfos.getBytes(this.encoding).length);
			}
			else
			{
				bodybytes = new byte[bitmapsize + bittoBytebuffer.length
						+ this.varInfos.getBytes(this.encoding).length];
				System.arraycopy(bitmap, 0, bodybytes, 0, bitmapsize);
				System.arraycopy(bittoBytebuffer, 0, bodybytes, bitmapsize, controlSize);
				System.arraycopy(this.varInfos.getBytes(this.encoding), 0, bodybytes, bitmapsize + controlSize, this.varInfos
						.getBytes(this.encoding).length);
			}

			// Dumps the body as eight binary digits per byte.
			logger.debug(context, "二进制代码为=" + toBinaryString(bodybytes));

			context.setObject(bodybytes);
			return;
		}
		catch (Exception e)
		{
			// failures leave the context object unchanged
		}
	}

	/**
	 * Masking with 0xFF stops negative bytes from sign-extending, and single digits are padded, so
	 * every byte gives two lowercase hex digits: -1 gives "ff" and 10 gives "0a".
	 */
	public String toHexString(byte[] bytes)
	{
		String str = "";
		for (byte b : bytes)
		{
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1)
			{
				hex = '0' + hex;
			}
			str = str + hex;
		}
		return str;
	}

	public String toBinaryString(byte[] bytes)
	{
		String str = "";
		for (byte b : bytes)
		{
			String hex = Integer.toBinaryString(b & 0xFF);
			// The binary string is read as a decimal number only so that %08d can pad it: 5 gives
			// "101", then 101, then "00000101". The largest value, 11111111, fits in an int.
			hex = String.format("%08d", new Object[] { Integer.valueOf(Integer.parseInt(hex)) });
			str = str + hex;
		}
		return str;
	}

	/**
	 * seq / 8 picks the byte and seq % 8 picks the bit, most significant first: seq 10 gives byte
	 * 1 with mask 32. With one false, the matching mask in zeros clears that bit. seq must be
	 * between 0 and bitmap.length * 8 - 1, or the array index fails.
	 */
	public void setBitmap(int seq, byte[] bitmap, boolean one)
	{
		byte[] ones = { -128, 64, 32, 16, 8, 4, 2, 1 };
		byte[] zeros = { Byte.MAX_VALUE, -65, -33, -17, -9, -5, -3, -2 };
		if (one)
		{
			bitmap[(seq / 8)] = ((byte) (bitmap[(seq / 8)] | ones[(seq % 8)]));
		}
		else
		{
			bitmap[(seq / 8)] = ((byte) (bitmap[(seq / 8)] & zeros[(seq % 8)]));
		}
	}

	public void setDirection(String director)
	{
		this.direction = director;
	}

	public String getDirection()
	{
		return this.direction;
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef)
	{
		return null;
	}

	@Override
	protected void packField(IFieldDef fieldDef, Object value)
	{
		String etag = fieldDef.getEtag();
		IFieldDef dstField = (IFieldDef) this.moduleDef.getMap().get(etag);
		// The field definition takes its type and size from the module's field with the same tag,
		// and size is then read back as the binary digit width.
		fieldDef.setType(dstField.getType());
		fieldDef.setSize(dstField.getSize());
		int size = Integer.parseInt(fieldDef.getSize());
		int val = 0;
		int bitmapsize = Integer.parseInt((String) context.getVariable("bitmapsize"));
		// With no bitmap, every value is written as its binary form, left-padded with zeros to
		// size digits: value 5 with size 8 adds "00000101".
		if (bitmapsize == 0)
		{
			String bit = Integer.toBinaryString(Integer.valueOf(value.toString()).intValue());
			int bitlen = bit.length();
			String left = StringUtil.repeat("0", size - bitlen);
			bit = left + bit;
			this.controlInfo += bit;
			return;
		}
		// Tag "0" appends its value to controlInfo as given, with no binary conversion, and marks
		// bit 0.
		if (etag.equals("0"))
		{
			this.bitmaplist.add(etag);
			this.controlInfo += value;
			return;
		}
		// vrString and fxString are measured by their encoded byte length; bit fields use the
		// value itself as a number.
		if ((dstField.getType().equals("vrString")) || (dstField.getType().equals("fxString")))
		{
			String str = (String) value;
			try
			{
				val = str.getBytes(this.encoding).length;
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		else if (dstField.getType().equals("bit"))
		{
			val = Integer.parseInt(value.toString());
		}
		// vrString adds its byte length and bit adds its value, each as size binary digits;
		// fxString adds nothing to controlInfo.
		if (((dstField.getType().equals("vrString")) || (dstField.getType().equals("bit"))))
		{
			String bit = Integer.toBinaryString(val);
			int bitlen = bit.length();
			String left = StringUtil.repeat("0", size - bitlen);

			bit = left + bit;

			this.controlInfo += bit;
		}
		// String values are appended as text and encoded only when execute builds the body.
		if ((dstField.getType().equals("vrString")) || (dstField.getType().equals("fxString")))
		{
			this.varInfos += value;
		}

		// Every field that reaches this point is marked in the bitmap, whatever its type.
		this.bitmaplist.add(etag);
	}
}
