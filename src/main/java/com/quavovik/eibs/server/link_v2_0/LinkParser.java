/*
 * Turns link address strings of the form ip:sendPort:receivePort into LinkData, either one string
 * or a comma-separated list of them.
 */
package com.quavovik.eibs.server.link_v2_0;

import java.util.ArrayList;
import java.util.List;

/**
 * 链路参数分析
 * 
 */
public class LinkParser {

	/**
	 * 将url参数转换为Bean
	 * 
	 * @param s
	 * @return LinkData
	 */
	public static LinkData createSimplexLinkData(String s) {
		// A limit of 3 leaves anything after the second colon in the receive-port part;
		// "host:8000:9000" gives ports 8000 and 9000, a missing part throws
		// ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException.
		String[] datas = s.split(":", 3);
		String sendIP = datas[0];
		int sendPort = Integer.valueOf(datas[1]);
		int receivePort = Integer.valueOf(datas[2]);
		return new LinkData(sendIP, sendPort, receivePort);
	}

	/**
	 * 将url参数转换为Bean集
	 * 
	 * @param s
	 * @return List<LinkData>
	 */
	public static List<LinkData> createSimplexLinkDatas(String s) {
		// Entries are not trimmed, so in "a:1:2, b:3:4" the second IP becomes " b".
		String[] urls = s.split(",");
		List<LinkData> datas = new ArrayList<LinkData>();
		for (String url : urls)
			datas.add(LinkParser.createSimplexLinkData(url));
		return datas;
	}
}
