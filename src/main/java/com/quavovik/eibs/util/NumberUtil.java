package com.quavovik.eibs.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 数字工具类（四舍五入均为 HALF_UP）
 */
public class NumberUtil {

	/**
	 * 两数相除，结果保留 scale 位小数
	 */
	public static double accurateDivide(double v1, double v2, int scale) {
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 两数（数字字符串）相除，结果保留 scale 位小数，返回不带指数的字符串
	 */
	public static String accurateDivide(String num1, String num2, int scale) {
		BigDecimal b1 = new BigDecimal(num1.trim());
		BigDecimal b2 = new BigDecimal(num2.trim());
		return b1.divide(b2, scale, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 数字格式化为千分位、两位小数，如 1234567.5 得到 1,234,567.50
	 */
	public static String decimalFormat(String num) {
		return formatAmt(num, 2);
	}

	/**
	 * 数字格式化为固定 scale 位小数（无千分位），如 (3.14159, 2) 得到 3.14
	 * 
	 * @param num Number 或数字字符串
	 */
	public static String decimalFormat(Object num, int scale) {
		return toBigDecimal(num).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 金额格式化为千分位、cid 位小数，如 ("1234567.5", 2) 得到 1,234,567.50
	 * 
	 * @param cid 小数位数
	 */
	public static String formatAmt(String amt, int cid) {
		DecimalFormat df = new DecimalFormat(cid > 0 ? "#,##0." + StringUtils.repeat("0", cid) : "#,##0");
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(toBigDecimal(amt));
	}

	/**
	 * 最大值
	 * 
	 * @return 数组为空时返回-1
	 */
	public static int getMax(int[] values) {
		return values.length == 0 ? -1 : NumberUtils.max(values);
	}

	/**
	 * 四舍五入
	 * 
	 * @param v 需要四舍五入的数字
	 * @param scale 小数点后保留几位
	 */
	public static double round(double v, int scale) {
		return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/** Number 或数字字符串（可带千分位逗号）转 BigDecimal */
	private static BigDecimal toBigDecimal(Object num) {
		return new BigDecimal(num.toString().trim().replace(",", ""));
	}
}
