/*
 * Runs the el1, el2 and other expression transactions through Client.scall and checks the joined
 * results. The tests cover EL 1.0, the 2.0 dispatcher, unified JEXL in a separate JVM, and
 * CommonFunctionUtils helpers such as templates, archives and padding. Tests that touch files work
 * in their own temporary folders and delete them in finally. el20UnifiedJexl also changes the
 * static ApacheJexl flags and restores them afterwards, so other tests in the JVM see the original
 * settings.
 */
package com.quavovik.eibs.el;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** 表达式语言: 1.0 (ApacheEL), 2.0 (ApacheJexl, USE_EL false/true), CommonFunctionUtils (cfg/main/el*.xml) */
public class ElTest {

	@Test
	public void el10() throws Exception {
		File dir = Files.createTempDirectory("el").toFile();
		try {
			File out = new File(dir, "via.txt");
			// variables, this[0], operators, callEx, tcall, methods of the filter and (via) of the connection
			ResultMsg m = Client.scall("el1", "t", new Object[] { "q", out.getPath() });
			assertEquals("q|yes|7|q!|y!|AB|from xml", m.getContent());
			assertEquals("from xml", FileUtils.readFileToString(out, StandardCharsets.UTF_8));
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	public void el10CustomFunctionTakesNullArgument() {
		// an undefined variable passes null to a function declared with a String input
		assertEquals("none|a", Client.scall("el_null_arg", "t", new Object[0]).getContent());
	}

	@Test
	public void el10SharpExpressionAndDecimalArgument() {
		// #{name,arg...} calls the function; a decimal literal is passed as a number
		assertEquals("AB|2.5", Client.scall("el_sharp", "t", new Object[0]).getContent());
	}

	/**
	 * The last part is the length of the line separator, so the expectation is built from
	 * System.lineSeparator() to hold on every platform.
	 */
	@Test
	public void el20Dispatcher() {
		// ns:fn, var.method, '+' concatenation, JEXL, super., literal, CommonFunctionUtils, __this., system.
		assertEquals("9;ABC;abc-abc;19;true;el2;lit;xabc;1;" + System.lineSeparator().length(),
				Client.scall("el2", "disp", new Object[] { "abc" }).getContent());
	}

	@Test
	public void el20DispatcherVariablesNamedLikeThisSystemSuper() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("who", "Bob");
		assertEquals("abc|sys|sup|Bob", Client.scall("el_names", "t", new Object[] { "abc", m }).getContent());
	}

	@Test
	public void el20UnifiedJexl() throws Exception {
		// sys.properties is read once: run a Client JVM on a copy of the test configuration
		Path conf = Files.createTempDirectory("elconf");
		try {
			// Copies cfg and sys.properties from target/test-classes into a temporary folder and
			// flips USE_EL and IGNORE_ELUNDEFINED_VAR there, leaving the shared copy unchanged.
			Path classes = Paths.get("target", "test-classes");
			FileUtils.copyDirectory(classes.resolve("cfg").toFile(), conf.resolve("cfg").toFile());
			Files.copy(classes.resolve("sys.properties"), conf.resolve("sys.properties"));
			EibsProcess.replace(conf, "sys.properties", "USE_EL=false", "USE_EL=true");
			EibsProcess.replace(conf, "sys.properties", "IGNORE_ELUNDEFINED_VAR=false", "IGNORE_ELUNDEFINED_VAR=true");
			Path out = conf.resolve("jexl.txt");
			// Client runs in its own process on that folder; the test checks exit code 0 and the
			// text written to jexl.txt.
			assertEquals(0, EibsProcess.run(conf, null, "com.quavovik.eibs.main.Client", "el2", "jexl", "abc", out.toString()));
			assertEquals("ABC|12|undef|4|5|el2", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
		} finally {
			FileUtils.deleteDirectory(conf.toFile());
		}
		// without IGNORE_ELUNDEFINED_VAR an undefined variable is error 04001
		boolean flag = ApacheJexl.flag;
		boolean ignore = ApacheJexl.ignore_elundefined_val;
		try {
			// Here the flags are switched in this JVM directly, and the finally block restores the
			// saved values.
			ApacheJexl.flag = true;
			ApacheJexl.ignore_elundefined_val = false;
			ResultMsg m = Client.scall("el2", "jexl", new Object[] { "abc", "unused" });
			assertEquals("04001", m.getReturnCode());
		} finally {
			ApacheJexl.flag = flag;
			ApacheJexl.ignore_elundefined_val = ignore;
		}
	}

	@Test
	public void commonFunctionUtilsGroups() throws Exception {
		File dir = Files.createTempDirectory("el").toFile();
		// Port 0 picks a free port. The socket stays open while the transaction runs and is closed
		// by the try block.
		try (ServerSocket peer = new ServerSocket(0)) {
			ResultMsg m = Client.scall("el2", "cfu", new Object[] { dir.getPath(), "Hi ${who}", String.valueOf(peer.getLocalPort()) });
			assertEquals("4142,aGk=,900150983cd24fb0d6963f7d28e17f72,29/02/2024,1130,007,bc,3.75,true,blue,"
					+ "Hi Bob,{\"who\":\"Bob\"},Bob,1,3,true,q1,{A01=[{B02=x},{B02=y}]},true,true,false", m.getContent());
			// zipFile / unzipFile round trip
			assertEquals("zipped", FileUtils.readFileToString(new File(dir, "out/a.txt"), StandardCharsets.UTF_8));
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	public void processTemplateAndBytesToStringKeepTheText() {
		Map<String, Object> m = new HashMap<String, Object>();
		// $ and \ are special in regex replacement strings, and the template must insert them
		// literally.
		m.put("amt", "$5\\");
		assertEquals("Pay $5\\|\u4e2d\u6587",
				Client.scall("el_text", "t", new Object[] { "Pay ${amt}", m, "\u4e2d\u6587" }).getContent());
	}

	@Test
	public void untarFileTakesArchiveOfCurrentFolder() throws Exception {
		File dir = Files.createTempDirectory("el").toFile();
		try {
			// as made by "tar -cf a.tar ." : a root entry "./"
			File tar = new File(dir, "a.tar");
			// Writes a root entry ./ followed by ./a.txt. The entry size is set before
			// putArchiveEntry because the tar header records it.
			try (TarArchiveOutputStream tos = new TarArchiveOutputStream(new FileOutputStream(tar))) {
				tos.putArchiveEntry(new TarArchiveEntry("./"));
				tos.closeArchiveEntry();
				byte[] data = "x".getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry e = new TarArchiveEntry("./a.txt");
				e.setSize(data.length);
				tos.putArchiveEntry(e);
				tos.write(data);
				tos.closeArchiveEntry();
			}
			File out = new File(dir, "out");
			assertTrue(Client.scall("el_untar", "t", new Object[] { tar.getPath(), out.getPath() }).isSuccess());
			assertEquals("x", FileUtils.readFileToString(new File(out, "a.txt"), StandardCharsets.UTF_8));
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	public void fillWithCharKeepsDigitsOfBigDecimal() {
		// 1234.56789 is padded with 0 on the left to 12 characters, and all five decimals are
		// kept.
		assertEquals("001234.56789", Client.scall("el_fill", "t", new Object[] { new BigDecimal("1234.56789") }).getContent());
	}

	@Test
	public void getXmlValueOfMissingIndexIsNull() {
		assertEquals("2|none", Client.scall("el_xml", "t", new Object[] { "<a><b>1</b><b>2</b></a>" }).getContent());
	}
}
