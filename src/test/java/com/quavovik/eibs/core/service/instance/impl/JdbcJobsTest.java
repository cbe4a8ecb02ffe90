/*
 * Runs the jdbc_jobs and jdbc_conn transactions through Client.scall and checks their results
 * directly in two H2 in-memory databases and a SQLite file. schema() must run first. It creates
 * the tables and seed rows, binds the aliases ACCT_TOTAL and ACCT_LIST to the static methods total
 * and accounts, and puts an H2 data source into the map that the Jndi context factory serves. The
 * static connections db and dbB stay open for the whole class, and tests read rows back through
 * them with row and count sessions. All tests share one database, so each test uses its own ids.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.core.service.instance.plugin.DBConnPool;
import com.quavovik.eibs.main.Client;

/** 接口 jdbc_jobs: JdbcConnection / JndiDsConnection / XA (joinedid) 与 SqlFilter / ResultSetFilter, H2 内存库 */
public class JdbcJobsTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps each named in-memory database until the JVM exits instead of
	 * dropping it when its last connection closes. Connections the framework opens with the same
	 * URL therefore see the tables made here.
	 */
	static final String URL = "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1", URL_B = "jdbc:h2:mem:jobs_b;DB_CLOSE_DELAY=-1";
	/**
	 * Names served by Jndi. A lookup of any name not put here gives null, and the jndi transaction
	 * then fails with 01501.
	 */
	static final Map<String, Object> JNDI = new HashMap<String, Object>();
	static Connection db, dbB;
	static File lite;

	/** 应用服务器提供的 JNDI 上下文 (只读名字表) */
	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] { Context.class },
					(p, m, a) -> "lookup".equals(m.getName()) ? JNDI.get(String.valueOf(a[0])) : null);
		}
	}

	/** 存储过程 ACCT_TOTAL: 名字以 prefix 开头的金额合计 */
	public static BigDecimal total(Connection c, String prefix) throws SQLException {
		// H2 calls this for ACCT_TOTAL with the calling connection as the first argument, and the
		// aggregate always yields one row. For prefix P the seeds Pa 1.5 and Pb 2 sum to 3.50,
		// which is the first part of the proc result.
		ResultSet rs = query(c, "select sum(amt) from acct where name like '" + prefix + "%'");
		rs.next();
		return rs.getBigDecimal(1);
	}

	/** 存储过程 ACCT_LIST: 名字以 prefix 开头的账户 (结果集) */
	public static ResultSet accounts(Connection c, String prefix) throws SQLException {
		return query(c, "select name from acct where name like '" + prefix + "%' order by name");
	}

	static ResultSet query(Connection c, String sql) throws SQLException {
		return c.createStatement().executeQuery(sql);
	}

	/**
	 * Formats the name and the amount; the decimal(10,2) column gives two places, e.g. Upd2 10.00.
	 * Returns null when no row has the id, which the rollback checks rely on.
	 */
	static String row(Connection c, int id) throws SQLException {
		ResultSet rs = query(c, "select name, amt from acct where id = " + id);
		return rs.next() ? rs.getString(1) + " " + rs.getBigDecimal(2) : null;
	}

	@BeforeClass
	public static void schema() throws Exception {
		db = DriverManager.getConnection(URL, "sa", "pw");
		dbB = DriverManager.getConnection(URL_B, "sa", "pw");
		// Both databases get the same acct table, so an XA transaction can insert one id into
		// each.
		String acct = "create table acct(id int primary key, name varchar(8), amt decimal(10,2), opened date)";
		try (Statement s = db.createStatement(); Statement b = dbB.createStatement()) {
			s.execute(acct);
			b.execute(acct);
			// Row 20 (Seed) is what the url, pool and jndi queries return. Rows 21 and 22 are
			// changed by the update test, and rows 30 and 31 feed the procedures.
			s.execute("insert into acct(id, name, amt) values(20,'Seed',1),(21,'Upd',3),(22,'Auto',4),(30,'Pa',1.5),(31,'Pb',2)");
			s.execute("create table ccy(code varchar(3), name varchar(20))");
			s.execute("insert into ccy values('CNY','Renminbi'),('USD','US Dollar')");
			s.execute("create table cnt(nam varchar(20) primary key, val int, stp int)");
			s.execute("create alias ACCT_TOTAL for \"" + JdbcJobsTest.class.getName() + ".total\"");
			s.execute("create alias ACCT_LIST for \"" + JdbcJobsTest.class.getName() + ".accounts\"");
		}
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(URL);
		ds.setUser("sa");
		ds.setPassword("pw");
		JNDI.put("java:comp/env/jdbc/jobs", ds);
		// 内置 SQLite 库放在类路径根目录的 cfg/sqlite/ 下
		lite = new File(JdbcJobsTest.class.getResource("/").toURI().resolve("cfg/sqlite/LITE.db"));
		lite.getParentFile().mkdirs();
		// Removes a file left by an earlier run, because the create table statements below would
		// fail on existing tables.
		lite.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + lite); Statement s = c.createStatement()) {
			s.execute("create table CNT(NAM varchar(20) primary key, VAL int, STP int)");
			s.execute("create table COD(SYS varchar(8), COD varchar(8), DSP varchar(20))");
			s.execute("insert into COD values('EIBS','01','first')");
		}
	}

	@AfterClass
	public static void cleanup() throws Exception {
		db.close();
		dbB.close();
		lite.delete();
	}

	static ResultMsg call(String trans, Object... args) {
		return Client.scall("jdbc_jobs", trans, args);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void insertSelectAndReadResultSet() throws Exception {
		assertEquals(1, call("insert", "1", "Ann", "12.5", "20240102").getContent());
		call("insert", "2", "Bob", "3", "20240103");
		call("insert", "3", "Cy", "4", "20240104");
		// Inserting id 3 again breaks the primary key. The failure comes back as 10011, the same
		// code later tests get for a name too long for varchar(8).
		ResultMsg dup = call("insert", "3", "Cy", "4", "20240104");
		assertFalse(dup.isSuccess());
		assertEquals("10011", dup.getReturnCode());

		// IN (?) 按参数 id 展开为数组的个数; LST 得到 List<Map>
		List<Map<String, Object>> rows = (List<Map<String, Object>>) call("list", "1,2,3", "3.5").getContent();
		assertEquals(2, rows.size());
		assertEquals("Ann", rows.get(0).get("NAME"));
		assertEquals(3, rows.get(1).get("id"));

		// SELECT 的结果集交给 ResultSetFilter: 行数, next(), 按列类型取值
		assertEquals("1|Ann|12.5|1|20240102", call("row", "1").getContent());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void clobColumnKeepsLineBreaks() throws Exception {
		// if not exists and merge let this setup run again on the shared database; char(10) puts a
		// line feed inside the CLOB value.
		try (Statement s = db.createStatement()) {
			s.execute("create table if not exists note(id int primary key, txt clob)");
			s.execute("merge into note key(id) values(1, 'first line' || char(10) || 'second line')");
		}
		List<Map<String, Object>> rows = (List<Map<String, Object>>) jc("note", "jobs", "1").getContent();
		assertEquals("first line\nsecond line", rows.get(0).get("TXT"));
	}

	@Test
	public void urlExpressionEvaluatedOnEachRun() {
		// url 为 jdbc:h2:mem:${this[0]}: 每次交易按参数连接各自的库
		assertEquals("[{name=Seed}]", String.valueOf(jc("url", "jobs").getContent()));
		// jobs_b has the acct table but no rows, so the same query yields an empty list.
		assertEquals("[]", String.valueOf(jc("url", "jobs_b").getContent()));
	}

	static ResultMsg jc(String trans, Object... args) {
		return Client.scall("jdbc_conn", trans, args);
	}

	@Test
	public void updateCommitRollbackAndErrors() throws Exception {
		assertTrue(call("update", "21", "9", "Upd2").isSuccess());
		assertEquals("Upd2 10.00", row(db, 21));
		// 出错时回滚未提交的修改 (已提交的保留)
		ResultMsg m = call("update", "21", "5", "too-long-name");
		// too-long-name has 13 characters, which is over varchar(8). Afterwards the name is still
		// Upd2 while the amount shows 5.00, so the work committed before the failing step
		// survives.
		assertEquals("10011", m.getReturnCode());
		assertEquals("Upd2 5.00", row(db, 21));

		// autocommit-true 之后每句即提交; begin 之后出错回滚; close 提交并关闭
		assertTrue(call("auto", "22", "8", "Auto2").isSuccess());
		assertEquals("Auto2 9.00", row(db, 22));
		assertEquals("10011", call("auto", "22", "7", "too-long-name").getReturnCode());
		assertEquals("Auto2 7.00", row(db, 22));
	}

	@Test
	public void storedProcedureCall() {
		// {? = call ...} 的 OUT 参数进入 Map, CALL 的结果集交给 ResultSetFilter
		assertEquals("3.50|Pa", call("proc", "P").getContent());
	}

	@Test
	public void codetableReadThroughTheConnection() {
		assertEquals("US Dollar", call("codetable", "USD").getContent());
		assertNull(call("codetable", "EUR").getContent());
	}

	@Test
	public void pooledConnectionAndCntTable() {
		// 池中只有 1 个连接: 第二次交易能取到连接说明交易结束时已归还
		assertEquals("0001|[{name=Seed}]", call("pool").getContent());
		assertEquals("0002|[{name=Seed}]", call("pool").getContent());
		assertTrue(DBConnPool.dbPool.containsKey("pool"));
		assertTrue(DBConnPool.dbPool.containsKey("pool_cnt"));
	}

	@Test
	public void jndiDataSource() {
		assertEquals("00000001|[{name=Seed}]", call("jndi", "java:comp/env/jdbc/jobs").getContent());
		assertEquals("01501", call("jndi", "java:comp/env/jdbc/none").getReturnCode());
	}

	@Test
	public void xaThroughJotmAndXapool() throws Exception {
		// joinedid: 两个库的连接加入同一 JOTM 事务; allcommit 两阶段提交
		assertTrue(call("xa", "40", "xa", "xb").isSuccess());
		assertEquals("xa null", row(db, 40));
		assertEquals("xb null", row(dbB, 40));
		// 第二个库出错: 第一个库已插入的行随 JOTM 事务回滚
		assertEquals("10011", call("xa", "41", "xa", "too-long-name").getReturnCode());
		assertNull(row(db, 41));
		assertNull(row(dbB, 41));
	}

	@Test
	public void xaConnectionsClosedAfterTransaction() throws Exception {
		// Counts H2 sessions before and after two XA transactions; equal counts show that the
		// connections opened for them were closed.
		int before = sessions(db), beforeB = sessions(dbB);
		assertTrue(call("xa", "42", "xa", "xb").isSuccess());
		assertTrue(call("xa", "43", "xa", "xb").isSuccess());
		assertEquals(before, sessions(db));
		assertEquals(beforeB, sessions(dbB));
	}

	static int sessions(Connection c) throws SQLException {
		ResultSet rs = query(c, "select count(*) from information_schema.sessions");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void sqliteThroughSqliteOp() {
		assertEquals("00000001|00000002|first", call("sqlite", "LITE").getContent());
		ResultMsg m = call("sqlite", "NONE");
		assertFalse(m.isSuccess());
		// No NONE.db exists in cfg/sqlite, and the root cause message names the missing file.
		assertTrue(ExceptionUtils.getRootCauseMessage(m.getCauseException()).contains("NONE.db] does not exist"));
	}
}
