/*
 * Holds the mutable state of one transaction in plain fields with paired accessors and no logic of
 * its own. Most fields start null and are filled as the transaction opens connections and proxies.
 * The return code starts at the normal code, and the log buffer and redis proxy are created up
 * front, so their getters return non-null values unless a setter replaces them with null.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.service.instance.plugin.JdbcExecutor;
import com.quavovik.eibs.core.service.instance.plugin.JedisProxy;
import com.quavovik.eibs.core.service.instance.plugin.UdpProxy;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *
 * Description: 交易资源的缺省实现，每个 Context 持有一个（Context.getResource()）。
 * 保存交易的当前对象、交易参数、返回码与描述、数据库连接与执行器、
 * 套接字/UDP/redis 代理、日志缓冲、异常及其他资源参数；在表达式中以 super 访问。
 *
 * </pre>
 */
public class GenericResource implements IResource {

	/** 当前对象（表达式中的 this） */
	private Object object;

	/**
	 * Boxed, so null means no outcome has been recorded yet, as distinct from true and false.
	 */
	private Boolean success;

	private JdbcExecutor executor;

	/**
	 * A plain HashMap: adding an existing name replaces its value. getResourceParameter returns
	 * null both for an unknown name and for one stored with a null value.
	 */
	private Map<String, Object> resourceParameters = new HashMap<String, Object>();

	/**
	 * The caller's array is kept by reference, so later changes to it show here.
	 */
	private Object[] transArgs;

	/**
	 * The main database connection of the transaction, separate from the counter connection below.
	 */
	private Connection connection;

	/** 计数器使用的数据库连接 */
	private Connection cntConnection;

	private ISocketProxy socketProxy;

	/** 返回码，缺省为正常 */
	private String errorcode = ERRORCODE_NORMAL;

	/**
	 * Separate from description below: each has its own accessors, and setting one leaves the
	 * other unchanged.
	 */
	private String descrption;

	private String description;

	private String interfaceName;

	private String transactionName;

	/** 交易 log 节点输出的缓冲，交易结束时写入 detail 文件 */
	private StringBuffer logbuffer = new StringBuffer();

	/**
	 * Null until set; unlike the redis proxy, it is not created up front.
	 */
	private UdpProxy udpProxy;

	/** 由 JedisConnection 填入 Jedis 连接 */
	private JedisProxy jedisProxy = new JedisProxy();

	private Exception exception;

	/**
	 * This is the object that expressions see as this; each call replaces the previous one.
	 */
	@Override
	public void setObject(Object openedObject) {
		this.object = openedObject;
	}

	@Override
	public Object getObject() {
		return object;
	}

	@Override
	public Boolean getSuccess() {
		return success;
	}

	@Override
	public void setSuccess(Boolean success) {
		this.success = success;
	}

	@Override
	public JdbcExecutor getExecutor() {
		return executor;
	}

	@Override
	public void setExecutor(JdbcExecutor executor) {
		this.executor = executor;
	}

	@Override
	public Object getResourceParameter(String name) {
		return resourceParameters.get(name);
	}

	@Override
	public void addResourceParameter(String name, Object value) {
		resourceParameters.put(name, value);
	}

	@Override
	public Object[] getTransArgs() {
		return transArgs;
	}

	@Override
	public void setTransArgs(Object[] transArgs) {
		this.transArgs = transArgs;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Connection getCntConnection() {
		return cntConnection;
	}

	@Override
	public void setCntConnection(Connection cntConnection) {
		this.cntConnection = cntConnection;
	}

	@Override
	public ISocketProxy getSocketProxy() {
		return socketProxy;
	}

	@Override
	public void setSocketProxy(ISocketProxy socketProxy) {
		this.socketProxy = socketProxy;
	}

	@Override
	public String getErrorcode() {
		return errorcode;
	}

	@Override
	public String getDescrption() {
		return descrption;
	}

	@Override
	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	@Override
	public void setDescrption(String descrption) {
		this.descrption = descrption;
	}

	@Override
	public String getInterfaceName() {
		return interfaceName;
	}

	@Override
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	@Override
	public String getTransactionName() {
		return transactionName;
	}

	@Override
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	@Override
	public StringBuffer getLogbuffer() {
		return logbuffer;
	}

	/**
	 * Replacing the buffer drops whatever was appended to the old one unless the caller copied it
	 * first.
	 */
	@Override
	public void setLogbuffer(StringBuffer logbuffer) {
		this.logbuffer = logbuffer;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public UdpProxy getUdpProxy() {
		return udpProxy;
	}

	@Override
	public void setUdpProxy(UdpProxy udpProxy) {
		this.udpProxy = udpProxy;
	}

	@Override
	public JedisProxy getJedisProxy() {
		return jedisProxy;
	}

	@Override
	public void setJedisProxy(JedisProxy jedisProxy) {
		this.jedisProxy = jedisProxy;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	/**
	 * Only the latest exception is kept; setting a new one replaces the previous one.
	 */
	@Override
	public void setException(Exception exception) {
		this.exception = exception;
	}
}
