package com.quavovik.eibs.sqlite;

import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;

/**
 * <pre>
 *
 * Description: 内置 SQLite 数据库的连接。
 * 数据库文件按名称放在类路径根目录下的 cfg/sqlite/ 中（名称 swift 对应 cfg/sqlite/swift.db），
 * 名称为空时使用 swift 库（SWIFT 报文的 tag 格式表 tfi、报文字段表 mfd）。
 * 名称带扩展名时不再追加 .db。
 * 返回的连接为手动提交模式，由调用者提交（JdbcExecutor.commit）并关闭。
 *
 * </pre>
 */
public class Sqlite_OP {

	/**
	 * 获取 SQLite 数据库连接
	 * @param dbname 数据库名称，为空时使用缺省数据库 swift
	 * @return 手动提交模式的连接
	 * @throws SQLException 数据库文件不存在或无法打开
	 */
	public Connection getConnection(String dbname) throws SQLException {
		String name = StringUtil.isEmpty(dbname) ? "swift" : dbname.trim();
		if (name.indexOf('.') == -1) {
			name = name + ".db";
		}
		File dbFile = FileUtils.toFile(CommonFunctionUtils.getCommonURL("cfg/sqlite/" + name));
		// 不存在时 SQLite 会新建空库，这里先报错
		if (!dbFile.isFile()) {
			throw new SQLException("sqlite database file [" + dbFile.getPath() + "] does not exist.");
		}
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
		conn.setAutoCommit(false);
		return conn;
	}
}
