/*
 * Wraps one JDBC connection so that rollback and close do nothing once the connection is null or
 * already closed.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <pre>
 *
 * Description: 交易中打开的数据库连接的包装，保存在 Context 的 connectionAdaptors 中，
 * 交易出错时统一回滚（rollbackConnectionAdaptors），交易结束时统一关闭（closeAllConnection）。
 * 连接可能已被 JdbcExecutor 关闭，此时回滚和关闭都不再操作。
 *
 * </pre>
 */
public class ConnectionAdaptor extends AbsCloseConnection {

	private Connection connection;

	public ConnectionAdaptor(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * 连接为空或已关闭时返回 true
	 */
	public boolean isClosed() throws SQLException {
		// A null connection short-circuits before isClosed is called on it; the driver's isClosed
		// can still throw SQLException.
		return connection == null || connection.isClosed();
	}

	/**
	 * 回滚未提交的事务（自动提交模式下无事务可回滚）
	 */
	public void rollback() throws SQLException {
		// getAutoCommit is asked only after the closed check, because calling it on a closed
		// connection raises SQLException.
		if (!isClosed() && !connection.getAutoCommit()) {
			connection.rollback();
		}
	}

	/**
	 * 关闭连接（连接池的连接归还连接池）
	 */
	@Override
	public void close() throws SQLException {
		if (!isClosed()) {
			connection.close();
		}
	}
}
