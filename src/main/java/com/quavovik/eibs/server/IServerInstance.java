/*
 * Holds the property keys that server classes pass to their property getters. For example,
 * HttpServer reads port, uri, class and initparam through PORT_SYMBOL, URI_SYMBOL, CLASS_SYMBOL
 * and INITPARA. It also declares the start and close lifecycle pair that every server must
 * implement.
 */
package com.quavovik.eibs.server;

public abstract interface IServerInstance {
	public static final String TRUST_IP_SYMBOL = "trust_ip";
	public static final String THREAD_POOL_SIZE_SYMBOL = "thread_pool_size";
	public static final String REQUEST_QUEUE_LEN_SYMBOL = "request_queue_len";

	public static final String PATH_SYMBOL = "path";
	public static final String PORT_SYMBOL = "port";
	public static final String IP_SYMBOL = "ip";
	/**
	 * LinkServer reads "links", "head_tag_len", "heartbeat", "interval", "detect", "fin" and
	 * "timeout" as literals rather than through these constants, so renaming a value here does not
	 * change what LinkServer reads.
	 */
	public static final String LINKS_SYMBOL = "links";
	public static final String HEARTBEAT_SYMBOL = "heartbeat";
	public static final String HEAD_TAG_LEN_SYMBOL = "head_tag_len";
	public static final String INTERVAL_SYMBOL = "interval";
	public static final String DETECT_SYMBOL = "detect";
	public static final String FIN_SYMBOL = "fin";
	public static final String TIMEOUT_SYMBOL = "timeout";
	public static final String URI_SYMBOL = "uri";
	public static final String INITPARA = "initparam";
	public static final String CLASS_SYMBOL = "class";
	public static final String METHOD_SYMBOL = "method";
	public static final String READ_FLG = "in";
	public static final String WRITE_FLG = "out";

	public static final String RECORD_SPLIT_SYMBOL = "record_split";
	public static final String FIELD_SPLIT_SYMBOL = "field_split";
	public static final String CONNECT_TIMEOUT_SYMBOL = "connect_timeout";
	public static final String RECEIVE_TIMEOUT_SYMBOL = "receive_timeout";
	public static final String DELAY_TIME = "delay_time";

	public static final String TYPE = "type";

	public static final String HEAD_LENGTH = "headLength";
	/**
	 * This is the same hash banner that the servers write inline around their start and finish log
	 * lines.
	 */
	public static final String LOG_FLAG = "############";

	public static final String BUFFER_SIZE = "buffersize";
	public static final String SERVER_URL = "server_url";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String QUEUE = "queue";
	public static final String KEY_STORE = "keystore";
	public static final String KEY_STORE_PASS = "keystorepass";
	public static final String TRUST_STORE = "truststore";
	public static final String TRUST_STORE_PASS = "truststorepass";
	public static final String KEY_STORE_TYPE = "keystoretype";
	public static final String SSL_CONTEXT_ALGO = "algorithms";
	public static final String CHARSET = "charset";
	// 当报文头固定长度时为报文头长度，当为动态报文头时，此处为报文头起始位置
	public static final String HEADLEN = "headlen";
	public static final String SPLITE = "splite";
	public static final String HAS_CONTAIN_HEAD = "has_head";
	// 报文长度类型(二进制或十进制)
	public static final String HEAD_LEN_TYPE = "head_len_type";
	public static final String HEAD_LEN = "head_len";
	public static final String IS_CONTAIN_HEAD_LEN = "is_contain_head_len";
	public static final String FILL_LEN = "fill_len";
	public static final String IS_CONTAIN_FILL_LEN = "is_contain_fill_len";
	public static final String BODY_OFFSET = "body_offset";
	public static final String ENCODING = "encoding";

	/**
	 * These are the two accepted values for the HEAD_LEN_TYPE key: decimal "10" and binary "2".
	 */
	public static final String HEAD_LEN_TYPE_10 = "10";
	public static final String HEAD_LEN_TYPE_2 = "2";
	/**
	 * Computed once when the interface is initialised: processor count plus one, e.g. 8 processors
	 * give 9.
	 */
	public static final int DEFAULT_IO_THREADS = Runtime.getRuntime()
			.availableProcessors() + 1;

	public abstract void start();

	public abstract void close();
}
