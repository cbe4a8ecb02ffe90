/*
 * Publishes a local JAX-WS echo endpoint, calls it through a client service whose handler resolver
 * is SoapMessageHandlerResolver, and checks the saved log file. The file lies under the data
 * directory, in a folder named after the service name given to the resolver. It must contain both
 * the request argument and the reply.
 */
package com.quavovik.eibs.util.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.util.ClassPathUpdater;

/** JAX-WS 客户端装上 SoapMessageHandlerResolver: 请求与应答报文存到 data/<service>/yyyyMM/yyyyMMdd/<操作>_<时间>.log */
public class SoapMessageHandlerTest {

	@WebService(targetNamespace = "urn:echo")
	public interface Echo {
		String echo(String s);
	}

	@WebService(targetNamespace = "urn:echo", serviceName = "EchoService", portName = "EchoPort", endpointInterface = "com.quavovik.eibs.util.soap.SoapMessageHandlerTest$Echo")
	public static class EchoImpl implements Echo {
		public String echo(String s) {
			return "re:" + s;
		}
	}

	@Test
	public void savesRequestAndResponse() throws Exception {
		// The endpoint runs in this JVM on a free port and is stopped in finally.
		String address = "http://127.0.0.1:" + EibsProcess.freePort() + "/echo";
		Endpoint endpoint = Endpoint.publish(address, new EchoImpl());
		// The log root is the soap folder inside the File returned for data; the whole folder is
		// deleted afterwards.
		File dir = new File(ClassPathUpdater.addClasspath("data"), "soap");
		try {
			Service service = Service.create(new URL(address + "?wsdl"), new QName("urn:echo", "EchoService"));
			service.setHandlerResolver(new SoapMessageHandlerResolver("soap", Logger.getLogger("soap")));
			assertEquals("re:hi", service.getPort(new QName("urn:echo", "EchoPort"), Echo.class).echo("hi"));

			Collection<File> files = FileUtils.listFiles(dir, null, true);
			// Exactly one file: request and response of the call go into the same file, as the
			// text match below requires.
			assertEquals(1, files.size());
			File log = files.iterator().next();
			// The file name is the operation name, an underscore and a 17-digit timestamp.
			assertTrue(log.getName(), log.getName().matches("echo_\\d{17}\\.log"));
			String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
			assertTrue(text, text.matches("(?s).*<arg0>hi</arg0>.*<return>re:hi</return>.*"));
		} finally {
			endpoint.stop();
			FileUtils.deleteQuietly(dir);
			// File.delete removes data only if it is empty.
			dir.getParentFile().delete(); // data/, 若已空
		}
	}
}
