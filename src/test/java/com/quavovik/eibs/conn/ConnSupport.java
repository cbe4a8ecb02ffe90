/*
 * Shared helpers for the connection tests. call runs a transaction of interface "conn_" + iface
 * through a new Client each time. write and text store and read whole files as UTF-8, and write
 * returns its file so calls can be chained.
 */
package com.quavovik.eibs.conn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** 连接测试共用: 调接口 conn_&lt;name&gt; 的事务, 读写 UTF-8 文件 */
final class ConnSupport {

	static ResultMsg call(String iface, String trans, Object... args) {
		return new Client().call("conn_" + iface, trans, args);
	}

	static File write(File f, String text) throws IOException {
		FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
		return f;
	}

	static String text(File f) throws IOException {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}
}
