/*
 * Configures log4j once when the class loads and hands out loggers whose names serve as
 * per-interface and per-transaction log names. The LOGMODE entry in sys.properties picks the
 * configuration file and sets two static flags. itf1 sends every logger request to a LogUtil class
 * loaded by name; mode returns plain log4j loggers; otherwise the logger name is also stored in
 * the MDC key interface_id before lookup. getTrnLog builds names such as
 * pre_interface_transaction, optionally under a date-formatted directory prefix, and creates a
 * dated subdirectory under the FILE appender's file path.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.el.CommonFunctionUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;

public class LogUtil
{
	public static final String				LOG_PATH						= "log";

	public static final String				LOG_FILE_NAME_SYMBOL			= "interface_id";

	public static final String				LOG_SUFFIX						= ".log";

	/**
	 * Set only by the static block, true when LOGMODE is "no".
	 */
	public static boolean					mode							= false;

	/**
	 * True when LOGMODE is "itf1"; every lookup checks it before mode.
	 */
	public static boolean					itf1							= false;

	static
	{
		String path = "";
		String logMode = PropertyUtil.getProperty("sys.properties", "LOGMODE");
		if (!StringUtil.isEmpty(logMode) && "BD".equals(logMode))
		{
			path = "log4j.xml";
		} else if (!StringUtil.isEmpty(logMode) && "no".equals(logMode))
		{
			path = "log4j.properties";
			mode = true;
		} else if (!StringUtil.isEmpty(logMode) && "itf1".equals(logMode))
		{
			path = "resource/etc/log4j.properties";
			itf1 = true;
		} else
		{
			// A missing or unrecognized LOGMODE uses cfg/log4j.properties.
			path = "cfg/log4j.properties";
		}
		// The path is tried through getCommonURL first; if that gives null, it is read as a file
		// relative to the working directory.
		URL url = CommonFunctionUtils.getCommonURL(path);
		if (url != null)
		{
			PropertyConfigurator.configure(url);
		} else
		{
			File f = new File(path);
			try
			{
				PropertyConfigurator.configure(f.toURI().toURL());
			} catch (MalformedURLException e)
			{

				e.printStackTrace();
			}
		}
	}

	private static Logger getItf1(String name)
	{
		try
		{
			// The class is looked up by name at runtime and its static getLog is called with a
			// fixed first argument and the logger name; any failure becomes InterfaceException
			// L1804.
			return (Logger) MethodUtils.invokeStaticMethod(Class.forName("com.quavovik.interfaceWork.util.LogUtil"), "getLog",
					new Object[] { "com.quavovik.interfaceWork.main.Client", name });
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new InterfaceException("L1804", e);
		}
	}

	public static Logger getLogger(String name)
	{
		if (itf1)
		{
			return getItf1(name);
		} else if (mode)
		{
			return Logger.getLogger(name);
		} else
		{
			// The interned name gives one lock per distinct name, so the MDC put and the lookup
			// happen together for threads using the same name; MDC is per thread, so the value
			// stays set on the calling thread afterwards.
			synchronized (name.intern())
			{
				MDC.put(LOG_FILE_NAME_SYMBOL, name);
				return Logger.getLogger(name);
			}
		}
	}

	public static Logger getLogger(Class<?> clz)
	{
		return getLogger(clz.getSimpleName());
	}

	/**
	 * 日志生成策略
	 * 
	 * @param interfaceName
	 * @return
	 */
	public static Logger getTrnLog(String interfaceName, String transactionName, String pre, boolean merge)
	{
		if (itf1)
		{
			return getItf1(interfaceName + "_" + transactionName);
		} else if (mode)
		{
			return Logger.getLogger(interfaceName + "_" + transactionName);
		}
		String logFileDirectorNam = PropertyUtil.getProperty("sys.properties", "LOG_STATEGY");
		Logger logger = null;
		String logFilename = "";
		// With merge and equal names the name appears once: ("pay","pay") gives "pay" instead of
		// "pay_pay", and prefix "in" then gives "in_pay".
		if (merge && interfaceName.equals(transactionName))
		{
			logFilename = interfaceName;
		} else
		{
			logFilename = interfaceName + "_" + transactionName;
		}
		if (!StringUtil.isEmpty(pre))
		{
			logFilename = pre + "_" + logFilename;
		}
		// LOG_STATEGY is treated as a date pattern whose formatted current date becomes a
		// directory prefix, e.g. "<formatted date>/in_pay".
		if (!StringUtil.isEmpty(logFileDirectorNam))
		{
			logger = getLogger(DateUtil.formatNow(logFileDirectorNam) + "/" + logFilename);
		} else
		{
			logger = getLogger(logFilename);
		}
		// The subdirectory is created only when the root FILE appender's class name is exactly
		// MyDailyRollingFileAppender; subclasses do not match.
		Appender appender = Logger.getRootLogger().getAppender("FILE");
		if (appender != null && "com.quavovik.eibs.util.MyDailyRollingFileAppender".equals(appender.getClass().getName()))
		{
			MyDailyRollingFileAppender da = (MyDailyRollingFileAppender) appender;
			if (da != null)
			{
				String filePath = da.getFile();
				if (filePath != null)
				{
					// The directory is always named with yyyyMMdd, independent of the LOG_STATEGY
					// pattern.
					File f = new File(filePath, CommonFunctionUtils.formatNow("yyyyMMdd"));
					if (!f.exists())
					{
						f.mkdirs();
					}
				}
			}
		}
		return logger;
	}

	public static Logger getTrnLog(String interfaceName, String transactionName)
	{
		return getTrnLog(interfaceName, transactionName, null, false);
	}

	public static Logger getTrnLog(String date, String interfaceName, String transactionName)
	{
		if (itf1)
		{
			return getItf1(date + "/" + interfaceName + "_" + transactionName);
		} else if (mode)
		{
			// In this mode the date argument is ignored and no directory is created.
			return Logger.getLogger(interfaceName + "_" + transactionName);
		}
		Logger logger = getLogger(date + "/" + interfaceName + "_" + transactionName);
		Appender appender = Logger.getRootLogger().getAppender("FILE");
		if (appender != null && "com.quavovik.eibs.util.MyDailyRollingFileAppender".equals(appender.getClass().getName()))
		{
			MyDailyRollingFileAppender da = (MyDailyRollingFileAppender) appender;
			if (da != null)
			{
				String filePath = da.getFile();
				if (filePath != null)
				{
					// Here the caller's date string names the directory, matching the prefix used
					// in the logger name.
					File f = new File(filePath, date);
					if (!f.exists())
					{
						f.mkdirs();
					}
				}
			}
		}
		return logger;
	}

}
