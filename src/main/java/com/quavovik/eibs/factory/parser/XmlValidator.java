/*
 * Validates dom4j documents against XML Schema by running a validating, namespace-aware SAX parser
 * over them through SAXValidator. Schema checking is switched on with the JAXP schemaLanguage
 * property, and an explicit schema file is supplied with schemaSource. Failures are collected by
 * an XMLErrorHandler and flattened into one message kept in strErrors for getStrErrors.
 */
package com.quavovik.eibs.factory.parser;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.SAXValidator;
import org.dom4j.util.XMLErrorHandler;
import org.xml.sax.SAXException;

public class XmlValidator {
	/**
	 * Set only when a validation fails and never cleared, so read it only after validate returns
	 * false.
	 */
	private String strErrors;
	public XmlValidator(){
		
	}
	public boolean validate(Document doc) throws ParserConfigurationException, SAXException{
	    SAXParser parser = getSAXParser();
	    // Without a schemaSource, the parser has to find the schema from the document itself,
	    // through its schema location hints.
	    return validate(doc, parser);
	}
	
	public boolean validate(Document doc,String xsdPath) throws ParserConfigurationException, SAXException{
		SAXParser parser = getSAXParser(xsdPath);
	    return validate(doc, parser);
	}
	
	private boolean validate(Document doc,SAXParser parser) throws ParserConfigurationException, SAXException{
		XMLErrorHandler errorHandler = new XMLErrorHandler();
	    SAXValidator validator = new SAXValidator(parser.getXMLReader());
	    validator.setErrorHandler(errorHandler);
	    validator.validate(doc);
	    // Each error becomes "Error: [systemID](line:3,column:7) : " followed by the message on
	    // the next line, after one header line, with separators between errors but none after the
	    // last.
	    if(errorHandler.getErrors().hasContent()){
	    	Element errorsNode = errorHandler.getErrors();
	    	List<Element> errorNodes = errorsNode.elements();
	    	StringBuffer errorBuffer = new StringBuffer();
	    	String lineSep = System.getProperty("line.separator");
	    	errorBuffer.append("xml validate error."+lineSep);
	    	int errorSize = errorNodes.size();
	    	for(int i=0; i<errorSize; i++){
	    		Element errorNode = errorNodes.get(i);
	    		String column = errorNode.attributeValue("column");
	    		String line = errorNode.attributeValue("line");
	    		String systemID = errorNode.attributeValue("systemID");
	    		String errorText = errorNode.getText();
	    		errorBuffer.append("Error: ["+systemID+"](line:"+line+",column:"+column+") : "+lineSep+errorText);
	    		if(i != errorSize-1){
	    			errorBuffer.append(lineSep);
	    		}
	    	}
	    	strErrors = errorBuffer.toString();
	    	return false;
	    }
	    return true;
	}
	
	public boolean validate(String xmlstr, String xsdPath) throws DocumentException, ParserConfigurationException, SAXException{
		// external entities are not resolved while parsing the given text
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Parses the text into a Document first and then validates that, so malformed text throws
		// DocumentException instead of returning false.
		Document doc = reader.read(new StringReader(xmlstr));
		return validate(doc, xsdPath);
	}
	private SAXParser getSAXParser() throws ParserConfigurationException, SAXException{
		SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setValidating(true);
	    factory.setNamespaceAware(true);
	    SAXParser parser = factory.newSAXParser();
	    parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
	    return parser;
	}
	private SAXParser getSAXParser(String xsdPath) throws ParserConfigurationException, SAXException{
		SAXParser parser = getSAXParser();
	    // Must be set after schemaLanguage, which getSAXParser() has already done.
	    parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", xsdPath);
	    return parser;
	}
	
	public String getStrErrors(){
		return strErrors;
	}
	
}
