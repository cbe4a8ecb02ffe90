/*
 * Static date helpers on java.util.Date. They cover formatting with SimpleDateFormat, strict
 * parsing through commons-lang DateUtils, cutting a date to a pattern's precision by a
 * format-and-parse round trip, calendar arithmetic, weekday lookup, conversion to and from
 * XMLGregorianCalendar, and testing the current time against a Quartz cron expression. A new
 * SimpleDateFormat is created on each call, so no formatter is shared between threads. Most
 * overloads end in format(Date, String) or parseDate(String, String), which decide null and error
 * handling for the others.
 */
package com.quavovik.eibs.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.time.DateUtils;
import org.quartz.CronExpression;

/**
 * 日期工具类
 */
public class DateUtil {

	/** 默认日期格式 */
	public static String defaultFormate = "yyyy-MM-dd HH:mm:ss,SSS";

	/** 日志目录使用的当前日期(yyyyMMdd)，SAME_LOG=true 时由 Server 在启动时重置 */
	public static String CURRENT_DATE = formatNow("yyyyMMdd");

	/**
	 * 当前时间是否落在cron表达式（Quartz语法，含秒字段）描述的时间内。
	 * 
	 * @param expression cron表达式，为空时表示任何时间都有效
	 * @return true 有效
	 * @throws ParseException 表达式格式错误
	 */
	public static boolean isDateValid(String expression) throws ParseException {
		// A null or empty expression places no restriction, so the result is true.
		if (StringUtil.isEmpty(expression)) {
			return true;
		}
		// The expression is parsed on every call and matched against the current time to the
		// second; for example, "* * 9-17 ? * MON-FRI" is true on weekdays from 09:00:00 to
		// 17:59:59.
		return new CronExpression(expression.trim()).isSatisfiedBy(new Date());
	}

	/**
	 * 当前时间(默认格式 {@link #defaultFormate})
	 */
	public static String formatNow() {
		return formatNow(defaultFormate);
	}

	/**
	 * 当前时间
	 */
	public static String formatNow(String pattern) {
		return format(new Date(), pattern);
	}

	/**
	 * n分钟后的时间
	 */
	public static String formatMinutesLater(String pattern, int minute) {
		// A negative minute count gives an earlier time.
		return format(DateUtils.addMinutes(new Date(), minute), pattern);
	}

	/**
	 * 按默认格式输出时间
	 */
	public static String format(Date date) {
		return format(date, defaultFormate);
	}

	/**
	 * 按指定格式输出时间，date为null时返回""
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// Formatting uses the JVM's default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 日历转字符串，xgc为null时返回""
	 */
	public static String format(XMLGregorianCalendar xgc, String pattern) {
		// A null xgc becomes a null Date, which formats as "".
		return format(parseDate(xgc), pattern);
	}

	/**
	 * 按格式严格解析字符串（整个字符串必须匹配格式）
	 * 
	 * @throws ParseException 为空或与格式不符
	 */
	public static Date parseDate(String date, String pattern) throws ParseException {
		try {
			// Parsing is non-lenient and must consume the whole string, so "2020-02-30" against
			// yyyy-MM-dd fails. A ParseException for an unmatched string propagates unchanged.
			return DateUtils.parseDateStrictly(date, new String[] { pattern });
		} catch (IllegalArgumentException e) {
			// 日期串为null或格式非法
			throw (ParseException) new ParseException(e.getMessage(), 0).initCause(e);
		}
	}

	/**
	 * 日期按格式截取精度：先格式化再解析
	 */
	public static Date parseDate(Date date, String parsePattern) throws ParseException {
		return formatAndParseDate(date, parsePattern);
	}

	/**
	 * 日历对象转日期，xgc为null时返回null
	 */
	public static Date parseDate(XMLGregorianCalendar xgc) {
		if (xgc == null) {
			return null;
		}
		// toGregorianCalendar keeps the xgc's own time zone and uses the JVM default when it has
		// none.
		return xgc.toGregorianCalendar().getTime();
	}

	/**
	 * 日期按格式截取精度：先格式化再解析，如 yyyyMMdd 去掉时分秒
	 */
	public static Date formatAndParseDate(Date date, String pattern) throws ParseException {
		if (date == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// For example, 2020-01-31 08:30 with yyyyMMdd becomes "20200131", which parses back as
		// midnight on that day. This parse is lenient, unlike parseDate(String, String).
		return sdf.parse(sdf.format(date));
	}

	/**
	 * 日期字符串格式转换
	 */
	public static String parseAndFormatDate(String date, String parsePattern, String formatPattern)
			throws ParseException {
		// For example, "20200131" with parse pattern yyyyMMdd and format pattern yyyy-MM-dd gives
		// "2020-01-31".
		return format(parseDate(date, parsePattern), formatPattern);
	}

	/**
	 * 字符串转Timestamp
	 */
	public static final Timestamp time2(String datatime, String fmt) throws ParseException {
		return new Timestamp(parseDate(datatime, fmt).getTime());
	}

	/**
	 * 比较两个日期
	 * 
	 * @return 前者早于后者 -1，相等 0，晚于 1
	 */
	public static int compareDate(Date firstDate, Date secondDate) {
		return firstDate.compareTo(secondDate);
	}

	/**
	 * 在传入的 Date 上增加日历字段(Calendar.YEAR/MONTH/DATE/...)
	 */
	public static final Date dateAdd(Date date, int field, int amount) {
		// DateUtils.add returns a new Date and leaves the argument unchanged; adding 1 to
		// Calendar.MONTH on January 31 gives the last day of February.
		return DateUtils.add(date, field, amount);
	}

	/**
	 * 获得指定日期是星期几
	 * 
	 * @return 1(星期天),2(星期一),3(星期二),4(星期三),5(星期四),6(星期五),7(星期六)
	 */
	public static int getDayOfWeek(String yyyy, String MM, String dd) {
		Calendar cal = Calendar.getInstance();
		// Clearing drops the current time of day, so only year, month and day are set. The month
		// argument counts from 1 and is shifted to Calendar's 0-based month.
		cal.clear();
		// With lenient mode off, an impossible date such as 2021-02-30 throws
		// IllegalArgumentException when get computes the fields, instead of rolling into March.
		cal.setLenient(false);
		cal.set(Integer.parseInt(yyyy.trim()), Integer.parseInt(MM.trim()) - 1, Integer.parseInt(dd.trim()));
		// For example, "2020", "01", "31" is a Friday and gives 6.
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 字符串按格式转日历对象
	 */
	public static XMLGregorianCalendar parseXMLGregorianCalendar(final String time, final String pattern)
			throws ParseException, DatatypeConfigurationException {
		return parseXMLGregorianCalendar(parseDate(time, pattern));
	}

	/**
	 * 日期转日历对象
	 */
	public static XMLGregorianCalendar parseXMLGregorianCalendar(final Date date)
			throws ParseException, DatatypeConfigurationException {
		GregorianCalendar gc = new GregorianCalendar();
		// The GregorianCalendar uses the default time zone, so the XML value carries the JVM's
		// current offset.
		gc.setTime(date);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
	}

	/**
	 * XML Schema 词法格式（如 2020-01-31T08:30:00 或 2020-01-31）字符串转日历对象
	 * 
	 * @throws IllegalArgumentException 字符串不符合XML Schema日期格式
	 */
	public static XMLGregorianCalendar parseXMLGregorianCalendar(final String time) {
		try {
			// The trimmed text must be in XML Schema lexical form, or the factory throws
			// IllegalArgumentException. DatatypeConfigurationException arises only when no factory
			// can be created.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(time.trim());
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
