package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.main.Client;

/** 接口 esearch_jobs: EsearchConnection / EsearchFilter, Elasticsearch 客户端的替身 (stubs/org/elasticsearch) 把文档存于内存 */
public class EsearchJobsTest {

	/**
	 * Every call targets the interface "esearch_jobs"; trans picks the transaction.
	 */
	static ResultMsg call(String trans, Object... args) {
		return Client.scall("esearch_jobs", trans, args);
	}

	/** 参数见 esearch_jobs.xml 的 select; 结果 List<Map> (f1, f2) 的文本 */
	static String select(String it, String term, String range, String match, String sort, String page) {
		// Arguments keep the order index, term, range, match, sort, page.
		ResultMsg m = call("select", it, term, range, match, sort, page);
		assertTrue(m.isSuccess());
		return String.valueOf(m.getContent());
	}

	@Test
	public void insertSelectUpdateDelete() {
		assertTrue(call("insert", "test.jobs", "1", "Ann", "10").isSuccess());
		assertTrue(call("insert", "test.jobs", "2", "Bob", "20").isSuccess());
		assertTrue(call("insert", "test.jobs", "", "Cy", "30").isSuccess());
		assertEquals("[{f1=Ann, f2=10}, {f1=Bob, f2=20}, {f1=Cy, f2=30}]", select("test.jobs", "", "", "", "f2.ASC", "0,10"));
		assertTrue(call("update", "test.jobs", "1", "Ann2").isSuccess());
		assertTrue(call("delete", "test.jobs", "2").isSuccess());
		// Deleting with an empty id removes nothing here: the later select still returns Cy, which
		// was inserted with an empty id.
		assertTrue(call("delete", "test.jobs", "").isSuccess());
		assertEquals("[{f1=Ann2, f2=10}, {f1=Cy, f2=30}]", select("test.jobs", "", "", "", "f2.ASC", "0,10"));
	}

	@Test
	public void queryBranches() {
		call("insert", "test.q", "1", "red apple", "5");
		call("insert", "test.q", "2", "green apple", "15");
		call("insert", "test.q", "3", "red cherry", "25");
		// The term "green apple" matches only the whole value, not "red apple".
		assertEquals("[{f1=green apple, f2=15}]", select("test.q", "green apple", "", "", "f2.ASC", "0,10"));
		// Range "10,30" keeps f2 15 and 25 and drops 5.
		assertEquals("[{f1=green apple, f2=15}, {f1=red cherry, f2=25}]", select("test.q", "", "10,30", "", "f2.ASC", "0,10"));
		// Match "Red" finds both red documents despite the case, sorted by f2 descending.
		assertEquals("[{f1=red cherry, f2=25}, {f1=red apple, f2=5}]", select("test.q", "", "", "Red", "f2.DESC", "0,10"));
		// Range and match leave cherry 25 and apple 5; page "1,5" skips the first, leaving only
		// apple.
		assertEquals("[{f1=red apple, f2=5}]", select("test.q", "", "0,30", "red", "f2.DESC", "1,5"));
	}

	@Test
	public void emptyRangeReturnsTheDefaultPage() {
		call("insert", "test.r", "1", "a", "1");
		call("insert", "test.r", "2", "b", "2");
		// An empty page string still returns both documents.
		assertEquals("[{f1=b, f2=2}, {f1=a, f2=1}]", select("test.r", "", "", "", "f2.DESC", ""));
	}
}
