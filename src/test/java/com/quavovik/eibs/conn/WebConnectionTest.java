/*
 * Tests the HTTP and web service transactions of conn_web and wsclient against servers each test
 * starts and shuts down in finally. REST tests use a Jetty servlet, the TLS test a bare
 * ServerSocket, and the SOAP tests CXF endpoints, each on its own bus. Echo and Calc are the
 * published services. UsernameTokenCheck sits on the echo endpoint, records the WS-Security user
 * name and rejects wrong passwords. Static volatile fields carry values from server threads to the
 * test's assertions.
 */
package com.quavovik.eibs.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import javax.jws.WebService;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.phase.Phase;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.w3c.dom.Element;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** RestHttpConnection 对 Jetty (basic 认证); SoapConnection, WSClientConnection, WsDynamicClientConnection, WsConnection 对 CXF 发布的服务 */
public class WebConnectionTest {

	/**
	 * Also the port type EchoService returns.
	 */
	@WebService
	public interface Echo {
		String echo(String s);
	}

	/**
	 * endpointInterface takes the binary name, with $ for the nested interface.
	 */
	@WebService(endpointInterface = "com.quavovik.eibs.conn.WebConnectionTest$Echo")
	public static class EchoImpl implements Echo {
		public String echo(String s) {
			return "echo:" + s;
		}
	}

	/** 另一命名空间: 动态客户端生成的类不与 Echo 的同包 */
	@WebService(targetNamespace = "http://calc/")
	public interface Calc {
		/**
		 * Returns a primitive int, which WSClientConnection is checked against below.
		 */
		int add(int a, int b);

		void note(String s);
	}

	@WebService(targetNamespace = "http://calc/", endpointInterface = "com.quavovik.eibs.conn.WebConnectionTest$Calc")
	public static class CalcImpl implements Calc {
		/**
		 * Written on a CXF thread and read by the test.
		 */
		static volatile String noted;

		public int add(int a, int b) {
			return a + b;
		}

		public void note(String s) {
			noted = s;
		}
	}

	/** 理解 wsse:Security 头 (mustUnderstand); 有该头时校验 UsernameToken */
	static class UsernameTokenCheck extends AbstractSoapInterceptor {
		/**
		 * The Security header name in the WS-Security 1.0 secext namespace.
		 */
		static final QName SECURITY = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
		static volatile String user;

		UsernameTokenCheck() {
			// Declaring the header as understood keeps a mustUnderstand Security header from being
			// rejected.
			super(Phase.PRE_PROTOCOL);
		}

		@Override
		public Set<QName> getUnderstoodHeaders() {
			return Collections.singleton(SECURITY);
		}

		@Override
		public void handleMessage(SoapMessage message) {
			Header h = message.getHeader(SECURITY);
			if (h != null) {
				// Expects UsernameToken as the first child of Security, with the user name as its
				// first child and the password as its last. Whitespace nodes between elements
				// would shift these.
				Element token = (Element) ((Element) h.getObject()).getFirstChild();
				user = token.getFirstChild().getTextContent();
				// Only "p" passes. The Fault travels back to the client as a SOAP fault whose text
				// contains "bad password".
				if (!"p".equals(token.getLastChild().getTextContent())) {
					throw new Fault(new SecurityException("bad password"));
				}
			}
		}
	}

	private static Object call(String trans, Object... args) {
		return ConnSupport.call("web", trans, args).getContent();
	}

