package com.quavovik.eibs.sqlite;

import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * <pre>
 *
 * Description: 内置 SQLite 数据库的连接。
 * 数据库文件按名称放在类路径根目录下的 cfg/sqlite/ 中（名称 swift 对应 cfg/sqlite/swift.db），
 * 名称为空时使用 swift 库（SWIFT 报文的 tag 格式表 tfi、报文字段表 mfd）。
 * 名称带扩展名时不再追加 .db；绝对路径直接使用。
 * 返回的连接为手动提交模式，由调用者提交（JdbcExecutor.commit）并关闭。
 *
 * </pre>
 */
public class Sqlite_OP {

	public static final String DRIVER = "org.sqlite.JDBC";

	public static final String URL_PREFIX = "jdbc:sqlite:";

	/** SQLite 数据库文件所在目录（相对类路径根目录） */
	public static final String SQLITE_PATH = "cfg/sqlite/";

	/** 缺省数据库名称 */
	public static final String DEFAULT_DB = "swift";

	public static final String DB_SUFFIX = ".db";

	/**
	 * 获取 SQLite 数据库连接
	 * @param dbname 数据库名称或文件路径，为空时使用缺省数据库 swift
	 * @return 手动提交模式的连接
	 * @throws SQLException 数据库文件不存在或无法打开
	 */
	public Connection getConnection(String dbname) throws SQLException {
		File dbFile = getDbFile(dbname);
		if (!dbFile.isFile()) {
			throw new SQLException("sqlite database file [" + dbFile.getPath() + "] does not exist.");
		}
		try {
			Class.forName(DRIVER);
		} catch (ClassNotFoundException e) {
			throw new SQLException("sqlite jdbc driver [" + DRIVER + "] not found.", e);
		}
		Connection conn = DriverManager.getConnection(URL_PREFIX + dbFile.getAbsolutePath());
		conn.setAutoCommit(false);
		return conn;
	}

	private File getDbFile(String dbname) {
		String name = StringUtil.isEmpty(dbname) ? DEFAULT_DB : dbname.trim();
		File file = new File(name);
		if (file.isAbsolute()) {
			return file;
		}
		if (file.getName().indexOf('.') == -1) {
			name = name + DB_SUFFIX;
		}
		String relativePath = SQLITE_PATH + name;
		URL url = CommonFunctionUtils.getCommonURL(relativePath);
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				// 按相对工作目录的路径处理
			} catch (IllegalArgumentException e) {
				// 按相对工作目录的路径处理
			}
		}
		return new File(relativePath);
	}
}
