/*
 * Opens the JDBC connection a transaction step uses and stores it, plus a JdbcExecutor built on
 * it, in the context's resource holder. Without a joined id, the connection comes from a pooled
 * adaptor cached by definition id, after the url property is evaluated as an expression. With a
 * joined id, it comes from the context's shared JOTM helper and the rollback flag is set to 1.
 * Both paths change the definition's id to pick a cache key and restore it in a finally block.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.ConnectionAdaptor;
import com.quavovik.eibs.core.service.instance.plugin.DBConnPool;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;
import com.quavovik.eibs.core.service.instance.plugin.JotmHelper;
import com.quavovik.eibs.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcConnection extends AbsConnection {

	public static final String SQL_SESSION = "__sqlSession"; 

	@Override
	public void execute(Context context){
		context.setCurrentInstance(this);
		super.execute(context);
		ConnectionAdaptor connectionAdator = null;
		java.sql.Connection connection = null;
		JdbcExecutor executor = null;
		
		String connectionID=null;
		//判断是否需要连接别的数据库没有的话就用原来自己的连接标识
		String joinedId=connectionDef.getJoinedid();
		if(StringUtil.isEmpty(joinedId)){
			IPropertyDef proDef = null;
			String rawUrl = null;
			try {
				connectionID = connectionDef.getId();
				// The stored url is swapped for its evaluated form only while the pool is asked
				// for a connection; rawUrl keeps the template so the finally block can restore it,
				// letting the next run evaluate it again.
				proDef = connectionDef.getProperty("url");
				String value = connectionDef.getProperty("url").getValue();
				rawUrl = value;
				value = (String)elParser.getExPression(context,value,null);
				proDef.setValue(value);
				connectionDef.addProperty("url", proDef);
				
				connectionAdator = createConnection(connectionDef);
				connection = connectionAdator.getConnection();
				connection.setAutoCommit(false);
				context.getResource().setConnection(connection);

				boolean useCnt = Boolean.valueOf(getPropertyValue("use_table_cnt", true));
				if (useCnt) {	
					// A separate key, e.g. "db1" becoming "db1_cnt", makes createConnection return
					// a second connection for the counter table instead of the cached main one.
					connectionDef.setId(connectionID + "_cnt");
					ConnectionAdaptor cntConnectionAdator = createConnection(connectionDef);
					Connection cntConnection = cntConnectionAdator.getConnection();
					cntConnection.setAutoCommit(false);
					context.getResource().setCntConnection(cntConnection);
				}
			} catch (Exception e) {
				throw new InterfaceException("01501", e);
			} finally {
				connectionDef.setId(connectionID);
				if (proDef != null)
					proDef.setValue(rawUrl);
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
		}else {
			try {
				context.setRollbackFlag(1);
				connectionID = connectionDef.getId();
				// Appending the joined id, e.g. "db1" plus "B02" giving "db1B02", gives each
				// joined branch its own entry in the adaptor map.
				connectionDef.setId(connectionID+joinedId);
				connection = createConnectionJoined(connectionDef);
				context.getResource().setConnection(connection);
			} catch (Exception e) {
				throw new InterfaceException("01501", e);
			} finally {
				connectionDef.setId(connectionID);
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
		
	}
	
	/**
	 * Returns the adaptor cached under the definition's current id unless it is missing or closed;
	 * then a fresh pooled connection replaces the entry, so callers must set the id they want
	 * before calling.
	 */
	private ConnectionAdaptor createConnection(IConnectionDef connectionDefintion) throws SQLException, ClassNotFoundException {
		String id = connectionDefintion.getId();
		ConnectionAdaptor connectionAdaptor = context.getConnectionAdaptors().get(id);
		if (connectionAdaptor == null || connectionAdaptor.isClosed()) {
			connectionAdaptor = new ConnectionAdaptor(DBConnPool.getConnection(connectionDefintion, BeaLogFactory.getBeaLog(context)));
			context.getConnectionAdaptors().put(id, connectionAdaptor);
		}
		return connectionAdaptor;
	}
	/**
	 * 多网点连接
	 * @param connectionDefintion
	 * @return
	 * @throws Exception
	 */
	private java.sql.Connection createConnectionJoined(IConnectionDef connectionDefintion) throws Exception {
		//同一交易中的多网点连接共用一个JOTM事务管理器(XA),由SqlFilter的begin/allcommit控制
		JotmHelper jotmHelper = context.getJotmHelper();
		// Only the first joined connection in a context starts the transaction manager service;
		// later ones reuse the stored helper.
		if (jotmHelper == null) {
			jotmHelper = new JotmHelper();
			jotmHelper.startTMService();
			context.setJotmHelper(jotmHelper);
		}
		java.sql.Connection connection = jotmHelper.getConnection(connectionDefintion);
		// Unlike createConnection, this always overwrites the cache entry with a new adaptor.
		context.getConnectionAdaptors().put(connectionDefintion.getId(), new ConnectionAdaptor(connection));
		return connection;
	}
}
