package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.common.log.ILog;
import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.service.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;

/**
 * JDBC操作。
 */
public final class JdbcExecutor {

	/**
	 * Only one PreparedStatement and one ResultSet are held at a time. Each execute call reassigns
	 * pstmt, and closeWithoutConn or close acts on whatever the fields hold at that moment.
	 */
	private Connection conn;

	private PreparedStatement pstmt;

	private CallableStatement cstmt;

	private Context context;

	private ResultSet rs;

	ILog log = TrnLogFactory.getTrnLog();

	/**
	 * executeProcedure(String, Object[][]) stores the open ResultSet under this key in its
	 * returned map, next to the OUT values. An OUT parameter given this name is replaced by the
	 * ResultSet.
	 */
	public static String RESULTSET_KEY = "procedure_result_for_inner_use";

	/**
	 * Public constructors, will create a executor for jdbc connection.
	 * 
	 * @param ctx
	 * @param conn
	 * @throws SQLException
	 */
	public JdbcExecutor(Context ctx, Connection conn) throws SQLException {
		// A null connection fails at once with an unchecked exception, so every other method can
		// use conn without a null check.
		context = ctx;
		this.conn = conn;
		log.debug(context, "Create a executor for jdbc connection.");
		if (this.conn == null) {
			log.error(context, "Get a jdbc connection failed.");
			throw new RuntimeException("Get a jdbc connection failed.");
		}
	}

	/**
	 * Gets the product name.
	 * 
	 * @return the product name
	 * @throws SQLException
	 */
	public String getProductName() throws SQLException {
		return conn.getMetaData().getDatabaseProductName();
	}

	/**
	 * Commit the database.
	 * 
	 * @throws SQLException
	 * 
	 */
	public void commit() throws SQLException {
		log.debug(context, "Database commit.");
		conn.commit();
	}

	public void setSavePoint(String name) throws SQLException {
		conn.setSavepoint(name);
	}

	/**
	 * Rollback the database.
	 * 
	 * @throws SQLException
	 */
	public void rollBack() throws SQLException {
		log.debug(context, "Database rollback.");
		conn.rollback();
	}

	/**
	 * Close database connection, ResultSet and PreparedStatement.
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		log.debug(context, "Close Connection.");

		if (rs != null)
			rs.close();
		rs = null;

		if (pstmt != null)
			pstmt.close();
		pstmt = null;

		// Under JDBC, switching auto-commit back on during a transaction commits it. Work left
		// pending is therefore committed, not discarded, before the connection is closed.
		if (conn != null) {
			if (conn.getAutoCommit() == false)
				conn.setAutoCommit(true);
			conn.close();
		}
		conn = null;
	}

	/**
	 * Set connection's auto commit model, true for auto commit,and false for
	 * unauto commit.
	 * 
	 * @param autoCommit
	 * @throws SQLException
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		conn.setAutoCommit(autoCommit);
	}

	/**
	 * Check whether this executor is closed.
	 * 
	 * @return true for close,and false for not close.
	 * @throws SQLException
	 */
	public boolean isClosed() throws SQLException {
		// A null conn means close() has already run on this executor.
		if (conn == null)
			return true;
		else
			return conn.isClosed();
	}

	/**
	 * Close ResultSet and PreparedStatement,without connection.
	 * 
	 * @throws SQLException
	 */
	public void closeWithoutConn() throws SQLException {
		log.debug(context, "Close resultSet and preparedStatement.");
		if (rs != null)
			rs.close();
		rs = null;
		if (pstmt != null)
			pstmt.close();
		pstmt = null;
	}

	/**
	 * The ResultSet is returned open. Its statement stays in pstmt, and closing that statement
	 * also closes the result.
	 */
	private ResultSet executeQueryRS(PreparedStatement pstmt) throws SQLException {
		return pstmt.executeQuery();
	}

