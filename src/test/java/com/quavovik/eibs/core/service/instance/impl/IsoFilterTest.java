package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** Class8583Filter, Mac8583Filter (模块 m1/m2), SopFilter, FixFilter, TCOFilter: cfg/main/filter_iso.xml */
public class IsoFilterTest extends FilterTestBase {
	@Test
	public void iso8583WithBitmapByModule() {
		// 位图 0x70 (域 1,2,3) + 控制位 0101|00000101 (bit 值 5, 变长长度 5) + hello + CNY;
		// FixedFilter 以 AbsFilter.findNext/getInfo 按模块解回; bitmapsize=0 只出控制位;
		// Mac8583Filter: 位图 0x90 (域 0,3) + 0 域子报文字节 + 控制位 1 + USD
		assertEquals("70505068656C6C6F434E59|{1=5, 2=hello, 3=CNY}|010100000011|9070505068656C6C6F434E5980555344",
				ok("filter_iso", "iso"));
		// 模块中没有的域: 异常被过滤器吞掉, 上下文对象不变
		assertTrue(ok("filter_iso", "isoBad") instanceof Object[]);
	}

	@Test
	public void mac8583PassesFailuresOnAndPacksInTheEncoding() {
		// 位图 0x10 (域 3) + GBK 的 "中"
		assertEquals("10D6D0", ok("filter_iso", "macGbk"));
		assertEquals("10000", fail("filter_iso", "macBad"));
	}

	@Test
	public void fixedStripsHexFillAndPacksIntegerBytes() {
		// "A" 与空值以 0x00 右补; byte[] 域的 Integer 5 写为两字节 0005
		assertEquals("[A][]5", ok("filter_iso", "fixedFill"));
	}

	@Test
	public void sopBlocksWithOverflowAndIniLayout() throws Exception {
		byte[] sop = { 'H', 'D', 2, 'A', 'B', -1, 'A', 'B', 'C', 'D', -1, 'E', 'F', 'G', 'H', 2, 'I', 'J' };
		assertArrayEquals(sop, (byte[]) ok("filter_iso", "sopOut"));
		File ini = file("[TX]\n0=head\n1=sku\n2=qty\n3=tail\ncycle=1-2\ntype=2:int\n");
		byte[] in = new byte[sop.length - 2];
		System.arraycopy(sop, 2, in, 0, in.length);
		assertEquals("AB|ABCDEFGHIJ|[AB, ABCDEFGHIJ]|{head=H, tail=T, __list=[{qty=1, sku=A}, {qty=2, sku=B}]}",
				ok("filter_iso", "sopIn", in, ini.getPath()));
		assertEquals("00004", fail("filter_iso", "sopIn", "str", ini.getPath()));
	}

	@Test
	public void fixTagValuesWithBodyLength() {
		assertEquals("8=FIX.4.2\u00019=12\u000135=D\u000155=IBM\u000110=000\u0001|IBM|12", ok("filter_iso", "fix"));
	}

	@Test
	public void fixTagsWithEmptyValueOrEqualsSign() {
		assertEquals("a=b|[]", ok("filter_iso", "fixIn", "8=FIX.4.2\u000135=\u000158=a=b\u000110=000\u0001"));
	}

	@Test
	public void tcoLines() {
		String sep = System.getProperty("line.separator");
		assertEquals(":20:REF1" + sep + "-" + sep + ":32A:12", ok("filter_iso", "tco", 12));
		assertEquals("10000", fail("filter_iso", "tco", Collections.emptyList()));
		assertEquals("10000", fail("filter_iso", "tcoIn"));
	}
}
