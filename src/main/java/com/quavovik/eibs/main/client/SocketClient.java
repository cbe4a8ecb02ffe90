/*
 * Runs a transaction for a connected client socket, either as a Callable or through execute. call
 * checks SAME_LOG in sys.properties. When it is set and true, call builds a fresh Context whose
 * __LOG variable holds a transaction log keyed by DateUtil.CURRENT_DATE and the two names.
 * Otherwise it uses the default call. execute wraps the socket in a SocketProxy from
 * SocketProxyFactry and sets a DebugIdentity built from the peer's host address and the two names,
 * then delegates to the inherited execution.
 */
package com.quavovik.eibs.main.client;

import com.quavovik.eibs.common.log.TrnLogFactory;
import com.quavovik.eibs.core.debug.model.DebugIdentity;
import com.quavovik.eibs.core.frame.ISocketProxy;
import com.quavovik.eibs.core.frame.ISocketProxyBuilder;
import com.quavovik.eibs.core.frame.SocketProxyFactry;
import com.quavovik.eibs.core.model.ITransactionDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.ResultMsg;
import com.quavovik.eibs.core.service.instance.plugin.SocketProxy;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.LogUtil;
import com.quavovik.eibs.util.PropertyUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * 
 * @desc 客户端socket请求
 */
public class SocketClient extends Client implements Callable<ResultMsg> {

	private String interfaceName;
	private String transactionName;

	private Socket socket;
	private Object[] args;

	public SocketClient(String interfaceName, String transactionName,
			Socket socket, Object... args) {
		this.interfaceName = interfaceName;
		this.transactionName = transactionName;
		this.socket = socket;
		this.args = args;
	}

	/**
	 * 执行交易
	 */
	@Override
	public void execute(ITransactionDef transDef, Context context) {
		ISocketProxy socketProxy = null;
		try {
			socketProxy = SocketProxyFactry
					.getProxy(new ISocketProxyBuilder() {
						@Override
						public ISocketProxy buildSocketProxy()
								throws IOException {
							// The proxy is built with the same context that execute received.
							return new SocketProxy(socket, null, context);
						}
					});
		} catch (IOException e) {
			// If building fails, the error is logged and a null proxy is still placed on the
			// context.
			TrnLogFactory.getTrnLog().error(context, e);
		}
		// getInetAddress gives the remote peer's address, so the identity records who connected.
		context.setIdentity(new DebugIdentity(socket.getInetAddress()
				.getHostAddress(), interfaceName, transactionName));
		context.getResource().setSocketProxy(socketProxy);
		super.execute(transDef, context);
	}

	/**
	 * 客户端socket接收数据，解析，发送数据 返回客户端
	 */
	@Override
	public ResultMsg call() throws Exception {
		// context创建一个新的,同步日志
		String same_log = PropertyUtil.getProperty("sys.properties", "SAME_LOG");
		// Boolean.valueOf is true only for "true" in any letter case, so "TRUE" enables the shared
		// log and "yes" does not.
		if (!StringUtil.isEmpty(same_log) && Boolean.valueOf(same_log)) {
			Context subcontext = new Context();
			subcontext.addVariable("transaction", "__LOG",
					LogUtil.getTrnLog(DateUtil.CURRENT_DATE,
							interfaceName, transactionName));
			// The new context carries only the __LOG variable when it is handed to the inherited
			// call.
			return call(subcontext,interfaceName, transactionName, args);
		}
		return call(interfaceName, transactionName, args);
	}

}
