/*
 * Gives JAX-WS a handler chain that holds one SoapMessageHandler built from the stored service
 * name and logger.
 */
package com.quavovik.eibs.util.soap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

import org.apache.log4j.Logger;

public class SoapMessageHandlerResolver implements HandlerResolver {

	private String serviceName = "";
	private Logger log;

	public SoapMessageHandlerResolver(String serviceName, Logger log) {
		this.serviceName = serviceName;
		this.log = log;
	}

	@Override
	public List<Handler> getHandlerChain(PortInfo portInfo) {
		// Each call builds a new handler, so each chain request gets its own dated directory and
		// its own log file.
		List<Handler> handlerChain = new ArrayList<>();
		SoapMessageHandler soapMessageHandler = new SoapMessageHandler(serviceName, log);
		handlerChain.add(soapMessageHandler);
		return handlerChain;
	}

}
