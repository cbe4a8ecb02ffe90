/*
 * Makes a single Client call at startup for the required interfaceName and transactionName, with a
 * null payload, and logs when that call returns. close has nothing to release. call makes the same
 * kind of call with a logger from LogUtil for that interface and transaction.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.main.Client;
import com.quavovik.eibs.util.LogUtil;

import org.apache.log4j.Logger;

public class InitServer extends AbsServer {

	public InitServer(Context context, IServiceDef serviceDef, ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}

	@Override
	public void run() {
		logger.info(this.context, "############InitServer starting .############");

		String interfaceName = getRequiredPropertyValue("interfaceName");
		String transName = getRequiredPropertyValue("transactionName");

		new Client().call(interfaceName, transName, null);

		logger.info(this.context, "############InitServer is finished.############");
	}

	@Override
	public void close() {

	}

	public void call(String interfaceName, String transName) {
		Logger log = LogUtil.getTrnLog(interfaceName, transName);
		new Client().call(interfaceName, transName, null, log);
	}
}
