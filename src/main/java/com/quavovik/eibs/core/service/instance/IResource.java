/*
 * Describes a holder for opened resources and a call's outcome: a generic object, a JDBC executor
 * and connections, socket, UDP and Jedis proxies, transaction arguments, name-keyed parameters, a
 * success flag, error code, descriptions, a log buffer and an exception. It is made only of getter
 * and setter pairs plus one constant.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;
import com.quavovik.eibs.core.service.instance.plugin.JedisProxy;
import com.quavovik.eibs.core.service.instance.plugin.UdpProxy;

import java.sql.Connection;

public interface IResource {
	
	/**
	 * Error code value for normal completion; codes are strings, so compare with equals.
	 */
	public static final String ERRORCODE_NORMAL = "00000";
	
	void setObject(Object openedObject);
	
	Object getObject();
	
	
	
	Boolean getSuccess();

    void setSuccess(Boolean success);
	
	
	JdbcExecutor getExecutor();

    void setExecutor(JdbcExecutor executor);
	
	Object getResourceParameter(String name);

    void addResourceParameter(String name, Object value);

    Object[] getTransArgs();

    void setTransArgs(Object[] transArgs);

    Connection getConnection();

    void setConnection(Connection connection);
    
    /**
     * Two connections can be held at once: getConnection and getCntConnection have independent
     * setters.
     */
    Connection getCntConnection();

    void setCntConnection(Connection cntConnection);

    ISocketProxy getSocketProxy();

    void setSocketProxy(ISocketProxy socketProxy);

    String getErrorcode();

    /**
     * Two description pairs exist, getDescrption/setDescrption and getDescription/setDescription,
     * as separate methods; implementations decide whether they share one value.
     */
    String getDescrption();

    void setErrorcode(String errorcode);

    void setDescrption(String descrption);

    String getInterfaceName();

    void setInterfaceName(String interfaceName);

    String getTransactionName();

    void setTransactionName(String transactionName);

    StringBuffer getLogbuffer();

    void setLogbuffer(StringBuffer logbuffer);

    String getDescription();

    void setDescription(String description);
    
    UdpProxy getUdpProxy();
    
    void setUdpProxy(UdpProxy udpProxy);
    
    JedisProxy getJedisProxy();
    
    void setJedisProxy(JedisProxy jedisProxy);
    
    Exception getException();
    
    void setException(Exception exception);
	
}
