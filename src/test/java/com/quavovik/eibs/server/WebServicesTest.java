/*
 * Starts one server process with six services, one per free port: four http services built from a
 * named servlet class, from a servlet template, or from an interface and transaction, and two
 * webservice services. The configuration directory is written by ServiceConf from the concatenated
 * service(...) definitions. UserServlet, UserWsService and echo_ws.xml are copied into it before
 * the server starts, because the server loads them from there. Each test calls only its own
 * service, then stops it through the server's command channel and checks that its endpoint is
 * gone. The server is shared by all tests and closed once in stop.
 */
package com.quavovik.eibs.server;

import static com.quavovik.eibs.server.ServiceConf.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;

/**
 * http (Jetty) 与 webservice (CXF) 服务: 一个 Server JVM, 每个测试方法只用自己的服务, 最后 stop 它。
 */
public class WebServicesTest {

	/**
	 * Temporary configuration directory, deleted in stop after the server process has been closed.
	 */
	private static Path conf;
	private static EibsProcess server;
	/**
	 * Ports in declaration order of the services, filled from the array p in start.
	 */
	private static int servlet, tpl, under, dollar, ws, ws0;

	@BeforeClass
	public static void start() throws Exception {
		// One free port per service; the six must stay in step with the six service(...)
		// definitions below, since every one of them is waited on.
		int[] p = new int[6];
		for (int i = 0; i < p.length; i++) {
			p[i] = EibsProcess.freePort();
		}
		servlet = p[0]; tpl = p[1]; under = p[2]; dollar = p[3]; ws = p[4]; ws0 = p[5];
		String user = UserServlet.class.getName();
		// initparam carries name|value pairs separated by commas, here iface=svc and trans=echo,
		// which UserServlet.init reads when built with the no-argument constructor; tpl's uri,
		// class, interfaceName and transactionName lists are matched by position, so /b maps to
		// classes.HiServlet with svc/hi.
		String services = service("servlet", "http", true, "port", "" + servlet, "uri", "/user", "class", user,
				"initparam", "iface|svc,trans|echo")
				+ service("tpl", "http", true, "port", "" + tpl, "uri", "/a,/b,/c", "class",
						"classes.EchoServlet,classes.HiServlet,classes.SockServlet", "interfaceName", "svc,svc,svc", "transactionName", "echo,hi,sock")
				+ service("_http", "http", true, "port", "" + under, "uri", "/u", "class", user, "interfaceName", "svc",
						"transactionName", "echo")
				+ service("$http", "http", true, "port", "" + dollar, "uri", "/c,/d", "class", user + "," + user,
						"interfaceName", "svc,svc", "transactionName", "echo,hi")
				+ service("ws", "webservice", true, "uri", "http://127.0.0.1:" + ws + "/ws/echo", "class",
						"echows.EchoImpl", "beanname", "echo_ws.xml", "interfaceName", "svc", "transactionName", "soap")
				+ service("ws0", "webservice", true, "uri", "http://127.0.0.1:" + ws0 + "/ws/hi", "class",
						UserWsService.class.getName(), "compile", "false");
		// The class files and bean file must be in place before startServer, because the services
		// load them when they start.
		conf = ServiceConf.conf(services);
		ServiceConf.copyClass(conf, UserServlet.class);
		ServiceConf.copyClass(conf, UserWsService.class);
		FileUtils.copyFile(ServiceConf.resource("services/echo_ws.xml"), conf.resolve("cfg/beans/echo_ws.xml").toFile());
		server = EibsProcess.startServer(conf);
		// Every port must accept a connection within 90 s; on failure the message carries the
		// server log.
		for (int port : p) {
			// webservice 先编译生成的类, 较慢
			assertTrue("port " + port + "\n" + server.log(), EibsProcess.waitPort(port, 90000));
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		FileUtils.deleteQuietly(conf.toFile());
	}

	/** 返回 "状态码 应答体"; 连不上时返回 "-1" */
	static String http(String url, String body) {
		// Returns the status code, a space and the body, for example "200 ECHO:hi"; any
		// IOException, including a refused connection, yields "-1".
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(30000);
			// A non-null body is written as text/xml in UTF-8, which makes HttpURLConnection send
			// a POST; a null body sends a GET.
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = c.getResponseCode();
			// For status 400 and above the body comes from the error stream, which can be null,
			// giving "code " with an empty body.
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			return code + " " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			return "-1";
		}
	}

