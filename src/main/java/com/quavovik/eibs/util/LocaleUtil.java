/*
 * Fills a Context's "global" variables with localized messages from one of three sources.
 * initLanguage copies the static map when it has entries; otherwise, if the context class loader
 * returns no root resource URL, it reads cfg/locale/interface.properties relative to the working
 * directory; otherwise it uses the ResourceBundle cfg.locale.interface, which is cached on the
 * context. getLocaleByLanguage maps the requested language code to the Locale used for that
 * bundle.
 */
package com.quavovik.eibs.util;

import com.quavovik.eibs.core.service.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

public class LocaleUtil {
	private static Map<String, Object> map = new HashMap<String, Object>();

	/**
	 * @param country
	 * @return
	 */
	public static ResourceBundle getLocaleByLanguage(String country) {
		String language = null;
		// Only "zh" (after trimming) gives zh_CN; blank or any other value gives en_US, so " zh "
		// maps to zh_CN and "fr" maps to en_US.
		if (StringUtil.isEmpty(country)) {
			country = "en";
			language = "US";
		}
		country = country.trim();
		if (country.equals("zh")) {
			country = "zh";
			language = "CN";
		} else if (country.equals("en")) {
			country = "en";
			language = "US";
		} else {
			country = "en";
			language = "US";
		}
		Locale locale = new Locale(country, language);
		// Standard bundle lookup falls back from the full locale to less specific names and the
		// default locale, and throws MissingResourceException if none exists.
		ResourceBundle resb = ResourceBundle.getBundle("cfg.locale.interface",
				locale);
		return resb;
	}

	/**
	 * 语言初始化
	 * 
	 * @param context
	 * @param language
	 * @param logger
	 */
	@SuppressWarnings("resource")
	public static void initLanguage(Context context, String language,
			Logger logger) {

		// A non-empty map is copied and no file or bundle is read.
		if (map.size() != 0) {
			for (String key : map.keySet()) {

				context.addVariable("global", key, map.get(key));
			}
			return;
		}
		URL url = Thread.currentThread().getContextClassLoader()
				.getResource("");
		// A null root URL switches to reading the properties file from the working directory
		// instead of the classpath bundle.
		if (url == null) {
			InputStream is = null;
			try {
				Properties propertie = new Properties();
				is = new FileInputStream(new File(
						"cfg/locale/interface.properties"));
				propertie.load(is);
				Set<Object> keys = propertie.keySet();
				for (Object key : keys) {

					context.addVariable("global", key.toString(),
							propertie.get(key));
				}
			} catch (Exception e) {
				logger.error("Read Locale Properties Error:", e);
			} finally {
				try {
					is.close();
				} catch (Exception e1) {

					e1.printStackTrace();
				}
			}
			return;
		}
		// A bundle already on the context is reused, so the language argument only matters the
		// first time for each context.
		ResourceBundle resb = context.getResb();
		if (resb == null) {
			resb = getLocaleByLanguage(language);
			context.setResb(resb);
		}
		Enumeration<String> enumeration = resb.getKeys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			String value = resb.getString(key);
			context.addVariable("global", key, value);
		}
	}

	public static void main(String[] args) {
		getLocaleByLanguage("en");
	}
}
