/*
 * Turns raw numbers into pairs of value and unit for display. sizeFormat scales a byte count to B,
 * KB, MB or GB with one decimal place, and timeFormat splits milliseconds into hours, minutes,
 * seconds and milliseconds with an empty unit.
 */
package com.quavovik.eibs.util.mbeans;

import java.text.DecimalFormat;

public class TypeFormat {
	
	//数据流（Byte）转文件大小格式化
	public static String[] sizeFormat(long file_size) {
		String[] str;
		DecimalFormat df = new DecimalFormat("#0.0");
		// The thresholds are powers of 1024; for example 1536 bytes is below 1048576, so it gives
		// 1536/1024 = 1.5 KB.
		if (file_size < 1024) {
			str = new String[]{df.format((double) file_size), "B"};
		} else if (file_size < 1048576) {
			str = new String[]{df.format((double) file_size / 1024), "KB"};
		} else if (file_size < 1073741824) {
			str = new String[]{df.format((double) file_size / 1048576), "MB"};
		} else {
			str = new String[]{df.format((double) file_size / 1073741824), "GB"};
		}
		return str;
	}
	
	//毫秒数转时间差格式化(时、分、秒、毫秒)
	public static String[] timeFormat(Object msecond) {
		String html = "0毫秒";

		if(msecond != null){
			// The argument must be a Long; for example 3725004 ms yields 1 hour, 2 minutes, 5
			// seconds and 4 ms, and the branches below drop leading zero units.
			Long s = (Long)msecond;
			Integer hours = (int) (s / 3600000L);
			Integer minutes = (int) (s / 60000L - hours * (60));
			Integer seconds = (int) (s / 1000L - minutes * (60) - hours * (60 * 60));
			Integer mseconds = (int) (s - seconds * 1000 - minutes * (60 * 1000) - hours * (60 * 60 * 1000));
			
			String format;
			Object[] array;
	 
			if (hours > 0) { 
				format = "%1$,d时%2$,d分%3$,d秒%4$,d毫秒";
				array = new Object[]{hours, minutes, seconds,mseconds};
			} else if (minutes > 0) {
				format = "%1$,d分%2$,d秒%3$,d毫秒";
				array = new Object[]{minutes, seconds,mseconds};
			} else if (seconds > 0) {
				format = "%1$,d秒%2$,d毫秒";
				array = new Object[]{seconds,mseconds};
			} else {
				format = "%1$,d毫秒";
				array = new Object[]{mseconds};
			}
			html = String.format(format, array);
		}
		return new String[]{html,""};
	}
}
