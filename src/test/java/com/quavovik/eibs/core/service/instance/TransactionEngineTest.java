package com.quavovik.eibs.core.service.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.main.Client;

/** 事务引擎: 控制步骤、出错处理、call、字段、函数、接口与事务属性 (cfg/main/engine_*.xml) */
public class TransactionEngineTest {

	private File dir;
	private final List<String> logs = new ArrayList<String>();
	/**
	 * Collects logged messages. Synchronized because transactions on other threads (the parallel
	 * run, reloads) log at the same time.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			synchronized (logs) {
				logs.add(String.valueOf(event.getMessage()));
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("engine").toFile();
		// Added per test and removed in tearDown, so messages from one test do not reach another.
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void tearDown() throws Exception {
		Logger.getRootLogger().removeAppender(appender);
		FileUtils.deleteDirectory(dir);
	}

	static ResultMsg call(String iface, String trans, Object... args) {
		return Client.scall(iface, trans, args);
	}

	private boolean logged(String text) {
		synchronized (logs) {
			for (String s : logs) {
				if (s.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	private String read(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	@Test
	public void controlSteps() throws Exception {
		File detail = new File(dir, "detail.log");
		ResultMsg m = call("engine_flow", "ctl", detail.getPath(), "start", "3");
		// if/elseif/else; foreach 1..9 step 2 with continue at 3 and break at 7; while with break
		assertEquals("startmid,f1,f5,w2,w1", m.getContent());
		assertEquals("step log startmid,f1,f5,w2,w1", read(detail));
		assertTrue(logged("filter log n=3"));
		assertEquals("startbig,f1,f5,w9,w8,w7,w6,w5,w4,w3,w2,w1", call("engine_flow", "ctl", detail.getPath(), "start", "10").getContent());

		// foreach condition skips 1, scope keeps i_size, ignoreException runs "exception" for 3 and goes on
		m = call("engine_flow", "loop2", "5");
		assertEquals("023e4/5", m.getContent());
		assertTrue(m.isIgnoredException());

		// break / continue outside a loop are parse errors
		assertEquals("00023", call("engine_break", "t").getContent());
		assertEquals("00024", call("engine_continue", "t").getContent());
	}

	@Test
	public void errorsExceptionFinallyAndProcess() {
		ResultMsg m = call("engine_flow", "err", "x");
		assertTrue(m.isSuccess());
		assertEquals("a,c,fin", m.getContent());

		// 00402 -> cfg/etc/errorCodes.xml ref engine_flow.E02 -> locale text; exception step sees __cause, __finally runs
		m = call("engine_flow", "err", "");
		assertFalse(m.isSuccess());
		assertTrue(m.isToException());
		assertEquals("a,exc:00402,fin", m.getContent());
		assertEquals("E02", m.getReturnCode());
		assertTrue(m.getDescription().startsWith("value required["));

		// process order, its if/elseif/else, foreach, its exception step; 00431 -> interface <errorCodes> E31
		assertEquals("p3,p1,p1", call("engine_flow", "proc", "x").getContent());
		assertEquals("p3,p2,p1", call("engine_flow", "proc", "y").getContent());
		assertEquals("p3,p2,p2,p1", call("engine_flow", "proc", "w").getContent());
		m = call("engine_flow", "proc", "z");
		assertEquals("p3,onerr", m.getContent());
		assertEquals("E31", m.getReturnCode());
		assertTrue(m.getDescription().startsWith("not a number["));
	}

	@Test
	public void callTypesAndModes() {
		// sub (direct i/o), subx, chain, sub_chain, chain_context, sub_context copy variables back,
		// an unknown type does nothing, sub_conn shares the caller's context
		ResultMsg m = call("engine_call_types", "types");
		assertEquals("R1:IN,R2,R3,R4,R5+v5,R6+v6,R6,R8+v8", m.getContent());
		assertEquals("00000", m.getReturnCode());
		assertEquals("S,AS,true,one", call("engine_call_types", "modes").getContent());

		// errors of sub propagate, those of chain do not
		m = call("engine_call_types", "fail", "sub");
		assertFalse(m.isSuccess());
		assertEquals("00402", m.getReturnCode());
		m = call("engine_call_types", "fail", "chain");
		assertTrue(m.isSuccess());
		assertEquals("false/null", m.getContent());
	}

	@Test
	public void callKeepsOutputsAndGivesSubConnReturnCode() {
		// an output set before a sub call stays beside the sub's own
		assertEquals("A/B", call("engine_call", "out").getContent());
		ResultMsg m = call("engine_call", "connfail");
		assertFalse(m.isSuccess());
		assertEquals("00402", m.getReturnCode());
	}

	@Test
	public void chainContextToMissingTransaction() {
		ResultMsg m = call("engine_context", "ctxmiss");
		assertTrue(m.isSuccess());
		assertEquals(Boolean.FALSE, m.getContent());
	}

	@Test
	public void fieldTypesScopesAndChecks() {
		assertEquals("12:Integer|123456789012:Long|1.5|true|29.1|42:Integer|3.25:Double|7/3|{}|x|156",
				call("engine_field", "types", "CNY").getContent());
		assertEquals("b:a\tb", call("engine_field", "cv", "a\\tb").getContent());
		ResultMsg m = call("engine_field", "cv", "x");
		assertEquals("E77", m.getReturnCode());
		assertEquals("not x", m.getDescription());
		assertEquals("E78", call("engine_field", "cv", "bad").getReturnCode());
		// transition values vanish after their filter, step values after their step
		assertEquals("RStrue,GTtrue", call("engine_field", "scopes").getContent());
	}

	@Test
	public void nullPropertyCountsAsUnset() throws Exception {
		File f = new File(dir, "lines.txt");
		FileUtils.writeStringToFile(f, "a\nb\nc\n", StandardCharsets.UTF_8);
		// A null argument for the property must behave as if the property were unset.
		ResultMsg m = call("engine_property", "read", f.getPath(), null);
		assertTrue(m.isSuccess());
		assertEquals("[a, b, c]", String.valueOf(m.getContent()));
	}

	@Test
	public void functionsAndReflection() {
		// <function> (int input matched by an Integer), <reflect> static method, constructor, method, field
		assertEquals("abab,abab!,42,ba,2147483647,abab!", call("engine_fn", "t", "ab", "41").getContent());
		assertEquals("E55", call("engine_fn", "t", "ab", "0").getReturnCode());
		assertEquals("E56", call("engine_fn", "t", "ab", "x").getReturnCode());
	}

	@Test
	public void interfaceAndTransactionAttributes() throws Exception {
		// #{} from <sys>/<extsys>, XML:/PROP: values, <import> of a field and a step, defaultScope step;
		// the codetable of a second interface is found after engine_field's was used
		assertTrue(((String) call("engine_field", "types", "USD").getContent()).endsWith("|840"));
		assertEquals("world-blue-XL,from xml,sky,imported/s2", call("engine_attr", "pub").getContent());

		// singleton: two runs at once do not interleave
		final File one = new File(dir, "one.txt");
		// Two runs of the singleton transaction at once. The file must show each in;out pair
		// whole.
		Thread t = new Thread(() -> call("engine_attr", "one", one.getPath()));
		t.start();
		call("engine_attr", "one", one.getPath());
		t.join();
		assertEquals("in;out;in;out;", read(one));

		// timeout only logs
		assertTrue(call("engine_attr", "slow").isSuccess());
		assertTrue(logged("seconds timeout."));

		// reload runs the transaction again until reload is turned off
		File again = new File(dir, "again.txt");
		assertTrue(call("engine_attr", "again", again.getPath()).isSuccess());
		ITransactionDef def = null;
		// Finds the definition by id so reload can be switched off below; if no "again" exists,
		// def stays null.
		for (ITransactionDef d : FactoryManager.getBeanFactory().getInterface("engine_attr").getTransactionDefs()) {
			if (d.getId().equals("again")) {
				def = d;
			}
		}
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for at least three reload runs, each writing "r;" (6 characters).
		while ((!again.exists() || read(again).length() < 6) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Reload must be turned off, or the transaction keeps running past this test.
		def.setReload(false);
		assertTrue(read(again).startsWith("r;r;r;"));
		long len;
		// Waits until the file stops growing, so no run in progress writes after tearDown deletes
		// the directory.
		do {
			len = again.length();
			Thread.sleep(200);
		} while (again.length() != len);
	}

	@Test
	public void upperCaseLogLevelRuns() {
		ResultMsg m = call("engine_loglevel", "lvl");
		assertTrue(m.isSuccess());
		assertEquals("ok", m.getContent());
	}

	@Test
	public void importOverridesEveryAttribute() {
		assertEquals("changed", call("engine_import", "imp").getContent());
	}
}
