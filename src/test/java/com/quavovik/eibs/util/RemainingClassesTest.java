/*
 * Exercises utility classes either through the transactions that call them (Client.scall on the
 * util interface) or through their own public methods. Covered are HTML-to-XML conversion,
 * template file output, XML filtering, runtime compiling and loading, paged reading of a large
 * file, a thread-safe counter and serialization of a convertor definition. Tests that need files
 * get a temporary directory from tmp(), which clean deletes after each test.
 */
package com.quavovik.eibs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.model.impl.ArgumentDef;
import com.quavovik.eibs.core.model.impl.ConvertorDef;
import com.quavovik.eibs.core.model.impl.InterfaceDef;
import com.quavovik.eibs.core.model.modelbeans.ConvertorsDef;
import com.quavovik.eibs.core.service.Counter;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.core.service.instance.plugin.LargeFileHelper;
import com.quavovik.eibs.main.Client;

/** 第一版中其余的类: 经调用它们的代码 (EL 函数、XmlFilter), 否则经它们自己的公开方法 */
public class RemainingClassesTest {

	/**
	 * Holds the last directory made by tmp(); only that one is deleted in clean.
	 */
	private Path tmp;

	@After
	public void clean() {
		if (tmp != null) {
			FileUtils.deleteQuietly(tmp.toFile());
		}
	}

	private Path tmp() throws IOException {
		return tmp = Files.createTempDirectory("util");
	}

	@Test
	public void elHtml2XmlAndMakeFileByTemplate() throws Exception {
		ResultMsg msg = Client.scall("util", "html", new Object[] {
				"<p>x</p><html><head><style>b{}</style><script>go()</script></head><body frameborder=0><img src='a.png'><br>A&amp;B</body></html>" });
		// The expected value shows the conversion: text before <html> dropped, style and script
		// contents removed, frameborder=0 removed leaving two spaces, img closed with />, and both
		// br and &amp; turned into spaces.
		assertEquals("<html><head></head><body  ><img src='a.png'/> A B</body></html>", msg.getContent());

		Map<String, Object> vm = new HashMap<String, Object>();
		vm.put("name", "Ann");
		vm.put("n", 3);
		File out = tmp().resolve("out.txt").toFile();
		// The transaction takes the variable map and the output path; the template fills name and
		// n, giving "Hello Ann, 3 items".
		assertTrue(Client.scall("util", "tpl", new Object[] { vm, out.getPath() }).isSuccess());
		assertEquals("Hello Ann, 3 items\n", FileUtils.readFileToString(out, StandardCharsets.UTF_8));
		new File("velocity.log").delete(); // Velocity 1.7 的默认日志, 写在工作目录
	}

	@Test
	public void elHtml2XmlKeepsSelfClosedTags() {
		ResultMsg msg = Client.scall("util", "html", new Object[] { "<html><body><img src='a.png'/><br>x</body></html>" });
		assertEquals("<html><body><img src='a.png'/> x</body></html>", msg.getContent());
	}

