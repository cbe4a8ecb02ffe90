package com.quavovik.eibs.server;

import javax.jws.WebService;

import com.quavovik.eibs.main.Client;

/** 测试用的用户 web service 类: compile=false 的 webservice 服务按 class 属性加载它 */
@WebService(targetNamespace = "http://echows/")
public class UserWsService {

	/**
	 * Runs transaction hi of interface svc with text as its only argument. The content must be a
	 * String or the cast fails.
	 */
	public String hi(String text) {
		return (String) Client.scall("svc", "hi", new Object[] { text }).getContent();
	}
}
