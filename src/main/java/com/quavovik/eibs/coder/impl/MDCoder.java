package com.quavovik.eibs.coder.impl;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD(Message Digest)消息摘要算法<br>
 * MD5将任意长度的数据计算为128bit的摘要，常用于校验文件的完整性。
 * 
 */
public class MDCoder {

	/**
	 * MD5摘要(返回值为16进制的字符串)
	 * 
	 * @param data
	 *            数据
	 * @return 32位小写16进制摘要
	 */
	public static String encodeMD5Hex(byte[] data) {
		return DigestUtils.md5Hex(data);
	}
}