	/**
	 * Execute query and return a list.
	 * 
	 * @param pstmt
	 *            preparedStatement
	 * @return
	 * @throws SQLException
	 */
	private List<Map<String, Object>> executeQuery(PreparedStatement pstmt) throws SQLException {
		// Stores the query result.
		List<Map<String, Object>> list = null;

		// Gets the values of these fields.
		list = new ArrayList<Map<String, Object>>();
		// Kept in the field so the closeWithoutConn call in the caller's finally block closes it.
		rs = pstmt.executeQuery();

		ResultSetMetaData rsmd = pstmt.getMetaData();
		int mdCount = rsmd.getColumnCount();
		log.debug(context, "Columne count is " + mdCount);

		// Each loop for the contents of a new record.
		while (rs.next()) {
			log.debug(context, "Return result sets, the content of a new record:");

			// Stores the contents of a record.
			Map<String, Object> map = new CaseInsensitiveMap();
			for (int i = 1; i <= mdCount; i++) {
				Object col = rs.getObject(i);
				// LOBs are copied out while the row is current, so the map holds plain values
				// after the result set is closed. The length is cast to int, so a length above
				// Integer.MAX_VALUE does not fit the array.
				if (col instanceof Blob) {
					Blob b = (Blob) col;
					byte[] buf = new byte[(int) b.length()];
					try {
						IOUtils.readFully(b.getBinaryStream(), buf);
					} catch (IOException e) {
					}
					col = buf;
					map.put(rsmd.getColumnLabel(i), col);
				} else if (col instanceof Clob) {
					// If reading fails, the column is left out of the map rather than mapped to
					// null.
					Clob clob = (Clob) col;
					Reader is = clob.getCharacterStream();
					BufferedReader br = new BufferedReader(is);
					try {
						int c = br.read();
						StringBuffer sb = new StringBuffer();
						while (c != -1) {
							sb.append((char) c);
							c = br.read();
						}
						map.put(rsmd.getColumnLabel(i), sb.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					// SQL NULL is stored as a null value, so the key is still present.
					map.put(rsmd.getColumnLabel(i), col);
				}
			}
			// Adds a record to the result set.
			list.add(map);
		}
		// Returns the query results.

		return list;
	}

	/**
	 * Maps column 1 to column 2 as strings. Both must be non-null in every row, and a repeated key
	 * keeps the last row's value.
	 */
	public Map<String, String> executeQueryForCodeTables(String sql) throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		try {
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next())
				map.put(rs.getObject(1).toString(), rs.getObject(2).toString());
			return map;
		} finally {
			closeWithoutConn();
		}

	}

	public ResultSet executeQueryRS(String sql) throws SQLException {
		log.debug(context, "Execute a query, the sql is " + sql);
		// Scroll-insensitive and read-only, so the caller can move freely through a result that
		// stays open until closeWithoutConn or close.
		pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		return executeQueryRS(pstmt);
	}

	/**
	 * Execute SQL and return a List map of Objects,key is field name,value is
	 * field value.
	 * 
	 * @param sql
	 *            Select SQL
	 * @return the query result ,if no return, return an empty list.
	 * @throws SQLException
	 */
	public List<Map<String, Object>> executeQuery(String sql) throws SQLException {
		log.debug(context, "Execute a query, the sql is " + sql);
		pstmt = conn.prepareStatement(sql);
		try {
			return executeQuery(pstmt);
		} finally {
			closeWithoutConn();
		}
	}

	/**
	 * Returns null when no row matches. Otherwise only the first row is returned.
	 */
	public Map<String, Object> executeQueryForMap(String sql) throws SQLException {
		List<Map<String, Object>> list = executeQuery(sql);
		if (list == null || list.isEmpty()) {
			return null;
		} else {
			return list.get(0);
		}
	}

	public ResultSet executeQueryRS(String sql, Object[] params) throws SQLException {
		List<?> list = dealSql(sql, params);
		sql = (String) list.get(0);
		params = (Object[]) list.get(1);
		pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		pstmtSetParams(sql, params);
		return executeQueryRS(pstmt);
	}

