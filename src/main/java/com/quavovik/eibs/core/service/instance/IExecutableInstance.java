/*
 * Declares the contract for executable instances: setters for context, expression parser and
 * executable definition, a getter for that definition, and a shared set of string constants that
 * implementations can use as setting names, field type names and markers. The constants are plain
 * literals, so any match against them is exact and case-sensitive.
 */
package com.quavovik.eibs.core.service.instance;

import com.quavovik.eibs.core.frame.instance.IInstance;
import com.quavovik.eibs.core.model.IExecutableDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.AbstractEL;

public interface IExecutableInstance extends IInstance {
	/**
	 * Most setting names here are lowercase with underscores; a few are camel case or upper case,
	 * so spelling must match exactly.
	 */
	public static final String TRUST_IP_SYMBOL = "trust_ip";
	public static final String THREAD_POOL_SIZE_SYMBOL = "thread_pool_size";
	public static final String REQUEST_QUEUE_LEN_SYMBOL = "request_queue_len";
	public static final String PATH_SYMBOL = "path";
	public static final String PORT_SYMBOL = "port";
	public static final String LINK_SYMBOL = "link";
	public static final String IP_SYMBOL = "ip";
	public static final String ALIVE_SYMBOL = "alive";
	public static final String ALIVE_STRATEGY_SYMBOL = "alive_strategy";
	public static final String HEAR_BEAT = "heartbeat";
	public static final String URI_SYMBOL = "uri";
	public static final String CLASS_SYMBOL = "class";
	public static final String METHOD_SYMBOL = "method";
	/**
	 * READ_FLG and WRITE_FLG hold the short values in and out rather than key names.
	 */
	public static final String READ_FLG = "in";
	public static final String WRITE_FLG = "out";
	public static final String RECORD_SPLIT_SYMBOL = "record_split";
	public static final String FIELD_SPLIT_SYMBOL = "field_split";
	public static final String CONNECT_TIMEOUT_SYMBOL = "connect_timeout";
	public static final String RECEIVE_TIMEOUT_SYMBOL = "receive_timeout";
	public static final String SO_TIMEOUT_SYMBOL = "so_timeout";
	public static final String DEFAULT_TIMEOUT_SYMBOL = "default_timeout";
	public static final String DELAY_TIME = "delay_time";
	public static final String AES_KEY_SYMBOL = "aes_key";
	public static final String RETURN_TYPE = "return_type";
	public static final String MODE = "mode";
	public static final String RSA_PRIVIATE_KEY = "rsa_private_key";
	public static final String RSA_PUBLIC_KEY = "rsa_public_key";
	/**
	 * Its value exception is the same text as ITransactionInstance.EXCEPTION_STEP_SYMBOL.
	 */
	public static final String FIELD_EXCEPTION_TYPE = "exception";
	public static final String TYPE = "type";
	/**
	 * Type names are case-sensitive: String is capitalised while int, double, date, number and
	 * decimal are lowercase.
	 */
	public static final String FIELD_TYPE_STRING = "String";
	public static final String FIELD_TYPE_INT = "int";
	public static final String FIELD_TYPE_DOUBLE = "double";
	public static final String FIELD_TYPE_DATE = "date";
	public static final String FIELD_TYPE_NUMBER = "number";
	public static final String FIELD_TYPE_DECIMAL = "decimal";
	public static final String MQ_CHANNEL_SYMBOL = "channel";
	public static final String MQ_QUEUE_SYMBOL = "queue";
	public static final String MQ_QUEUE_MANAGER_SYMBOL = "queueManager";
	/**
	 * CCSID is upper case and queueManager is camel case, unlike the underscore style of most
	 * keys.
	 */
	public static final String MQ_CCSID_SYMBOL = "CCSID";
	public static final String MQ_RECEIVERTIMEOUT = "receivertimeout";
	/**
	 * Unlike the plain keys, this value is a whole ${...} expression calling callEx with no
	 * arguments.
	 */
	public static final String DEFAULT_CALL_EXPRESSION_SYMBOL = "${callEx()}";
	/**
	 * HTTP_MODE repeats MODE's value mode, so both constants name the same key and cannot be told
	 * apart.
	 */
	public static final String HTTP_MODE = "mode";
	public static final String HTTP_URL = "url";
	public static final String HTTP_CONNECTIONTIMEOUT = "connectionTimeout";
	public static final String HTTP_SOTIMEOUT = "soTimeout";
	/**
	 * MaxTotalConnections starts with a capital letter while the other HTTP keys start lowercase.
	 */
	public static final String HTTP_DEFAULTCONNPERHOST = "defaultMaxConnectionsPerHost";
	public static final String HTTP_MAXCONNS = "MaxTotalConnections";
	public static final String HEAD = "head";
	public static final String ISFORM = "postType";
	public static final String SENDCONTENT = "sendContent";
	public static final String HTTP_CHARSET = "charset";
	
	/**
	 * JMS_QUEUE equals MQ_QUEUE_SYMBOL and JMS_URL equals HTTP_URL, so these pairs also share one
	 * key.
	 */
	public static final String JMS_QUEUE = "queue" ;
	public static final String JMS_URL = "url";

	/**
	 * A fully qualified class name in the impl subpackage, kept as text so the class can be
	 * referenced by name.
	 */
	public static final String INNER_FILTER = "com.quavovik.eibs.core.service.instance.impl.InnerFilter";

	/**
	 * Twelve hash characters.
	 */
	public static final String LOG_FLAG = "############";
	
	/**
	 * Store and SSL names are lowercase with no separators; SSL_CONTEXT_ALGO's value is
	 * algorithms.
	 */
	public static final String KEY_STORE = "keystore";
	public static final String KEY_STORE_PASS = "keystorepass";
	public static final String TRUST_STORE = "truststore";
	public static final String TRUST_STORE_PASS = "truststorepass";
	public static final String KEY_STORE_TYPE = "keystoretype";
	public static final String SSL_CONTEXT_ALGO = "algorithms";

	/**
	 * Implementations must override setElPaser under that exact spelling; setIDef and getIDef form
	 * a pair over the executable definition.
	 */
	public void setContext(Context context);
	public void setElPaser(AbstractEL elParser);
	public void setIDef(IExecutableDef executeableDef);
	public IExecutableDef getIDef();
}
