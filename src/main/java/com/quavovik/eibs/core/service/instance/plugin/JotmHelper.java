/*
 * Sets up distributed transactions with a JOTM transaction manager and hands out JDBC connections
 * that take part in them. Call startTMService first, because getConnection, begin, commit and
 * rollback all use the manager or the UserTransaction it creates. Each XAConnection opened by
 * getConnection is recorded, so that stopTMService can close them all before it stops the manager.
 * A separate static cache of pooled XA data sources, keyed by string, is shared by every instance.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.model.IConnectionDef;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.enhydra.jdbc.standard.StandardXADataSource;
import org.objectweb.jotm.Jotm;
import org.objectweb.transaction.jta.TMService;

public class JotmHelper {
	private TMService jotm;

	private UserTransaction userTransaction;

	private final List<XAConnection> xaConnections = new ArrayList<XAConnection>();

	/**
	 * Static, so all instances share one map; getDataSourceMap returns this same map object.
	 */
	private static Map<String, StandardXADataSource> dataSourceMap = new HashMap<String, StandardXADataSource>();

	public Map<String, StandardXADataSource> getDataSourceMap() {
		return dataSourceMap;
	}

	/**
	 * Starts jotm.
	 * 
	 * @throws NamingException
	 */
	public void startTMService() throws NamingException {
		jotm = new Jotm(true, false);
		userTransaction = jotm.getUserTransaction();
	}

	/**
	 * Locking on the class means two callers with the same key cannot both build a source. Only
	 * the first IConnectionDef for a key is used, and later calls with that key ignore their cd.
	 * Pool bounds are 20 to 100 connections, with a 2-second login timeout.
	 */
	public static synchronized StandardXADataSource getStandardXADataSource(String key, IConnectionDef cd) throws SQLException {
		StandardXADataSource xads = dataSourceMap.get(key);
		if (xads == null) {
			xads = new StandardXADataSource();
			String username = cd.getProperty("username").getValue();
			String password = cd.getProperty("password").getValue();
			xads.setDriverName(cd.getProperty("driverClassName").getValue());
			xads.setUrl(cd.getProperty("url").getValue());

			xads.setUser(username);
			xads.setPassword(password);
			xads.setMaxCon(100);
			xads.setMinCon(20);
			xads.setLoginTimeout(2);
			System.out.println("xads counts=" + xads.getAllConnections());
			dataSourceMap.put(key, xads);
		}
		return dataSourceMap.get(key);
	}

	/**
	 * Builds a new single-connection data source on every call, bound to the running transaction
	 * manager, so startTMService must have run first. The XAConnection is kept for stopTMService,
	 * and the returned Connection is a handle obtained from it.
	 */
	public Connection getConnection(IConnectionDef cd) throws Exception {
		StandardXADataSource xads = new StandardXADataSource();
		XAConnection xaconn = null;

		xads.setTransactionManager(jotm.getTransactionManager());

		String username = cd.getProperty("username").getValue();
		String password = cd.getProperty("password").getValue();
		xads.setDriverName(cd.getProperty("driverClassName").getValue());
		xads.setUrl(cd.getProperty("url").getValue());

		xads.setTransactionManager(jotm.getTransactionManager());
		xads.setUser(username);
		xads.setPassword(password);
		xads.setMaxCon(1);
		xads.setMinCon(1);
		xads.setLoginTimeout(600);

		xaconn = xads.getXAConnection();
		synchronized (xaConnections) {
			xaConnections.add(xaconn);
		}
		Connection cnn = xaconn.getConnection();

		return cnn;
	}

	public void begin() throws NotSupportedException, SystemException {
		userTransaction.begin();
	}

	public void commit() throws SecurityException, IllegalStateException, RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SystemException {
		userTransaction.commit();
	}

	/**
	 * Failures are printed, not rethrown, so the caller never sees an error from a rollback.
	 */
	public void rollback() {
		try {
			userTransaction.rollback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes jotm.
	 */
	public void stopTMService() {
		// Closes every tracked connection, carrying on past any that fail, then empties the list;
		// jotm becomes null, so getConnection fails until startTMService runs again.
		synchronized (xaConnections) {
			for (XAConnection xaconn : xaConnections) {
				try {
					xaconn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			xaConnections.clear();
		}
		jotm.stop();
		jotm = null;
	}

}