	@Test
	public void restGetPostPutWithBasicAuth() throws Exception {
		// basic 认证: 没有或不对时 401 并要求认证
		ServletContextHandler ctx = new ServletContextHandler();
		// Accepts only the exact header "Basic " plus the Base64 of "u:p".
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				if (!("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())).equals(req.getHeader("Authorization"))) {
					resp.setHeader("WWW-Authenticate", "Basic realm=\"eibs\"");
					resp.sendError(401);
					return;
				}
				// Answers with the method and body, for example "POST:a=1".
				resp.getWriter().print(req.getMethod() + ":" + IOUtils.toString(req.getInputStream(), "UTF-8"));
			}
		}), "/*");
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(ctx);
		jetty.start();
		try {
			// Jetty bound port 0, so the real port is read from the connector.
			String url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/r";
			// Arguments: url, body, method, password. Only "p" is accepted.
			assertEquals("GET:", call("rest", url, "", "get", "p"));
			assertEquals("POST:a=1", call("rest", url, "a=1", "post", "p"));
			assertEquals("PUT:b", call("rest", url, "b", "put", "p"));
			// A rejected request still returns content, which carries the 401 status.
			assertTrue(call("rest", url, "", "get", "bad").toString().contains("401"));
		} finally {
			jetty.stop();
		}
	}

	@Test
	public void restHttpsUrlGoesOverTls() throws Exception {
		// url 为 https: 请求 (含 basic 认证) 以 TLS 发出, 第一个字节是 TLS 握手 (0x16), 不是明文的 "GET"
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The timeouts keep the test from hanging if no connection arrives.
			ss.setSoTimeout(30000);
			String url = "https://127.0.0.1:" + ss.getLocalPort() + "/r";
			Thread c = new Thread(() -> call("rest", url, "", "get", "p"));
			c.start();
			int first;
			try (Socket s = ss.accept()) {
				s.setSoTimeout(30000);
				// Closing the listener after the first accept stops retries from queuing.
				ss.close();
				// A TLS record begins with its content type, and 0x16 marks a handshake.
				first = s.getInputStream().read();
			}
			// The client's handshake then fails because the socket closed, and the thread is
			// joined so it does not outlive the test.
			c.join(30000);
			assertEquals(0x16, first);
		}
	}

	@Test
	public void soapAndWebServiceClients() throws Exception {
		// The free port is only reserved in name, and publish binds it right after.
		String url = "http://127.0.0.1:" + EibsProcess.freePort() + "/echo";
		// A separate bus per test lets shutdown stop only this endpoint.
		Bus bus = BusFactory.newInstance().createBus();
		EndpointImpl ep = new EndpointImpl(bus, new EchoImpl());
		ep.getInInterceptors().add(new UsernameTokenCheck());
		ep.publish(url);
		try {
			String env = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header/><s:Body>"
					+ "<e:echo xmlns:e=\"" + EchoService.NS + "\"><arg0>hi</arg0></e:echo></s:Body></s:Envelope>";
			// soap posts the raw envelope. The recorded user "u" shows its connection added a
			// Security header.
			assertTrue(call("soap", url, env).toString().contains("<return>echo:hi</return>"));
			assertEquals("u", UsernameTokenCheck.user);
			// soapBad sends the wrong password and gets the fault text back as content.
			assertTrue(call("soapBad", url, env).toString().contains("bad password"));
			UsernameTokenCheck.user = null;
			// user is reset first, so a null afterwards shows soapPlain sent no Security header.
			assertTrue(call("soapPlain", url, env).toString().contains("<return>echo:hi</return>"));
			assertEquals(null, UsernameTokenCheck.user);

			assertEquals("echo:wsc", call("wsc", url, "wsc"));
			// The dynamic client builds itself from the WSDL, hence the "?wsdl" URL.
			assertEquals("echo:dyn", call("wsd", url + "?wsdl", "dyn"));
			// Must precede the ws calls, since constructing EchoService reads address.
			EchoService.address = url;
			// Without a type, ws calls getEchoServiceHttpPort. With type "echoPort" it calls
			// getEchoPort.
			assertEquals("echo:port", call("ws", "", "port", ""));
			assertEquals("echo:type", call("ws", "", "type", "echoPort"));
		} finally {
			bus.shutdown(true);
		}
	}

	@Test
	public void webServiceClientsCallPrimitiveAndVoidOperations() throws Exception {
		String url = "http://127.0.0.1:" + EibsProcess.freePort() + "/calc";
		Bus bus = BusFactory.newInstance().createBus();
		new EndpointImpl(bus, new CalcImpl()).publish(url);
		try {
			// WSClientConnection: 方法声明 int, 参数是 Integer
			assertEquals(5, new Client().call("wsclient", "add", url, 2, 3).getContent());
			// WsDynamicClientConnection: 无返回值的操作, 结果为 null
			ResultMsg r = new Client().call("wsclient", "note", url + "?wsdl", "n1");
			// On failure the message shows the return code and the cause.
			assertTrue(r.getReturnCode() + " " + r.getCauseException(), r.isSuccess());
			// The void note operation yields null content while the server still records "n1".
			assertEquals(null, r.getContent());
			assertEquals("n1", CalcImpl.noted);
		} finally {
			bus.shutdown(true);
		}
	}

	@Test
	public void restUsesTheConnectionEncoding() throws Exception {
		// 对端按 GBK 读请求, 按 GBK 回应; 事务的连接 encoding="GBK"
		ServletContextHandler ctx = new ServletContextHandler();
		// The servlet reads and writes GBK whatever the request headers say.
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getOutputStream().write(("收到:" + IOUtils.toString(req.getInputStream(), "GBK")).getBytes("GBK"));
			}
		}), "/*");
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(ctx);
		jetty.start();
		try {
			// Equality holds only if the request was encoded and the reply decoded as GBK.
			assertEquals("收到:中文", call("restGbk", "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/r", "中文"));
		} finally {
			jetty.stop();
		}
	}
}
