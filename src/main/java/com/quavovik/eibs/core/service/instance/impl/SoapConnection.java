/*
 * Posts the XML string held in the context as a SOAP request through SAAJ and replaces the context
 * object with the reply envelope as text. execute parses the string into a message, adds a
 * WS-Security header with an optional username token unless the security property turns it off,
 * then builds the URL and the connection and makes the call. Each stage has its own error code:
 * 02002 for building the message, 02005 for the URL, 02001 for the connection factory and 02003
 * for the call and reply parsing.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IPropertyDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * SOAP client that uses the SAAJ API for message handling.
 * The request envelope is built from the XML string held in the context.
 */
public class SoapConnection extends AbsConnection {
	/**
	 * Namespace prefix used for every element of the Security header.
	 */
	final String SECURITY_PREFIX = "wsse";

    /**
     * Builds the SOAP request, optionally adds a WS-Security header,
     * calls the endpoint and stores the reply text in the context.
     */
    @Override
    public void  execute(Context context) {
    	logger.info(context, "############SoapConnection is Running.############");
		// Cast outside the try blocks, so a non-String object fails with ClassCastException rather
		// than an InterfaceException.
		String xmlstr = (String) context.getObject();
		String uri = getPropertyValue("uri");
		String username = "";
		IPropertyDef usernameDef = connectionDef.getProperty("username");
		if (usernameDef != null) {
			username = usernameDef.getValue();
		}
		String password = "";
		// The password comes from the "wspsword" property; a missing username or password stays an
		// empty string, which later leaves its element out.
		IPropertyDef passwordDef = connectionDef.getProperty("wspsword");
		if (passwordDef != null) {
			password = passwordDef.getValue();
		}

		//安全处理 默认为是
		boolean isSecurity = true;
		IPropertyDef securityDef = connectionDef.getProperty("security");
		if (securityDef != null) {
			// Only "true" in any letter case keeps the header; any other value turns it off.
			isSecurity = Boolean.valueOf(securityDef.getValue());
		}
		String encoding = connectionDef.getEncoding();
		
		logger.info(context, "soap url="+uri);
    	SOAPMessage message = null;
    	SOAPConnection connection = null;
    	URL url = null;
        try 
        {
  
			// Malformed XML fails here or at getEnvelope below and is reported as 02002.
			message = formartSoapString(xmlstr, username, password);
			// addHeader appends an empty SOAPAction to the MIME headers; the loop below logs every
			// SOAPAction value now present.
			message.getMimeHeaders().addHeader("SOAPAction", "");
			String[] soapActions = message.getMimeHeaders().getHeader("SOAPAction");
			System.out.println((soapActions .length));
			for(int i=0;i<soapActions.length;i++){
				logger.debug(context,"soapaction:"+soapActions[i]);
			}
			// Object representing the SOAP message that will be constructed
			// using the APIs of the SAAJ library
			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			// SOAPEnvelope header section customizations
			SOAPHeader soapHead = message.getSOAPHeader();
			if(isSecurity){
				SOAPHeaderElement element = soapHead.addHeaderElement(envelope.createName("Security", SECURITY_PREFIX, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"));
				// mustUnderstand asks the receiver to reject the message if it cannot process this
				// header.
				element.setMustUnderstand(true);
				// UsernameToken is added only for a non-empty username, and Password only when
				// both are non-empty; the password is sent as PasswordText, its plain value.
				if (!StringUtil.isEmpty(username)) {
					SOAPElement usernameTokenElement = element.addChildElement("UsernameToken", SECURITY_PREFIX);
					usernameTokenElement.addNamespaceDeclaration("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
					SOAPElement usernameElement = usernameTokenElement.addChildElement("Username", SECURITY_PREFIX);
					usernameElement.setValue(username);
					if (!StringUtil.isEmpty(password)) {
						SOAPElement passwordElement = usernameTokenElement.addChildElement("Password", SECURITY_PREFIX);
						passwordElement.setAttribute("Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
						passwordElement.setValue(password);
					}
				}
			}
	        // Called after the header edits so the message is saved with them before it is sent.
	        message.saveChanges();
	        Document doc = message.getSOAPPart().getEnvelope().getOwnerDocument();
	        StringWriter output = new StringWriter();
	        Transformer t = TransformerFactory.newInstance().newTransformer();
	        t.transform(new DOMSource(doc), new StreamResult(output));
        }
        catch(Exception e) {
        	throw new InterfaceException("02002",e);
        }
        
        try {
			// Built after the message, so a bad uri is reported only once the message itself was
			// built.
			url = new URL (uri);
		} catch (MalformedURLException e) {
			throw new InterfaceException("02005",e);
		}
        try {
        	// Create a connection to an endpoint
        	SOAPConnectionFactory soapConnFactory = SOAPConnectionFactory.newInstance();
        	connection = soapConnFactory.createConnection();
        } 
        catch(SOAPException soape) {
        	throw new InterfaceException("02001",soape);
        }
        try 
        {
            // call blocks until the endpoint replies; an InterfaceException from parseSoapMessage
            // is caught below too and rewrapped as 02003.
            SOAPMessage reply = connection.call(message, url);
            context.setObject(parseSoapMessage(reply, encoding));
        } catch(Exception e) {
            throw new InterfaceException("02003",e);
        }
		logger.info(context, "############SoapConnection is finished.############");
    }
    
    public static SOAPMessage formartSoapString(String soapString, String username, String password) throws SOAPException, IOException{ 
    	MessageFactory msgFactory;
    	msgFactory = MessageFactory.newInstance();
    	// The string is read as UTF-8 bytes whatever the connection encoding is, with empty MIME
    	// headers.
    	SOAPMessage reqMsg = msgFactory.createMessage(new MimeHeaders(),new ByteArrayInputStream(soapString.getBytes(Charset.forName("UTF-8"))));
    	reqMsg.saveChanges();
    	return reqMsg;
    }
    
    /**
     * Serializes the document that owns the reply envelope through an identity Transformer into a
     * String; any failure becomes 02004.
     */
    public String parseSoapMessage(SOAPMessage message, String encoding) {
    	try {
            Document doc = message.getSOAPPart().getEnvelope().getOwnerDocument();
            StringWriter output = new StringWriter();
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setParameter(OutputKeys.ENCODING, encoding);
            tf.transform(new DOMSource(doc), new StreamResult(output));
            String rs = output.toString();
            return rs;
    	} catch (Exception e) {
    		throw new InterfaceException("02004", "soap message parse error",e);
    	}
    }

}