	/**
	 * The stop command must answer with exactly this text; afterwards either a refused connection
	 * or a 404 counts as stopped.
	 */
	private static void stopped(String id, String url) throws Exception {
		assertEquals("service [" + id + "] stop success.", server.command("stop " + id));
		String r = http(url, null);
		assertTrue(id + ": " + r, r.equals("-1") || r.startsWith("404 "));
	}

	private static String soap(String op, String text) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns:" + op
				+ " xmlns:ns=\"http://echows/\"><arg0>" + text + "</arg0></ns:" + op + "></soap:Body></soap:Envelope>";
	}

	@Test
	public void servletClassNamedByTheService() throws Exception {
		// initparam 给 servlet 的初始化参数
		assertEquals("200 ECHO:hi", http("http://127.0.0.1:" + servlet + "/user?q=hi", null));
		stopped("servlet", "http://127.0.0.1:" + servlet + "/user");
	}

	@Test
	public void servletsGeneratedFromTheTemplate() throws Exception {
		// The POST body is what the transaction receives, so "body" comes back as ECHO:body.
		assertEquals("200 ECHO:body", http("http://127.0.0.1:" + tpl + "/a", "body"));
		assertEquals("200 HI:其它", http("http://127.0.0.1:" + tpl + "/b", "其它"));
		// The template servlets are compiled into the configuration's classes directory under
		// their package path.
		assertTrue(Files.exists(conf.resolve("classes/classes/EchoServlet.class")));
		// 交易失败 (sock 没有 socket 代理, EL 出错): 500, 应答体为错误码
		assertEquals("500 04001", http("http://127.0.0.1:" + tpl + "/c", "x"));
		stopped("tpl", "http://127.0.0.1:" + tpl + "/a");
	}

	@Test
	public void servletsBuiltWithInterfaceAndTransaction() throws Exception {
		// 以 _ 开头: 一个 servlet; 以 $ 开头: 逐个对应的 servlet 列表
		assertEquals("200 ECHO:x", http("http://127.0.0.1:" + under + "/u?q=x", null));
		assertEquals("200 ECHO:y", http("http://127.0.0.1:" + dollar + "/c?q=y", null));
		assertEquals("200 HI:z", http("http://127.0.0.1:" + dollar + "/d?q=z", null));
		stopped("_http", "http://127.0.0.1:" + under + "/u");
		stopped("$http", "http://127.0.0.1:" + dollar + "/c");
	}

	@Test
	public void webServiceCompiledFromBeansWithInterceptor() throws Exception {
		String url = "http://127.0.0.1:" + ws + "/ws/echo";
		String reply = http(url, soap("echo", "hi"));
		// The reply must be a 200 whose SOAP body holds the transaction result in a return
		// element.
		assertTrue(reply, reply.startsWith("200 ") && reply.contains("<return>ECHO:hi</return>"));
		// 拦截器以收到的 SOAP 报文运行 interfaceName/transactionName 的交易
		String envelope = ServiceConf.waitFile(conf.resolve("soap.xml"), 10000);
		assertTrue(envelope, envelope.contains("<arg0>hi</arg0>"));
		// The generated implementation source is left under classes/echows.
		assertTrue(Files.exists(conf.resolve("classes/echows/EchoImpl.java")));
		// The WSDL URL is used as the GET target to check the endpoint is gone.
		stopped("ws", url + "?wsdl");
	}

	@Test
	public void webServiceClassOnTheClasspath() throws Exception {
		String url = "http://127.0.0.1:" + ws0 + "/ws/hi";
		String reply = http(url, soap("hi", "you"));
		assertTrue(reply, reply.startsWith("200 ") && reply.contains("<return>HI:you</return>"));
		stopped("ws0", url + "?wsdl");
	}
}
