/*
 * Runs the filter_text and splitfilter transactions through the inherited ok and fail helpers. The
 * tests cover XML read from and built like the ORDER sample, fixed-length and separated text in
 * both directions, and one error code per bad input.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;

import java.util.*;

import org.junit.Test;

/** XmlFilter, FixedFilter, SplitFilter: cfg/main/filter_text.xml */
public class TextFilterTest extends FilterTestBase {
	static final String ORDER = "<order><no>ORD1</no><amount ccy=\"CNY\">12.5</amount><items>"
			+ "<item><sku>A</sku><qty>2</qty></item><item><sku>B</sku><qty>3</qty></item></items></order>";

	static Object text(String trans, Object... args) {
		return ok("filter_text", trans, args);
	}

	/**
	 * Removes whitespace between tags so indented XML output compares equal to the one-line
	 * expectation.
	 */
	static String xml(Object o) {
		return o.toString().replaceAll(">\\s+<", "><");
	}

	/**
	 * One row with both sku/qty and c/n keys, so the same list serves the XML and fixed-length
	 * outputs.
	 */
	static List<Map<String, Object>> items() {
		return List.of(Map.of("sku", "A", "qty", 2, "c", "A", "n", 2));
	}

	@Test
	public void xmlReadsPathsIndexesAttributesXpathAndLists() {
		assertEquals("ORD1|B|CNY|12.5|B|CNY|[{qty=2, sku=A}, {qty=3, sku=B}]", text("xmlIn", ORDER));
	}

	@Test
	public void xmlBuildsDocumentWithNamespacesOrFromIncomingDoc() {
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><order xmlns=\"urn:a\" xmlns:p=\"urn:p\"><no>ORD1</no>"
				+ "<amount ccy=\"CNY\">12.5</amount><p:note>n</p:note><items><item><sku>A</sku><qty>2</qty></item></items></order>",
				xml(text("xmlOut", items())));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ORDER.replace("ORD1", "ORD2").replace("3</qty>", "9</qty>"),
				xml(text("xmlDoc", ORDER)));
	}

	@Test
	public void fixedReadsAndWritesByteLengthsInTheEncoding() {
		assertEquals("[ORD1  ][中  ]12.5|[{c=A, n=2}, {c=B, n=3}]|0", text("fixedIn", "ORD1  中  000012.50A02B03"));
		// 数字 number(8,2) 左补 0, number(4,0,true) 带符号; 参数改补位字符与方向; __00 以字节补位并在解析时去掉
		assertEquals("ORD1  中  000012.50-0003A02|**AB7  |AB|4", text("fixedOut", "ORD1", "12.5", items()));
	}

	@Test
	public void splitReadsAndWritesSeparators() {
		// 十六进制分隔符, 下标范围, 嵌套子域分隔符, add_split/split_pos; 输出用 \t
		assertEquals("ORD1\t12.5\tA,2;B,3|ORD1#|[{v=x, n=1}, {v=y, n=2}]", text("splitIn", "ORD1|12.5|A,2;B,3|x~1|y~2"));
	}

	@Test
	public void splitSubfieldsWithPipeSeparatorAndEmptyList() {
		// 子域记录分隔符 | 按字面切分; 子域列表为 null 或空时该域仍留一个空位
		assertEquals("ORD1|[{qty=2, sku=A}, {qty=3, sku=B}]|x", ok("splitfilter", "subIn", "ORD1;A-2|B-3;x"));
		// Subfield records are joined with a literal |.
		assertEquals("ORD1;A-2|B-3;x", ok("splitfilter", "subOut", "ORD1", List.of(Map.of("sku", "A", "qty", 2), Map.of("sku", "B", "qty", 3)), "x"));
		// A null list and an empty list both leave an empty slot between the separators.
		assertEquals("ORD1;;x", ok("splitfilter", "subOut", "ORD1", null, "x"));
		assertEquals("ORD1;;x", ok("splitfilter", "subOut", "ORD1", List.of(), "x"));
	}

	@Test
	public void errorsOfTextFilters() {
		// Malformed XML and an order without the expected elements fail with different codes.
		assertEquals("02801", fail("filter_text", "xmlIn", "<order>"));
		assertEquals("00402", fail("filter_text", "xmlIn", "<order/>"));
		assertEquals("01003", fail("filter_text", "fixedErr", "ABC", "1.5"));
		assertEquals("01001", fail("filter_text", "fixedErr", "AB", "12.345"));
		assertEquals("01004", fail("filter_text", "fixedShort", "abc"));
		assertEquals("02402", fail("filter_text", "splitErr", "9"));
		assertEquals("02403", fail("filter_text", "splitErr", "x"));
		assertEquals("00430", fail("filter_text", "splitNone"));
	}
}