	@Test
	public void makeFileByTemplateFromAFolderWithASpace() throws Exception {
		// the configuration folder (first on the classpath, with template/) has a space in its path
		Path conf = tmp().resolve("conf dir");
		// Copies the test configuration into a directory whose name has a space, then runs Client
		// in a separate process with that directory first on the classpath.
		Path classes = Paths.get("target", "test-classes");
		FileUtils.copyDirectory(classes.resolve("cfg").toFile(), conf.resolve("cfg").toFile());
		FileUtils.copyDirectory(classes.resolve("template").toFile(), conf.resolve("template").toFile());
		Files.copy(classes.resolve("sys.properties"), conf.resolve("sys.properties"));
		Path out = conf.resolve("out.txt");
		assertEquals(0, EibsProcess.run(conf, null, "com.quavovik.eibs.main.Client", "template_file", "t", "Ann", out.toString()));
		// The command line supplies only a name, so the n placeholder stays in the output as
		// literal text.
		assertEquals("Hello Ann, ${vm.n} items\n", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
	}

	@Test
	public void xmlFilterFieldsAndSubfieldListsThroughMsgFormTemplate() {
		ResultMsg msg = Client.scall("util", "msg", new Object[] { "<o><h>H</h><r><a>1</a></r><r><a>2</a></r></o>" });
		// The XML declaration and all whitespace are stripped before comparing; the filter renames
		// o to p, and a to b inside each repeated r.
		assertEquals("<p><h>H</h><r><b>1</b></r><r><b>2</b></r></p>",
				msg.getContent().toString().replaceAll("<\\?xml.*?\\?>|\\s", ""));
	}

	@Test
	public void dynamicClassLoaderUtilCompilesAndLoadsAgain() throws Exception {
		Path src = tmp().resolve("src/p/Hi.java");
		String classes = tmp.resolve("classes").toString();
		Files.createDirectories(src.getParent());
		Files.write(src, "package p; public class Hi { public String toString() { return \"v1\"; } }".getBytes());
		// compile returns true on success and writes classes into the classes directory.
		assertTrue(DynamicClassLoaderUtil.compile(tmp.resolve("src").toString(), classes));
		assertEquals("v1", DynamicClassLoaderUtil.loadInstance(classes, "p.Hi").toString());
		// 每次加载用新的 DynamicClassLoader, 重新编译的类被读入
		Files.write(src, "package p; public class Hi { public String toString() { return \"v2\"; } }".getBytes());
		assertTrue(DynamicClassLoaderUtil.compile(tmp.resolve("src").toString(), classes));
		assertEquals("v2", DynamicClassLoaderUtil.loadInstance(classes, "p.Hi").toString());
		// 目录中没有的类交给父加载器
		assertEquals(String.class, DynamicClassLoaderUtil.loadClass(classes, "java.lang.String"));

		Files.write(src, "package p; public class Hi { nope }".getBytes());
		// Source that does not compile makes compile return false.
		assertFalse(DynamicClassLoaderUtil.compile(tmp.resolve("src").toString(), classes));
	}

	@Test
	public void largeFileHelperHandsOverPagesOfLines() throws Exception {
		File file = tmp().resolve("big.txt").toFile();
		FileUtils.write(file, "l1\nl2\nl3\nl4\nl5\n", StandardCharsets.UTF_8);
		List<String> pages = new ArrayList<String>();
		// Page size 2 over five lines gives pages of two, two and one line, joined with \n and
		// with no trailing newline.
		new LargeFileHelper(file, 2, pages::add).handle();
		assertEquals(List.of("l1\nl2", "l3\nl4", "l5"), pages);
		pages.clear();
		// With the extra argument 1 the first line is left out, so l2 to l5 form two full pages.
		new LargeFileHelper(file, pages::add, 2, 1).handle();
		assertEquals(List.of("l2\nl3", "l4\nl5"), pages);
		try {
			// A missing file surfaces as an IOException whose message starts with the fixed
			// prefix.
			new LargeFileHelper(new File(file.getParent(), "missing.txt"), 2, pages::add).handle();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Large file handle exception"));
		}
	}

	@Test
	public void counterCountsAcrossThreads() throws Exception {
		Counter counter = new Counter();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		// Four threads each add 2000 and remove 1000 (even i only), so the count must end at 4 ×
		// 1000 = 4000 if no update is lost.
		for (int t = 0; t < 4; t++) {
			pool.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					counter.incConnectionCount();
					if (i % 2 == 0) {
						counter.decConnectionCount();
					}
				}
			});
		}
		pool.shutdown();
		assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
		assertEquals(4000, counter.getConnCount());
	}

	@Test
	public void convertorsDefSerializesWithoutItsInterface() throws Exception {
		ConvertorDef convertor = new ConvertorDef();
		convertor.setTag("amt");
		convertor.setValue("${fmt(amt)}");
		ArgumentDef arg = new ArgumentDef();
		arg.setValue("2");
		convertor.addArgument(arg);
		ConvertorsDef defs = new ConvertorsDef();
		defs.getConvertors().add(convertor);
		defs.setInterfaceDefinition(new InterfaceDef());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(defs);
		}
		// After the round trip the convertors compare equal while the interface definition comes
		// back null.
		ConvertorsDef read = (ConvertorsDef) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(defs.getConvertors(), read.getConvertors());
		assertNull(read.getInterfaceDefinition());
	}
}