	// dealing with Map.
	public List<?> dealSql(String sql, Object[] params) {
		// Returns a two-element list, [sql, params]. A single Map argument is flattened to its
		// values in the map's iteration order, which must match the "?" order. An empty map is
		// left as is, and pstmtSetParams then binds nothing.
		List<Object> list = new ArrayList<>();

		if (params != null && params.length == 1 && (params[0] instanceof Map)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) params[0];
			Object[] o = null;
			if (map.size() > 0) {
				o = new Object[map.size()];
				int i = 0;
				for (String key : map.keySet()) {
					o[i] = map.get(key);
					i++;
				}
				params = o;
			}

		}
		list.add(sql);
		list.add(params);
		return list;
	}

	/**
	 * Execute parameterized SQL, return to a list of List object Map, key is
	 * field name, value is field value.
	 * 
	 * @param sql
	 *            Select SQL use "?"
	 * @param params
	 *            参数值数组
	 * @return The query results, an empty list when nothing matches.
	 * @throws SQLException
	 */
	public List<Map<String, Object>> executeQuery(String sql, Object[] params) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<?> sq = dealSql(sql, params);
		sql = (String) sq.get(0);
		params = (Object[]) sq.get(1);
		log.debug(context, "Execute a query with parameters, the sql is [" + sql + "]");
		pstmt = conn.prepareStatement(sql);
		pstmtSetParams(sql, params);
		try {
			list = executeQuery(pstmt);

			return list;
		} finally {
			closeWithoutConn();
		}
	}

	private void pstmtSetParams(String sql, Object[] params) throws SQLException {
		StringBuffer returnSQL = new StringBuffer();
		// These pieces are used only for the logged SQL. "a=? and b=?" splits to ["a=", " and b="]
		// because split drops the trailing empty piece, so the tail append is skipped. "a=? and
		// c=1" gives ["a=", " and c=1"] with one parameter, so " and c=1" is appended.
		String[] subSQL = sql.split("\\?");
		// Sets the PreparedStatement parameters
		if (params == null || params.length == 0 || (params[0] instanceof java.util.Map)) {

		} else {
			for (int i = 0; i < params.length; i++) {
				// Converting to Timestamp keeps the time of day. The element is replaced in the
				// caller's own array.
				if (params[i] instanceof Date) {
					params[i] = new Timestamp(((Date) params[i]).getTime());
				}
				pstmt.setObject((i + 1), params[i]);
				if (params[i] instanceof String)
					returnSQL.append(subSQL[i]).append(" '").append(params[i]).append("' ");
				else
					returnSQL.append(subSQL[i]).append(params[i]);
			}
			if (params.length == subSQL.length - 1)
				returnSQL.append(subSQL[subSQL.length - 1]);
			log.info(context, "The excuete sql is[" + returnSQL.toString() + "].");
		}
	}

	/**
	 * Each row is {java.sql.Types code as Integer, "IN"/"OUT"/"INOUT", value, OUT result name}.
	 * Row i binds placeholder i+1. Dates become java.sql.Date here, keeping only the day, unlike
	 * the Timestamp used for prepared statements.
	 */
	private void cstmtSetParams(String sql, Object[][] params) throws SQLException {
		StringBuffer returnSQL = new StringBuffer();
		String[] subSQL = sql.split("\\?");
		// Sets the CallableStatement parameters
		if (params == null || params.length == 0) {
			log.info(context, "The excuete sql is[" + sql + "].");
			return;
		} else {
			for (int i = 0; i < params.length; i++) {
				if (params[i][2] instanceof Date) {
					params[i][2] = new java.sql.Date(((Date) params[i][2]).getTime());
				}
				if (params[i][1].equals("IN") || params[i][1].equals("INOUT")) {
					cstmt.setObject((i + 1), params[i][2]);
				}
				if (params[i][1].equals("OUT") || params[i][1].equals("INOUT")) {
					cstmt.registerOutParameter((i + 1), (Integer) params[i][0]);
				}
				returnSQL.append(subSQL[i]);

				if (params[i][2] == null) {
					returnSQL.append(" null ");
				} else if (params[i][2] instanceof String) {
					returnSQL.append(" '").append(params[i][2]).append("' ");
				} else {
					returnSQL.append(params[i][2]);
				}
			}
			if (params.length == subSQL.length - 1) {
				returnSQL.append(subSQL[subSQL.length - 1]);
			}
			log.info(context, "The excuete sql is[" + returnSQL.toString() + "].");
		}

	}

	/**
	 * Execute a named parameter SQL and get the result to a list . <br>
	 * Support for field acquisition of the attribute fields within the
	 * composite object: User = new User (); user.setForm (form); user.setScore
	 * (100) The "?" Representative "user.form"Representative with "?" Access
	 * form.score
	 * 
	 * @param sql
	 *            SQL statement
	 * @param params
	 *            Parameter key:value
	 * @return Query the results to a list, Map stored for each row
	 * @throws SQLException
	 */
	@Deprecated
	public List<Map<String, Object>> executeNamedQuery(String sql, Map<String, Object> params) throws SQLException {
		// The parameter names are collected from the SQL before it is rewritten, so the array
		// follows placeholder order.
		Object[] array = map2Array(params, sql);
		return executeQuery(replaceForSqlParm(sql), array);
	}

	/**
	 * 将map换成数组
	 * 
	 * @param params
	 * @param sql
	 * @return
	 */
	private Object[] map2Array(Map<String, Object> params, String sql) {
		// Null or empty params yields null, and the SQL then runs with nothing bound. A name used
		// twice gives two entries. A missing or null value throws. Dates keep only the day, and a
		// List supplies only its first element.
		Object[] array = null;
		if (params == null || params.size() == 0) {

		} else {
			List<String> paramNames = getGroupsForSqlParm(sql);
			array = new Object[paramNames.size()];
			for (int i = 0; i < paramNames.size(); i++) {
				Object value = params.get(paramNames.get(i));
				if (value == null) {
					log.error(context, "Mismatch parameter exists.");
					throw new RuntimeException("Mismatch parameter exists.");
				}

				if (value instanceof Date) {
					value = new java.sql.Date(((Date) value).getTime());
				}
				if (value instanceof List) {
					value = ((List<?>) value).get(0);
				}
				array[i] = value;
			}
		}
		return array;
	}

	/**
	 * Execute parameterized update or insert statement.
	 * 
	 * @param sql
	 *            SQL statement
	 * @param params
	 *            parameter values
	 * @return int type
	 * @throws SQLException
	 */
	public int executeUpdate(String sql, Object[] params) throws SQLException {
		pstmt = conn.prepareStatement(sql);
		pstmtSetParams(sql, params);
		return executeUpdate(pstmt);
	}

	/**
	 * Update or insert operation executes only SQL statement has no parameter
	 * statement .
	 * 
	 * @param sql
	 *            SQL statement
	 * @return int type
	 * @throws SQLException
	 */
	public int executeUpdate(String sql) throws SQLException {
		pstmt = conn.prepareStatement(sql);
		return executeUpdate(pstmt);
	}

	private int executeUpdate(PreparedStatement pstmt) throws SQLException {
		try {
			return pstmt.executeUpdate();

		} finally {
			closeWithoutConn();
		}
	}

	/**
	 * Execute a named parameter update or insert into a database <br>
	 * Support for field acquisition of the attribute fields within the
	 * composite object: java: <br>
	 * 
	 * User = new User (); <br>
	 * user.setForm (form); <br>
	 * user.setScore (100) <br>
	 * 
	 * SQL: <br>
	 * select * from form, user where form.id =: user.form.id and user.score =
	 * : user.score <br>
	 * This exchange for: <br>
	 * select * from form, user where form.id = ? and user.score =? <br>
	 * 
	 * @param sql
	 *            插入SQL语句
	 * @param params
	 *            参数key:value
	 * @return the number of affected rows
	 * @throws SQLException
	 */
	public int executeNamedUpdate(String sql, Map<String, Object> params) throws SQLException {
		Object[] array = map2Array(params, sql);
		return executeUpdate(replaceForSqlParm(sql), array);
	}

	/**
	 * Executes a stored procedure call.
	 * 
	 * @param cstmt
	 * @return
	 * @throws SQLException
	 */
	public boolean executeProcedure(CallableStatement cstmt) throws SQLException {
		return cstmt.execute();
	}

	public ResultSet executeProcedureRS(CallableStatement cstmt) throws SQLException {
		return cstmt.executeQuery();
	}

	public boolean executeProcedure(String sql) throws SQLException {
		cstmt = conn.prepareCall(sql);
		return executeProcedure(cstmt);
	}

	public Map<String, Object> executeProcedure(String sql, Object[][] params) throws SQLException {
		Map<String, Object> map = new HashMap<String, Object>();
		ResultSet resultSet = null;
		cstmt = conn.prepareCall(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		cstmtSetParams(sql, params);
		resultSet = cstmt.executeQuery();
		// params must be non-null here, even though cstmtSetParams accepts null.
		for (int i = 0; i < params.length; i++) {
			if (params[i][1].equals("OUT") || params[i][1].equals("INOUT")) {
				// OUT values are readable only after execution. Each is stored under the name in
				// column 3 of its row.
				Object object = cstmt.getObject((i + 1));
				if (object instanceof Blob) {
					Blob b = (Blob) object;
					byte[] buf = new byte[(int) b.length()];
					try {
						IOUtils.readFully(b.getBinaryStream(), buf);
					} catch (IOException e) {
					}
					object = buf;
				}
				map.put((String) params[i][3], object);
			}
		}
		// The ResultSet is returned open. Its statement is held in cstmt, not pstmt, so
		// closeWithoutConn does not close it.
		if (resultSet != null)
			map.put(RESULTSET_KEY, resultSet);
		return map;
	}

	public ResultSet executeProcedureRS(String sql, Object[][] params) throws SQLException {
		cstmt = conn.prepareCall(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		cstmtSetParams(sql, params);
		return cstmt.executeQuery();
	}

	private List<String> getGroupsForSqlParm(String sql) {
		List<String> groups = new ArrayList<String>();
		Pattern p = getDefaultPattern();
		Matcher matcher = p.matcher(sql);
		while (matcher.find()) {
			// Drops the leading colon: ":user.score" becomes "user.score".
			String paramName = matcher.group().substring(1);
			groups.add(paramName);
		}
		return groups;
	}

	/**
	 * Replaces the named parameters in the SQL with "?".
	 * 
	 * @param sql
	 * @return
	 */
	private String replaceForSqlParm(String sql) {
		Pattern p = getDefaultPattern();
		Matcher matcher = p.matcher(sql);
		// replaceAll resets the matcher first, so every name is replaced, including the one find()
		// located.
		matcher.find();
		return matcher.replaceAll("?");
	}

	/**
	 * Pattern对象
	 * 
	 * @return
	 */
	private Pattern getDefaultPattern() {
		// The colon must be followed by a character that is neither a digit nor an underscore.
		// "=:user.form.id" is one name, and a time such as '10:30' is not matched. A space after
		// the colon is kept: ": user" yields the name " user". A colon inside a string literal
		// followed by a letter is also taken as a name.
		String exp = ":[^0-9_](_|[a-zA-Z0-9\\[\\]\\'.\\(\\)])*";
		Pattern p = Pattern.compile(exp);
		return p;
	}

	public PreparedStatement getPrepareStatement(String sql) throws SQLException {
		return conn.prepareStatement(sql);
	}

}
