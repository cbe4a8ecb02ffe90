/*
 * Runs the record filters set up in filter_record through the ok and fail helpers of
 * FilterTestBase. ok returns the filter's output: a string, a list, or the bean that BeanFilter
 * built. fail returns the return code. Order is the bean type the bean case produces, and nl makes
 * expected multi-line strings independent of the platform.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;

import java.util.*;

import org.junit.Test;

/** FileFilter, FilelstFilter, PublicFilter, APIFilter, BeanFilter: cfg/main/filter_record.xml */
public class RecordFilterTest extends FilterTestBase {
	/** BeanFilter 建的 bean */
	public static class Order {
		private String no;
		private double amount;
		/**
		 * Starts as an empty ArrayList, but the bean test expects the list it passes in to end up
		 * here.
		 */
		private List<String> tags = new ArrayList<String>();

		public String getNo() { return no; }
		public void setNo(String no) { this.no = no; }
		public double getAmount() { return amount; }
		public void setAmount(double amount) { this.amount = amount; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	static String nl(Object o) {
		// Replaces the platform line separator with "\n", so expected strings written with "\n"
		// also hold where the separator is "\r\n".
		return o.toString().replace(System.getProperty("line.separator"), "\n");
	}

	@Test
	public void fileFilterRecordsBySeparatorAndFixedLength() {
		// 首行 (到 \n) 为记录数; 各记录在 foreach 中用 next() 取; 输出时记录间加 record 分隔符
		assertEquals("H\nA|1\nB|2|A 001\nB 002", ok("filter_record", "file", "2\nA|1\nB|2", "A001B002"));
	}

	@Test
	public void filelstFilterTurnsLinesIntoMapsAndBack() throws Exception {
		// file(...) writes the CSV text to a temporary file. Each data row comes back as a
		// fixed-width line, for example "A,1" as "A  0001".
		assertEquals("A  0001\nB  0002", nl(ok("filter_record", "lst", file("sku,qty\nA,1\nB,2\n").getPath())));
	}

	@Test
	public void publicAndApiFiltersEvaluateFields() {
		// Expected result: a count of 3 from the int array, then the list with sku and qty renamed
		// to code and num.
		assertEquals("3|[{code=A, num=3}]", ok("filter_record", "pub", new int[] { 1, 2, 3 }, List.of(Map.of("sku", "A", "qty", "3"))));
	}

	@Test
	public void beanFilterBuildsBeanAndAddsToLists() {
		// 值为 null 的字段: 属性存在, 不写
		Order o = (Order) ok("filter_record", "bean", new ArrayList<String>(Collections.singletonList("t")), "no", null);
		// The argument after "no" is null, and the comment above says a null field is not written,
		// yet no still reads "x".
		assertEquals("x", o.getNo());
		assertEquals(12.5, o.getAmount(), 0);
		// The list passed in already held "t" and another "t" is added, which is why a mutable
		// ArrayList is passed instead of an immutable list.
		assertEquals("[t, t]", o.getTags().toString());
		// Each failing case yields its own return code, which fail hands back for comparison.
		assertEquals("00707", fail("filter_record", "bean", new ArrayList<String>(), "nosuch"));
		assertEquals("00704", fail("filter_record", "bean", new ArrayList<String>(), "amount"));
		assertEquals("00701", fail("filter_record", "nobean"));
	}
}
