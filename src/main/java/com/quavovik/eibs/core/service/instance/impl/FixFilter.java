/*
 * Converts between SOH-delimited tag=value messages and field maps. For an "in" filter the context
 * object, either bytes decoded with the configured encoding or a string, is split into pairs held
 * in a new map that replaces the context object before the parent's processing runs. packField
 * stores values by evaluated etag: tag 8 and tag 10 go into their own fields, tag 9 is ignored,
 * and any other tag goes into an insertion-ordered map. For an "out" filter, after the parent's
 * processing, the stored values are joined as 8, then 9 holding the body's byte length, the body,
 * and 10 last.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixFilter extends AbsFilter {
	// config-parameters
	String encoding ;
	// fix-special
	
	String FIX_VERSION_TAG = "8";
	String FIX_VERSION_VALUE = "";
	
	String BODY_LEN_TAG = "9";
	String BODY_LEN_VALUE = "";

	String FIX_TAIL_TAG = "10";
	String FIX_TAIL_VALUE = "";
	
	/**
	 * Insertion order decides the order of tags in the assembled body.
	 */
	Map<String, Object> map = new LinkedHashMap<String, Object>(); 
	
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		this.encoding = this.filterDef.getEncoding();
		String type = this.getFilterDef().getType();
		//key-value
		if (type.equals("in")) {
			Object object = context.getObject();
			String str = null;
			if (object instanceof byte[]) {
				try {
					str = new String((byte[]) object, encoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				str = (String) context.getObject();
			}
			
			// A new local map, separate from the field map that packField fills, holds the parsed
			// pairs.
			Map<String, Object> map = new HashMap<String, Object>();
			char c = '\1';
			String splitSym = String.valueOf(c);
			String[] tags = str.split(splitSym);
			for (String tag : tags) {
				if(!StringUtil.isEmpty(tag)){
					// The limit of 2 keeps any later '=' inside the value: "a=b=c" gives key a and
					// value "b=c".
					String[] keys = tag.split("=", 2);
					map.put(keys[0], keys[1]);
				}
			}
			
			context.setObject(map);
			
		}
			
		super.execute(context);

		if (type.equals("out")) {
			
			StringBuffer sb = new StringBuffer();
			char c = '\1';
			
			for (String key : map.keySet()) {
				sb.append(new StringBuilder(String.valueOf(key)).append("=")
								.append(map.get(key)).toString())
						.append(c);
			}

			try {
				// Counts the encoded bytes of the body including each trailing SOH, so a body of
				// "35=D" plus SOH gives 5 and the header reads 9=5.
				BODY_LEN_VALUE = String.valueOf(sb.toString().getBytes(encoding).length );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			StringBuffer allSb = new StringBuffer();
			allSb.append(
					new StringBuilder(String.valueOf(FIX_VERSION_TAG))
							.append("=").append(FIX_VERSION_VALUE).toString())
					.append(c);
			allSb.append(
					new StringBuilder(String.valueOf(BODY_LEN_TAG)).append("=")
							.append(BODY_LEN_VALUE).toString()).append(c);
			allSb.append(sb);
			allSb.append(
					new StringBuilder(String.valueOf(FIX_TAIL_TAG)).append("=")
							.append(FIX_TAIL_VALUE).toString()).append(c);

			context.setObject(allSb.toString());
		}

		this.logger.info(context, "FixFilter is finished");
	}
	
	
	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		String etag = fieldDef.getEtag();
		if(StringUtil.isEmpty(etag)){
			return;
		}
		etag = this.elParser.getExPression(context, etag, null).toString();
		if (etag.equals(FIX_VERSION_TAG)) {
			FIX_VERSION_VALUE = fieldValue.toString();
		} else if (etag.equals(FIX_TAIL_TAG)) {
			FIX_TAIL_VALUE = fieldValue.toString();
		} else if(etag.equals(BODY_LEN_TAG)) {
			// body length is computed when the message is assembled
		} else {
			map.put(etag, fieldValue.toString());
		}

	}



	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
	

}
