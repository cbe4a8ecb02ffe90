/*
 * Before the tests, builds the tables that MessageReader reads into a SQLite file under the
 * class-path root, and removes the file afterwards. The tests run the filter_swift transactions on
 * one MT940 message through the inherited ok helper.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.*;

import org.junit.*;

/** SwiftFilter (swift/MessageReader + cfg/sqlite/swift.db), SwiftPWFilter (Prowide): cfg/main/filter_swift.xml */
public class SwiftFilterTest extends FilterTestBase {
	/**
	 * Two :61: statement lines, each followed by :86: text, sit between the mandatory :20: and
	 * :25: tags and the closing :62F: tag.
	 */
	static final String MT940 = "{1:F01BANKBEBBAXXX0000000000}{2:I940BANKDEFFXXXXN}{4:\r\n:20:REF1\r\n:25:ACC1\r\n"
			+ ":61:2401020102C100,NTRFNONREF\r\n:86:first\r\n:61:2401030103D50,NTRFNONREF\r\n:86:second\r\n"
			+ ":62F:C240103CNY150,\r\n-}";
	static File db;

	/** MessageReader 用的表: mfd (报文各 tag 的序号/必选/循环/所属序列), tfi (tag 格式) */
	@BeforeClass
	public static void swiftDb() throws Exception {
		db = root("cfg/sqlite/swift.db");
		db.getParentFile().mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			s.execute("create table mfd(inr,tag,fldnam,sta,cyc,mty,tno,midnam,msgdsp)");
			s.execute("create table tfi(tag,ptn,adj,desptn,edtptn)");
			// Tags 61 and 86 share midnam #1, and 61 has cyc 1@. This matches the expected
			// first,second from the repeated lines.
			s.execute("insert into mfd values(1,'20','ref','M',null,'MT 940',1,null,null),(2,'25','act','M',null,'MT 940',2,null,null),"
					+ "(3,'61','line','O','1@','MT 940',3,'#1',null),(4,'86','info','O',null,'MT 940',4,'#1',null),"
					+ "(5,'62F','bal','M',null,'MT 940',5,null,null)");
			s.execute("insert into tfi values('62F','1!a6!n3!a15d',null,null,null)");
		}
	}

	@AfterClass
	public static void dropDb() {
		// The folder is removed only if nothing else is left in it.
		db.delete();
		db.getParentFile().delete();
	}

	@Test
	public void swiftFilterReadsHeadersTagsAndRepeatedSequences() {
		assertEquals("940|BANKBEBBAXXX|150.|REF1|first,second|C240103CNY150,|CNY|I940BANKDEFFXXXXN",
				ok("filter_swift", "in", MT940));
		assertEquals("{4:\r\n:20:REF1\r\n:32A:240102CNY100,\r\n-}", ok("filter_swift", "out"));
	}

	@Test
	public void swiftPwFilterParsesAndAssemblesWithProwide() {
		assertEquals("REF1|2401030103D50,NTRFNONREF|BANKBEBBAXXX|940", ok("filter_swift", "pwIn", MT940));
		assertEquals("{1:F01BANKBEBBAXXX0000000000}{2:I940BANKDEFFXXXXN}{4:\r\n:20:REF1\r\n:25:ACC1\r\n-}",
				ok("filter_swift", "pwOut"));
	}
}
