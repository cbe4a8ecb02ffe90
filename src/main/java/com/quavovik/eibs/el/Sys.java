/*
 * Supplies the methods that expressions reach as system.name(), each reading the clock or a JVM
 * system property at the moment it is called.
 */
package com.quavovik.eibs.el;

import com.quavovik.eibs.core.exception.InterfaceException;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 系统工具类
 */
public class Sys {
	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public long getTime() {
		return new Date().getTime();
	}

	/**
	 * 得到当前日期对象
	 */
	public Date getNowDate() {
		return new Date();
	}

	/**
	 * 获取当前系统所在路径
	 */
	public String getCurrentPath() {
		// user.dir is the working directory of the JVM.
		return System.getProperty("user.dir");
	}

	/**
	 * 获取当前系统的换行符
	 */
	public String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * 获得系统换行符的长度
	 */
	public int getLineSeparatorLength() {
		// For example, "\r\n" gives 2 and "\n" gives 1.
		return getLineSeparator().length();
	}

	/**
	 * 获取系统的默认编码
	 */
	public String getEncoding() {
		return System.getProperty("file.encoding");
	}

	public XMLGregorianCalendar getCurrentXmlDate() {
		// Uses the current time in the default time zone. A DatatypeFactory configuration failure
		// becomes InterfaceException 00105.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Date().getTime());
		try {
			XMLGregorianCalendar xgc = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(gc);
			return xgc;
		} catch (DatatypeConfigurationException e) {
			throw new InterfaceException("00105","date type configuration error.",e);
		}
	}
}
