/*
 * Gets a JDBC connection from a DataSource looked up through JNDI, turns auto-commit off, and
 * stores it and a JdbcExecutor on it in the context's resource holder and adaptor map. The
 * provider URL and initial factory are added to the lookup environment only when set. When
 * use_table_cnt is true, a second connection from the same DataSource becomes the counter
 * connection, cached under the id plus "_cnt".
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.ConnectionAdaptor;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;
import com.quavovik.eibs.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class JndiDsConnection extends AbsConnection {

	/**
	 * Assigned on each execute and read by createConnection, so execute must look it up before
	 * createConnection runs.
	 */
	private  DataSource dataSource;
	private boolean useCnt;
		
	@Override
	public void execute(Context context){
		context.setCurrentInstance(this);
		super.execute(context);
		Connection connection = null;
		JdbcExecutor executor = null;
		String id = connectionDef.getId();
		try {
			useCnt = Boolean.valueOf(getPropertyValue("use_table_cnt", true));
			dataSource = getDataSource();
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			
			// The main connection always gets a fresh adaptor under the plain id, replacing any
			// cached one, while the counter connection is reused as long as its cached adaptor is
			// open.
			context.getConnectionAdaptors().put(id, new ConnectionAdaptor(connection));
			context.getResource().setConnection(connection);

			if (useCnt) {
				Connection cntConnection = createConnection(id + "_cnt");
				cntConnection.setAutoCommit(false);
				context.getResource().setCntConnection(cntConnection);
			}
		} catch (Exception e) {
			throw new InterfaceException("01501", e);
		}
		try {
			executor = new JdbcExecutor(context,connection);
		} catch (Exception e) {
			try {
				if(executor!=null) {
					executor.close();
				}
			} catch (SQLException e1) {
				throw new InterfaceException("01503",e1); 
			}
			throw new InterfaceException("01502", e);
		}
		context.getResource().setExecutor(executor);		
	}
	
	private DataSource getDataSource() throws Exception{
		String providerUrl =getPropertyValue("provider_url", true);
		String initialFactory = getPropertyValue("factory", true);
		String dsName = getPropertyValue("name",false);
		
		Hashtable<String, String> env = new Hashtable<String, String>();
		
		// Blank values are left out of the environment, so InitialContext falls back to its
		// default configuration for those keys.
		if (!StringUtil.isEmpty(providerUrl)) {
			env.put("java.naming.provider.url", providerUrl);
		}
		if (!StringUtil.isEmpty(initialFactory)) {
			env.put("java.naming.factory.initial", initialFactory);
		}
		
		InitialContext ctx = new InitialContext(env);
		// The looked-up object must be a DataSource, otherwise the cast throws and execute reports
		// it as "01501".
		return (DataSource) ctx.lookup(dsName);
	}
	
	private Connection createConnection(String id) throws SQLException {
		ConnectionAdaptor connAdaptor = context.getConnectionAdaptors().get(id);
		if (connAdaptor == null || connAdaptor.isClosed()) {
			Connection conn = dataSource.getConnection();
			connAdaptor = new ConnectionAdaptor(conn);
			context.getConnectionAdaptors().put(id, connAdaptor);
		}
		return connAdaptor.getConnection();
	}

}
