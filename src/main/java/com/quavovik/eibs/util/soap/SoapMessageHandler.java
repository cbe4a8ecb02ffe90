/*
 * Logs each SOAP message passing through a JAX-WS handler chain to a file under
 * data/<serviceName>/<yyyyMM>/<yyyyMMdd>/. The constructor fixes that directory from the
 * construction date and creates it. handleMessage and handleFault serialize the message with
 * getSoapMessageString and append it through writeSoapMessage. The file name is chosen only on the
 * first outbound message, so until then logFileName holds the bare directory path, which every
 * write of this instance shares.
 */
package com.quavovik.eibs.util.soap;

import com.quavovik.eibs.util.ClassPathUpdater;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class SoapMessageHandler implements SOAPHandler<SOAPMessageContext> {

	private final Logger log;
	private String serviceName = "";

	/**
	 * Starts as whatever ClassPathUpdater.addClasspath returns for "data". The constructor extends
	 * it to the dated directory, and handleMessage later appends the file name.
	 */
	private String logFileName = ClassPathUpdater.addClasspath("data");
	/**
	 * Stays empty until the first outbound message; handleMessage checks for the empty value to
	 * know that no file name has been chosen yet.
	 */
	private String fileName = "";

	public SoapMessageHandler(String serviceName, Logger log) {
		this.log = log;
		this.serviceName = serviceName;
		try {
			// Log directory: data/<serviceName>/<yyyyMM>/<yyyyMMdd>/
			if (logFileName.endsWith("/")) {
				logFileName = logFileName + serviceName + "/";
			} else {
				logFileName += "/" + serviceName + "/";
			}

			// Both date parts use the construction time, so a handler kept past midnight still
			// writes into the directory of the day it was built.
			logFileName += new SimpleDateFormat("yyyyMM").format(new Date()) + "/";
			logFileName += new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";

			File dir = new File(logFileName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(SOAPMessageContext smc) {
		try {
			SOAPMessage message = smc.getMessage();
			String soapMessage = this.getSoapMessageString(message);
			Boolean out = (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
			if (out) {
				// The operation name is the node name of the first child of the body, with any
				// prefix cut off at the last colon; for example, ns2:getOrderResponse gives
				// getOrderResponse.
				String _soapType = message.getSOAPBody().getChildNodes().item(0).getNodeName();
				if (_soapType.contains(":")) {
					String[] soaps = _soapType.split("\\:");
					_soapType = soaps[soaps.length - 1];
				}

				// The first outbound message names the log file for this handler
				if ("".equals(fileName)) {
					fileName = _soapType + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".log";
					logFileName += fileName;
				}
				// Three CRLF pairs separate an outbound message from what follows it in the same
				// file; inbound and fault messages get no trailer.
				soapMessage += "\r\n\r\n\r\n";
			}
			this.writeSoapMessage(soapMessage);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
		// Returning true lets the chain continue even when logging failed.
		return true;
	}

	@Override
	public void close(MessageContext context) {
	}

	@Override
	public boolean handleFault(SOAPMessageContext smc) {
		try {
			SOAPMessage message = smc.getMessage();
			String soapMessage = this.getSoapMessageString(message);
			this.writeSoapMessage(soapMessage);
		} catch (Exception e) {
			log.error("读取SOAP报文异常.");
		}
		return true;
	}

	@Override
	public Set<QName> getHeaders() {
		return null;
	}

	public String getSoapMessageString(SOAPMessage message) {
		String soapMessage = "";
		try {
			// Serializes the whole owner document of the envelope with indentation. On any failure
			// the method returns the empty string, which then appends nothing.
			Document doc = message.getSOAPPart().getEnvelope().getOwnerDocument();
			StringWriter output = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(output));
			soapMessage = output.toString();
		} catch (Exception e) {
			log.error("读取SOAP报文异常.");
		}
		return soapMessage;
	}

	public void writeSoapMessage(String soapMessage) {
		try {
			log.info("报文写入文件:" + logFileName);
			File logFile = new File(logFileName);
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			// The true flag appends, so every message this handler logs builds up in one file.
			FileUtils.writeStringToFile(logFile, soapMessage, true);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}
}
