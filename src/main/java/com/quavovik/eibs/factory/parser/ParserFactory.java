/*
 * Resolves a parser type name and hands out a ConfigParser carrying the given logger; as written,
 * each getInstance call builds a fresh XmlParser whatever name it is passed.
 */
package com.quavovik.eibs.factory.parser;

import com.quavovik.eibs.factory.parser.impl.XmlParser;
import com.quavovik.eibs.util.PropertyUtil;

import org.apache.log4j.Logger;

public class ParserFactory {

	public static enum ParserName
	{
		XMLPARSER("XMLPARSER"),DBPARSER("DBPARSER");
		String code;
		@Override
		public String toString()
		{
			return code;
		}
		private ParserName(String code) {
			this.code=code;
		}

	};

	static {
		registerParser(ParserName.XMLPARSER, new XmlParser());
	}
	
	private static String parserType = "";
	
	private static void registerParser(ParserName parserName, ConfigParser configParser)throws NullPointerException {
	}
	
	public static void setParserType(String type) {
		parserType = type;
	}

	public static ConfigParser getInstance(Logger logger){
		// The type comes from sys.properties when not set, then gets "PARSER" appended;
		// ParserName.valueOf throws IllegalArgumentException unless the result names a constant.
		return getInstance(ParserName.valueOf(getParserType()),logger);
	}
	public static ConfigParser getInstance(Logger logger,String type){
		return getInstance(ParserName.valueOf(getParserType(type)),logger);
	}
	public static ConfigParser getInstance(ParserName Parsername, Logger logger){
		XmlParser parser = new XmlParser();
		parser.setLogger(logger);
		return parser;
	}
	public static String getParserType() {
		if(parserType == ""){
			parserType=PropertyUtil.getProperty("sys.properties", "PARSERTYPE");
		}
		return parserType.toUpperCase()+"PARSER";
	}
	public static String getParserType(String type) {
		// Upper-cases before appending, so "xml" becomes "XMLPARSER"; a null type throws
		// NullPointerException.
		return type.toUpperCase()+"PARSER";
	}
	    
}
