/*
 * Static text helpers: reading a file into a string, blank checks, padding values to a fixed
 * width, splitting quoted argument lists, plain-digit output for doubles, cutting text into pieces
 * by GBK byte count, regex matching and character-code conversions. Most methods stand alone.
 * isEmpty backs toString and isNotEmpty. fillWithChar turns its argument into a string, Doubles
 * through formatDouble, and hands it to getFillChars for the padding. The class is abstract and
 * has only static members, so it is used without instances.
 */
package com.quavovik.eibs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public abstract class StringUtil {
	
	/**
	 * A null or blank charset falls back to the IOUtils overload that decodes with the platform
	 * default charset.
	 */
	public static String toString(String path,String charset) throws IOException {
		FileInputStream fis = new  FileInputStream(new File(path));
		String s = isEmpty(charset) ? IOUtils.toString(fis) : IOUtils.toString(fis, charset);
		fis.close();
		return s;
	}
	
	/**
	 * 
	 * <p>
	 * <b>功能：</b>替换最后一次寻找到的单词
	 * </p>
	 * <p>
	 * <b>参数：</b> str:原字符串 dest：要替换的单词 replacement：进行替换的字符串
	 * </p>
	 * <p>
	 * <b>返回：</b>替换后的字符串（java.lang.String）
	 * </p>
	 */
	@Deprecated
	public static String replaceLast(String str, String dest, String replacement) {
		// Both dest and replacement are read as regex syntax. The lookahead rejects any match
		// followed later by another dest, and because '.' stops at line breaks "later" means on
		// the same line, e.g. replaceLast("a-b-c", "-", "+") gives "a-b+c".
		return str.replaceAll(dest + "(?!.*" + dest + ".*)", replacement);
	}

	public static boolean isEmpty(String content) {
		// trim drops characters up to U+0020, so whitespace-only input counts as empty.
		if (content == null || content.trim().equals(""))
			return true;

		return false;
	}
	
	/**
	 * 
	 * <p><b>功能：</b>重复
	 * </p>
	 * <p><b>参数：</b>sc：重复字符串 num：重复多少次
	 * </p>
	 * <p><b>返回：</b>（java.lang.String）
	 * </p>
	 */
	public static String repeat(String sc,int num){
		StringBuffer sb  = new StringBuffer();
		// Zero or a negative num leaves the buffer empty and returns "".
		for(int i=0;i<num;i++){
			sb.append(sc);
		}
		return sb.toString();
	}
	
	public static String[] split(String regex,String s) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(s);
		// Counting every match and passing count+1 as the limit keeps trailing empty strings,
		// which a plain split drops: split(",", "a,b,,") finds 3 commas, uses limit 4 and gives
		// ["a","b","",""].
		int index = 0;
		while(m.find()){
			index++;
		}
		return s.split(regex,index+1);
	}

	/**
	 * Splits on commas outside single quotes, drops spaces outside quotes and keeps the quotes in
	 * the token, e.g. "a, 'x, y',b" gives ["a", "'x, y'", "b"]. Empty tokens between commas are
	 * kept, e.g. "a,,b" gives three entries.
	 */
	public static String[] analyseArgs(String str) {
		int len = str.length();
		boolean inStr = false;
		List<String> args = new ArrayList<String>();
		StringBuffer tmpArg = new StringBuffer();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
		
			if (c == ' ') {
				if(inStr){
					tmpArg.append(c);
				}			
			} else if(c == '\''){
				inStr = !inStr;
				tmpArg.append(c);
			} else if (c == ',') {
				if (inStr) {
					tmpArg.append(c);
				} else {
					args.add(tmpArg.toString());
					tmpArg = new StringBuffer();
				}
			} else {
				tmpArg.append(c);
			}
		}
		// Only the last token is skipped when empty, so "a," yields ["a"] and not ["a", ""].
		String lastStr = tmpArg.toString();
		if(!lastStr.equals("")){
			args.add(lastStr);
		}
		return (String[]) args.toArray(new String[args.size()]);
	}
	
	public static String formatDouble(double db, String pattern) {
		DecimalFormat df = new DecimalFormat(pattern);
		return df.format(db);
	}

	/**
	 * Double.toString uses E notation for large and tiny magnitudes, and this rebuilds plain
	 * digits from it. Here len is the exponent and lackLen is the exponent minus the digits after
	 * the point.
	 */
	public static String formatDouble(double db) {
		String str = db + "";
		str = str.toLowerCase();
		int index;
		//科学计数法的处理
		if ((index = str.indexOf('e')) != -1) {
			//取得e后面的数字
			int len = Integer.parseInt(str.substring(index + 1));
			int dotIndex = str.indexOf('.');
			//如果这个数字大于原数小数点后数字个数，则需要补0
			int lackLen = len - (index - dotIndex - 1);
			if (len > 0) {
				// When the exponent exceeds the fraction digits the value is whole, e.g. "1.0e10"
				// has lackLen 9 and is printed with %.0f as "10000000000".
				if (lackLen > 0) {
					return String.format("%.0f",db);
				}
				//如果这个数字小于原数小数点后的数字个数，则需要把小数点往后挪这么多位
				return str.substring(0, dotIndex) + str.substring(dotIndex + 1, dotIndex + len + 1) + "." + str.substring(dotIndex + len + 1, index);
			}
			// A negative exponent needs fraction digits plus its size: "1.5e-4" has lackLen -5 and
			// prints with %.5f as "0.00015".
			return String.format("%." + (-lackLen) + "f",db);
		}
		return str;
	}

	public static String getFillChars(String str, String leftchars,String chars, String direct, int totalLen) {
		// The shortfall counts repetitions of chars, not characters, so a multi-character chars
		// makes the result longer than totalLen. Input already at or over totalLen gets no
		// padding.
		int left = totalLen - str.length();
		if (left > 0) {
			for (int i = 0; i < left; i++) {
				leftchars += chars;
			}
		}
		// Only "left" in any case prepends the padding; every other direct value appends it.
		if (direct.toLowerCase().equals("left")) {
			return leftchars + str;
		} else
			return str + leftchars;
	}
	
	public static String convertRightToLeftSlash(String content) {
		// The regex is one literal backslash, so every backslash becomes '/'.
		return content.replaceAll("\\\\", "/");
	}
	
	/**
	 * 字符串转换为byte[]
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] getBytes(String srcStr,String encoding) throws UnsupportedEncodingException{
		return srcStr.getBytes(encoding);
	}
	
	/**
	 * byte[] 转换为字符串
	 * @throws UnsupportedEncodingException 
	 */
	public static String bytesToString(byte[] bytes,String encoding) throws UnsupportedEncodingException{
		return new String(bytes,encoding);
	}
	
	public static String bytesToString(byte[] bytes){
		return new String(bytes);
	}
	
	public static byte[] getBytes(String srcStr){
		return srcStr.getBytes();
	}
	
	/**
	 * 生成小数点后num位的随机数
	 */
	public static String createRandomNumStr(int num) {
		// Math.random lies in [0,1), so the formatted text starts with "0." and substring(2)
		// leaves num digits, e.g. num 3 gives "472" from "0.472". A value close to 1 rounds to
		// "1.000" and gives "000". num must be at least 1.
		String str = String.format("%." + num +"f",Math.random());
		return str.substring(2);

	}
	
	public static void main(String[] args) {
		System.out.println(fillWithChar("1","0","left",2));
	}
	
    /**
     * fillWithChar("1","0","left",2) gives "01". Types other than String, Integer, Long, Double
     * and BigDecimal return null.
     */
    public static String fillWithChar(Object obj,String chars,String direct,int totalLen){
    	String leftchars = "";
    	if(obj instanceof String){
			String str = (String) obj;
			return getFillChars(str, leftchars, chars, direct, totalLen);
    	} else if(obj instanceof Integer){
    		String str = String.valueOf(obj);
			return getFillChars(str, leftchars, chars, direct, totalLen);
    	} else if(obj instanceof Long){
    		String str = String.valueOf(obj);
			return getFillChars(str, leftchars, chars, direct, totalLen);
    	} else if(obj instanceof Double){
    		Double d = (Double) obj;
    		double dd = d.doubleValue();
    		String str = formatDouble(dd);
    		// Removing the point pads only the digits, e.g. 12.5 padded to 5 with "0" on the left
    		// gives "00125".
    		str = str.replace(".", "");
			return getFillChars(str, leftchars, chars, direct, totalLen);
    	} else if(obj instanceof BigDecimal){
    		BigDecimal b = (BigDecimal) obj;
    		// Turning off grouping and lifting the fraction limit gives the full plain digits of
    		// the BigDecimal with its point kept.
    		DecimalFormat df = new DecimalFormat(); 
    		df.setGroupingUsed(false);
    		df.setMaximumFractionDigits(Integer.MAX_VALUE);
    		String st = df.format(b);
    		return getFillChars(st, leftchars, chars, direct, totalLen);
    	}else{
    		return null;
    	}
    }
    
    /**
	 * 四舍五入
	 */
    public static double round(double v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Going through Double.toString rounds the decimal text rather than the binary value, so
		// round(2.675, 2) gives 2.68.
		BigDecimal b = new BigDecimal(Double.toString(v));
		BigDecimal one = new BigDecimal("1");
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
    
    public static String toHexString(String s)  
    {  
        String str="";  
        for (int i=0;i<s.length();i++){  
            // Codes are not zero-padded, so "A\n" gives "41a" and the output cannot be split back
            // per character.
            int ch = (int)s.charAt(i);  
            String s4 = Integer.toHexString(ch);  
            str = str +s4;  
        }  
        return str;  
    } 
    
	/**正则匹配
	 * @param pattern
	 * @param target
	 * @return List
	 */
	public static List<String> match(String pattern,String target){
		// DOTALL lets '.' cross line breaks and MULTILINE anchors ^ and $ at each line. Every
		// whole match (group 0) is returned in order, and the list is empty if nothing matches.
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = p.matcher(target);
		List<String> groupsa = new ArrayList<String>();
		while(matcher.find()){
			String paramName = matcher.group();
			groupsa.add(paramName);
		}
		return groupsa;
	}
	
	public static boolean isNotEmpty(String content) {
		return !isEmpty(content);
	}
	
	/**
	 * 将字符串按照指定字节数(GBK)分成num段
	 * @throws UnsupportedEncodingException
	 */
	public static String[] divideGBKStr(String str,int subLen,int num)
			throws UnsupportedEncodingException {
		// Each piece takes at most subLen GBK bytes. A cut through a double-byte character decodes
		// to one extra character, so re-encoding that many original characters exceeds subLen, and
		// the piece is cut one byte and one character shorter. For "a中文" with subLen 2 the pieces
		// are "a", "中", "文", and any further pieces are " ".
		str = str.replace("\r", "").replace("\n", "").trim();
		byte[] strBytes = str.getBytes("GBK");
		int byteStartIdx = 0;
		int strStartIdx = 0;
		String[] strs = new String[num];
		for (int i = 0; i < num; i++) {
			int copyLen = (strBytes.length-byteStartIdx)>=subLen?subLen:(strBytes.length-byteStartIdx);
			if(copyLen<=0){
				strs[i] = " ";
			}else{
				byte[] subBytes = new byte[copyLen];
				System.arraycopy(strBytes, byteStartIdx, subBytes, 0, copyLen);
				String subStr = new String(subBytes,"GBK");
				int subStrLen = subStr.length();
				int subStrOfStrLen = str.substring(strStartIdx, strStartIdx+subStrLen).getBytes("GBK").length;
				if(subStrOfStrLen>subLen){
					subBytes = new byte[copyLen-1];
					System.arraycopy(strBytes, byteStartIdx, subBytes, 0, copyLen-1);
					byteStartIdx += (copyLen-1);
					strStartIdx += (subStrLen-1);
				}else {
					byteStartIdx += copyLen;
					strStartIdx += subStrLen;
				}
				
				strs[i] = new String(subBytes,"GBK");
			}
		
		}
		return strs;
	}

	
	// 根据年-月-日取得星期  
    public static int getDayOfWeek(String year, String month, String day) {  
    	// Months come in 1-based and Calendar wants 0-based. The lenient calendar rolls over
    	// out-of-range days, so day 32 of month 1 falls on 1 February. The result is 1 for Sunday
    	// through 7 for Saturday.
    	Calendar cal = new GregorianCalendar(new Integer(year).intValue(),  
                new Integer(month).intValue()-1,  
                new Integer(day).intValue());  
    	return cal.get(Calendar.DAY_OF_WEEK);  
    }
    
    public static String toASCII(String str) {
        char[] chars = str.toCharArray();
        String asciiString="";
        for(int i=0;i<chars.length;i++){
            // Decimal codes are joined with no separator, so "AB" gives "6566".
            asciiString += Integer.toString((int)(chars[i]));//把char转int后再转为String
        }
        return asciiString; //把所有字符对应的编码连成一个字符串一起返回
    }

    //将单个ASCII码转换成对应的字符
    public static String ASCIItoString(String str){
    	// The cast keeps only the low 16 bits of the parsed number.
    	char ch = (char)Integer.parseInt(str);
    	return String.valueOf(ch);
    }
}
