/*
 * Hands out JDBC connections described by connection definitions, either borrowed from a dbcp
 * BasicDataSource cached per definition id or opened fresh through DriverManager. Pooled
 * definitions go through getConnection, which looks the id up in dbPool, drops an entry whose data
 * source is null, and otherwise builds and stores a new pool under the class lock before borrowing
 * from it. add builds a pool ahead of time and leaves an existing pool for the same id untouched.
 * initDS turns the definition's connection properties and pool settings into the dbcp
 * configuration and may also change the JVM default time zone. appMap lets callers ask for a
 * connection by application number instead of by definition.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IConnectionDef;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class DBConnPool {

    /**
     * Keyed by IConnectionDef.getId(); the methods here only write it while holding the DBConnPool
     * class monitor.
     */
    public static Map<String, DataSourceAdaptor> dbPool = new HashMap<String, DataSourceAdaptor>(); // 维护一个连接池,只维护dbcp,不维护原生链接
    private static Object lock = new Object();

    /**
     * 同一个应用编号会维护一个
     */
    public static Map<String, IConnectionDef> appMap = new HashMap<String, IConnectionDef>();

    /**
     * 添加
     * @param connectionDefintiion
     * @param logger
     */
    public static void add(IConnectionDef connectionDefintiion, Logger logger) {
        // Check and insert happen under one lock, so two callers adding the same id create only
        // one pool; a later add with a changed definition keeps the first pool and its settings.
        synchronized (DBConnPool.class) {
            if (!dbPool.containsKey(connectionDefintiion.getId())) {
                //初始化
                DataSource ds = initDS(connectionDefintiion, logger);
                dbPool.put(connectionDefintiion.getId(), new DataSourceAdaptor(ds, connectionDefintiion));
            }

        }
    }

    /**
     * 获取connection
     *
     * @param appNo
     * @return
     */
    public static Connection getConnection(String appNo, Logger logger) {
    	IConnectionDef connectionDef = null;
    	// Returns null both when appNo has no entry in appMap and when opening the connection
    	// throws; the exception is only printed, so callers cannot tell the two cases apart.
    	if (appMap.containsKey(appNo)) {
    		connectionDef = appMap.get(appNo);
    		try {
    			return getConnection(connectionDef, logger);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    	}
    	return null;
    }

    /**
     * 判断连接池是否存在，不存在移除
     *
     * @param connectionDefintiion
     * @return
     */
    private static synchronized DataSource isExistedAndRemove(IConnectionDef connectionDefintiion) {
        // A null definition gives null rather than an exception.
        if (connectionDefintiion == null) {
            return null;
        }
        // The cached data source is returned only when the entry exists and holds a non-null
        // DataSource; an entry with a null DataSource is deleted below so the caller rebuilds it.
        DataSourceAdaptor adaptor = dbPool.get(connectionDefintiion.getId());
        DataSource dataSource = null;
        if (adaptor != null && (dataSource = adaptor.getDataSource()) != null) {
            return dataSource;
        } else {//如果不存在移除
            //移除
            String id = connectionDefintiion.getId();
            // The method is already static synchronized on the same class monitor, so this inner
            // block re-enters the lock instead of waiting on it.
            synchronized (DBConnPool.class) {
                Iterator it = dbPool.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    if (id.equals(key)) {
                        it.remove();
                        break;
                    }
                }
                return null;

            }

        }
    }

    /**
     * 是不是mybatis
     *
     * @param connectionDefintiion
     * @return
     */
    public static boolean isMybatisConnection(IConnectionDef connectionDefintiion) {
        // True only when the definition has a type property whose value is exactly "mybatis"
        // (case-sensitive); a null definition or a missing property gives false.
        boolean isMybatis = false;
        if (connectionDefintiion == null) {
            return isMybatis;
        }
        IPropertyDef typeDef = connectionDefintiion.getProperty("type");
        if (typeDef != null && "mybatis".equals(typeDef.getValue())) {
            isMybatis = true;
        }
        return isMybatis;
    }

    /**
     * 获取Connection
     *
     * @param connectionDefintiion
     * @return
     * @throws java.sql.SQLException
     * @throws ClassNotFoundException
     */
    public static Connection getConnection(IConnectionDef connectionDefintiion, Logger logger) throws SQLException, ClassNotFoundException {
        Connection connection = null;

        // Pooled definitions reuse one BasicDataSource per id; non-pooled ones get a new physical
        // connection on every call that is never cached, and the caller owns closing either kind.
        if (connectionDefintiion.isPooled()) {//pool (dbcp)
            // A first lookup returns at once when the pool exists; only a miss reaches the build
            // step below.
            DataSource ds = isExistedAndRemove(connectionDefintiion);
            if (ds != null) {
                connection = ds.getConnection();
                return connection;
            }
            //更新池中
            synchronized (DBConnPool.class) {
                DataSourceAdaptor adaptor = dbPool.get(connectionDefintiion.getId());
                if (adaptor != null && (ds = adaptor.getDataSource()) != null) {
                    connection = ds.getConnection();
                    return connection;
                }
                // Failures inside initDS, such as a non-numeric pool setting, propagate as
                // unchecked exceptions and nothing is stored.
                ds = initDS(connectionDefintiion, logger);
                DataSourceAdaptor dsa = null;
                try {
                    dsa = new DataSourceAdaptor(ds, connectionDefintiion);
                } catch (Exception e) {
                    System.out.println();
                    throw new InterfaceException("01502", e);
                }
                dbPool.put(connectionDefintiion.getId(), dsa);
            }

            // Borrowing happens after the lock is released, so waiting for a free pooled
            // connection does not block other callers of this class.
            connection = ds.getConnection();

        } else { //create
            // Loads the driver class by name so DriverManager can find it; a driver not on the
            // classpath ends the call with ClassNotFoundException.
            Class.forName(connectionDefintiion.getProperty("driverClassName").getValue());
            connection = DriverManager.getConnection(
                    connectionDefintiion.getProperty("url").getValue(),
                    connectionDefintiion.getProperty("username").getValue(),
                    connectionDefintiion.getProperty("password").getValue());
        }

        return connection;
    }

    /**
     * Builds an unopened dbcp pool from the definition. The pool sizes, removeAbandonedTimeout and
     * maxWait are required, because Integer.valueOf and Long.valueOf throw NumberFormatException
     * on a null or non-numeric value, while Boolean.valueOf turns a missing logAbandoned or
     * removeAbandoned into false.
     */
    private static BasicDataSource initDS(IConnectionDef connectionDefintiion, Logger logger) {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(connectionDefintiion.getProperty("driverClassName").getValue());
        logger.info("database driverClassName=" + ds.getDriverClassName());
        ds.setUsername(connectionDefintiion.getProperty("username").getValue());
        logger.info("database username=" + ds.getUsername());
        // The password is set but, unlike the other connection values, not written to the log.
        ds.setPassword(connectionDefintiion.getProperty("password").getValue());
        ds.setUrl(connectionDefintiion.getProperty("url").getValue());
        logger.info("database url=" + ds.getUrl());
        ds.setInitialSize(Integer.valueOf(connectionDefintiion.getPoolSetting().getProperty("initialSize")));
        ds.setMaxActive(Integer.valueOf(connectionDefintiion.getPoolSetting().getProperty("maxActive")));
        ds.setMaxIdle(Integer.valueOf(connectionDefintiion.getPoolSetting().getProperty("maxIdle")));
        ds.setMinIdle(Integer.valueOf(connectionDefintiion.getPoolSetting().getProperty("minIdle")));
        ds.setLogAbandoned(Boolean.valueOf(connectionDefintiion.getPoolSetting().getProperty("logAbandoned")));
        ds.setRemoveAbandoned(Boolean.valueOf(connectionDefintiion.getPoolSetting().getProperty("removeAbandoned")));
        ds.setRemoveAbandonedTimeout(Integer.valueOf(connectionDefintiion.getPoolSetting().getProperty("removeAbandonedTimeout")));
        ds.setMaxWait(Long.valueOf(connectionDefintiion.getPoolSetting().getProperty("maxWait")));
        //连接验证配置
        String testWhileIdle = connectionDefintiion.getPoolSetting().getProperty("testWhileIdle");
        String testOnBorrow = connectionDefintiion.getPoolSetting().getProperty("testOnBorrow");
        String testOnReturn = connectionDefintiion.getPoolSetting().getProperty("testOnReturn");
        String validatquery = connectionDefintiion.getPoolSetting().getProperty("validationQuery");
        String validationQueryTimeout = connectionDefintiion.getPoolSetting().getProperty("validationQueryTimeout");
        String timeBetweenEvictionRunsMillis = connectionDefintiion.getPoolSetting().getProperty("timeBetweenEvictionRunsMillis");
        String numTestsPerEvictionRun = connectionDefintiion.getPoolSetting().getProperty("numTestsPerEvictionRun");
        String minEvictableIdleTimeMillis = connectionDefintiion.getPoolSetting().getProperty("minEvictableIdleTimeMillis");

        // The validation and eviction settings are optional: each is applied only when present and
        // non-empty, so an absent one keeps the dbcp default. For example testOnBorrow "true"
        // together with a validationQuery makes dbcp validate each connection as it is lent.
        if (!StringUtil.isEmpty(testWhileIdle)) {
            ds.setTestWhileIdle(Boolean.valueOf(testWhileIdle));
        }
        if (!StringUtil.isEmpty(testOnBorrow)) {
            ds.setTestOnBorrow(Boolean.valueOf(testOnBorrow));
        }
        if (!StringUtil.isEmpty(testOnReturn)) {
            ds.setTestOnReturn(Boolean.valueOf(testOnReturn));
        }
        if (!StringUtil.isEmpty(validatquery)) {
            ds.setValidationQuery(validatquery);
        }
        if (!StringUtil.isEmpty(validationQueryTimeout)) {
            ds.setValidationQueryTimeout(Integer.parseInt(validationQueryTimeout));
        }
        if (!StringUtil.isEmpty(timeBetweenEvictionRunsMillis)) {
            ds.setTimeBetweenEvictionRunsMillis(Long.parseLong(timeBetweenEvictionRunsMillis));
        }
        if (!StringUtil.isEmpty(numTestsPerEvictionRun)) {
            ds.setNumTestsPerEvictionRun(Integer.parseInt(numTestsPerEvictionRun));
        }
        if (!StringUtil.isEmpty(minEvictableIdleTimeMillis)) {
            ds.setMinEvictableIdleTimeMillis(Long.parseLong(minEvictableIdleTimeMillis));
        }
        // SET_TIME_ZONE is read from sys.properties on every pool build; an empty value counts as
        // false, and "true" in any letter case switches the default time zone of the whole JVM,
        // not just of this pool's connections.
        String zoneValue = PropertyUtil.getProperty("sys.properties", "SET_TIME_ZONE");
        if (StringUtil.isEmpty(zoneValue)) {
            zoneValue = "false";
        }
        Boolean setZone = Boolean.valueOf(zoneValue);
        if (setZone) {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08"));
        }
        return ds;
    }

    /**
     * 数据源适配器
     */
    public static class DataSourceAdaptor {
        /**
         * Pairs a pool's DataSource with the definition it was built from; lookups in this class
         * only read the DataSource.
         */
        private DataSource dataSource;
        private IConnectionDef connectionDef;

        public DataSourceAdaptor(DataSource dataSource, IConnectionDef connectionDef) {
            this.dataSource = dataSource;
            this.connectionDef = connectionDef;
            DBConnPool.isMybatisConnection(connectionDef);
        }

        public DataSource getDataSource() {
            return dataSource;
        }
    }
}
