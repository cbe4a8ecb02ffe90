/*
 * Publishes a JAX-WS endpoint with Apache CXF at a configured uri for a configured service class,
 * optionally generating and loading that class first. run sets the receive timeout, then generates
 * beans when the compile property is empty or parses as true. The same flag chooses dynamic or
 * standard class loading. When interfaceName is set, run adds a MessageInterceptor plus CXF
 * logging interceptors. It then creates the endpoint and applies the timeout to its Jetty
 * destination. Any failure destroys a partly built server and is rethrown as code 02701.
 */
package com.quavovik.eibs.server;

import com.quavovik.eibs.bean.ParseConfig;
import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.MessageInterceptor;
import com.quavovik.eibs.el.ApacheEL;
import com.quavovik.eibs.util.ClassPathUpdater;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transports.http.configuration.HTTPServerPolicy;

public class WSServer extends AbsServer {
	/**
	 * Shared by every WSServer instance: each beanname already generated is recorded here, so a
	 * second service naming the same beanname skips generation.
	 */
	private static Map<String, Boolean> generatedMap = new HashMap<String, Boolean>();
	private JaxWsServerFactoryBean server;
	private Server endpoint;

	public WSServer(Context context, IServiceDef serviceDef,
			ApacheEL elParser) {
		super(context, serviceDef, elParser);
	}	

	@Override
	public void run() {
		logger.info(context, "############starting WebService[id:"+serviceDef.getId()+"]."
				+ "############");
		try {
			setReceiveTimeOut();
			String flg = getPropertyValue("compile");
			if (StringUtil.isEmpty(flg)) {
				flg = "true";
			}

			// Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
			// disables generation and selects Class.forName below.
			if (Boolean.valueOf(flg)) {
				generateBeans();
			}
			String uri = getRequiredPropertyValue("uri");
			logger.info(context, "webservice server url="+uri);
			String clazz = getRequiredPropertyValue("class");
			String interfaceName = getPropertyValue("interfaceName");
			String transName = getPropertyValue("transactionName");
			this.server = new JaxWsServerFactoryBean();
			Class<?> serviceClass = null;
			if (Boolean.valueOf(flg)) {
				// Generated classes are loaded through ClassPathUpdater to match the generation
				// step; with compile off, Class.forName needs the class on the ordinary class
				// path.
				serviceClass = ClassPathUpdater.dynamicLoadClass(clazz);
			} else {
				serviceClass = Class.forName(clazz);
			}
			this.server.setServiceClass(serviceClass);
			this.server.setAddress(uri);
			this.context.addVariable(null, "cronExpression", this.serviceDef.getExpression());

			// Without an interfaceName no interceptors are added, so requests reach the service
			// class without the MessageInterceptor or CXF logging.
			if (!StringUtil.isEmpty(interfaceName)) {
				this.server.getInInterceptors().add(new MessageInterceptor(context, interfaceName,transName, "pre-protocol"));
                this.server.getInInterceptors().add(new LoggingInInterceptor());
                this.server.getOutInterceptors().add(new LoggingOutInterceptor());
			}
			endpoint = this.server.create();
			// configTimeout needs the endpoint's destination, so it must follow create(); its cast
			// to JettyHTTPDestination throws ClassCastException for any other transport.
			configTimeout(endpoint);
		} catch (Exception e) {
			// Passes the factory field, which is still null if the failure came before it was
			// assigned; recoveryServer checks for that.
			recoveryServer(server);
			throw new InterfaceException("02701", e);
		}
		logger.info(context, "############WebService[id:"+serviceDef.getId()+"] is started."
				+ "############");
	}

	/*
	 * 设置等待soap服务的timeout
	 */
	private void setReceiveTimeOut() {
		// A missing property leaves the inherited receiveTimeout untouched, and 0 is ignored too;
		// e.g. "30000" sets it to 30000 while "0" keeps the previous value.
		String rcv_timeout = getPropertyValue("receive_timeout");
		if (rcv_timeout != null) {
			int receiveTimeout = Integer.valueOf(rcv_timeout);
			if (receiveTimeout != 0) {
				this.receiveTimeout = receiveTimeout;
			}
			logger.debug(context, "Receive timeout = " + this.receiveTimeout);
		}
	}

	private void configTimeout(Server server) {
		// set timeout
		JettyHTTPDestination destination = (JettyHTTPDestination) server.getDestination();
		// A new policy replaces the destination's server policy, with only the receive timeout set
		// on it.
		HTTPServerPolicy httpServerPolicy = new HTTPServerPolicy();
		httpServerPolicy.setReceiveTimeout(this.receiveTimeout);
		destination.setServer(httpServerPolicy);
	}

	private void recoveryServer(JaxWsServerFactoryBean server) {
		if (server != null && server.getServer() != null) {
			server.getServer().destroy();
		}
	}

	public void generateBeans() {
		String beanProp = getPropertyValue("beanname");
		// Generation is skipped when beanname is empty or already recorded; the name is recorded
		// before generating, so it stays recorded even if generation throws.
		if (!StringUtil.isEmpty(beanProp) && !generatedMap.containsKey(beanProp)) {
			generatedMap.put(beanProp, true);
			logger.info(context, "Creating webservice classes.");
			// The config path is the beanname entry under the directory that
			// ClassPathUpdater.addClasspath returns for cfg/beans, and the target path passed on
			// is empty.
			generateBeans(ClassPathUpdater.addClasspath("cfg/beans") + File.separator + beanProp, "");
			logger.info(context, "Creating webservice classes successfully.");
		}
	}

	private void generateBeans(String configpath, String generatepath) {
		ParseConfig config = new ParseConfig();
		config.setLogger(BeaLogFactory.getBeaLog(context));
		// The logger is set before parsing so both parse and generation report through it.
		config.generateJavaBeanAndClass(config.parse(configpath), generatepath);
	}

	public void close() {
		// Relies on run having created the endpoint; it is still null if run failed before
		// create() or never ran.
		this.endpoint.destroy();
		logger.info(context, "webservice[id:"+serviceDef.getId() + "] is closed.");
	}
}
