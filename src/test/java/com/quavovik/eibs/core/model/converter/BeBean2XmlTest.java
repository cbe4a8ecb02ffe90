/*
 * Runs the "bean2xml" interface through Client.scall, which writes an interface definition to a
 * file and returns it. The first test checks that the returned definition equals the one held by
 * the bean factory. It then validates the written file against the schemas copied from the project
 * configuration into a temporary cfg tree, once as written and once with a wrong root element. The
 * second test checks that elseif branches are written in their configured order.
 */
package com.quavovik.eibs.core.model.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.quavovik.eibs.EibsProcess;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.util.XmlUtil;

/** EL bean2xml 把内存中的接口写回 XML, xml2InterfaceDef 读回得到相等的定义; 写出的文件按发布的 schema 校验 */
public class BeBean2XmlTest {

	@Test
	public void interfaceWrittenBackReadsInEqual() throws Exception {
		// Class path root of the tests; output goes in a subdirectory of it, which is deleted
		// afterwards.
		File root = new File(getClass().getResource("/").toURI());
		File out = new File(root, "out/bean2xml.xml");
		Path tmp = Files.createTempDirectory("schema");
		try {
			ResultMsg msg = Client.scall("bean2xml", "toXml", new Object[] { "out", out.getPath() });
			assertTrue(msg.isSuccess());
			IInterfaceDef def = (IInterfaceDef) msg.getContent();
			assertEquals(FactoryManager.getBeanFactory().getInterface("bean2xml"), def);
			assertEquals("FileConnection", def.getConnections().get(0).getExecuteClass());
			assertEquals("|", def.getFilters().get(0).getCommonsPropertyMap().get("split_strategy"));

			String xml = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
			assertTrue(xml.contains("xsi:schemaLocation=\"http://config.example/interface ../etc/schema/interface.xsd\""));
			// 读入 cfg/main 下这种文件时, XmlUtil 按 cfg/etc/schema 下发布的 xsd 校验
			FileUtils.copyDirectory(EibsProcess.projectConf().resolve("cfg/etc/schema").toFile(), tmp.resolve("cfg/etc/schema").toFile());
			File main = tmp.resolve("cfg/main/bean2xml.xml").toFile();
			FileUtils.copyFile(out, main);
			assertEquals("root", XmlUtil.getDocument(main.toURI().toURL()).getRootElement().getName());
			// Renaming the root element to "interfaces" must fail validation with error id
			// "00026".
			FileUtils.write(main, xml.replace("<root ", "<interfaces ").replace("</root>", "</interfaces>"), StandardCharsets.UTF_8);
			try {
				XmlUtil.getDocument(main.toURI().toURL());
				fail("root element not in the schema");
			} catch (InterfaceException e) {
				assertEquals("00026", e.getId());
			}
		} finally {
			FileUtils.deleteQuietly(out.getParentFile());
			FileUtils.deleteQuietly(tmp.toFile());
		}
	}

	@Test
	public void elseifWrittenBackInOrder() throws Exception {
		File out = new File(new File(getClass().getResource("/").toURI()), "order/bean2xml.xml");
		try {
			assertTrue(Client.scall("bean2xml", "toXml", new Object[] { "order", out.getPath() }).isSuccess());
			String xml = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
			// Both conditions must be present (index above 0), X before Y, and Y before the next
			// "<else>".
			int x = xml.indexOf("head == 'X'"), y = xml.indexOf("head == 'Y'");
			assertTrue(xml, x > 0 && x < y && y < xml.indexOf("<else>", y));
		} finally {
			FileUtils.deleteQuietly(out.getParentFile());
		}
	}
}
