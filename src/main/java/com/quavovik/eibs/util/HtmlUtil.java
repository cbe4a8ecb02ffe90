/*
 * Rewrites HTML text with regex-driven string replacements so it can be read as XML. html2Xml runs
 * three passes in order: remove numeric frameborder attributes; remove style and script blocks,
 * drop everything before the first "<html", and turn some entities and bare br/hr tags into
 * spaces; then make img, link and base tags self-closing.
 */
package com.quavovik.eibs.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtil
{

	public static String replaceStr(String htmlStr)
	{
		List<String> list = new ArrayList<String>();
		list.add("frameborder");
		String s;
		for (String tag : list)
		{
			// Only a bare digit value matches, e.g. frameborder = 0; a quoted value such as
			// frameborder="0" is left alone.
			String regEx_style1 = tag + "\\s*=\\s*[0-9]+\\s*"; // 定义属性的正则表达式
			Pattern p_style = Pattern.compile(regEx_style1);
			Matcher m_style = p_style.matcher(htmlStr);
			while (m_style.find())
			{
				s = m_style.group(); // 获取属性
				// String.replace changes every occurrence of the matched text at once, while the
				// matcher keeps scanning the original string.
				htmlStr = htmlStr.replace(s, " "); // 过滤属性
			}
		}
		return htmlStr;
	}

	public static String replaceHTML(String htmlStr)
	{
		List<String> list = new ArrayList<String>();
		list.add("img");
		list.add("link");
		list.add("base");
		String s;
		for (String tag : list)
		{
			String regEx_style1 = "<\\s*" + tag + "[\\s+([^>]*)]*\\s*>"; // 定义标签的正则表达式
			Pattern p_style = Pattern.compile(regEx_style1);
			Matcher m_style = p_style.matcher(htmlStr);
			while (m_style.find())
			{
				s = m_style.group(); // 获取标签
				// A tag that already ends in "/>" is kept; otherwise its '>' becomes "/>", so <img
				// a='src'> becomes <img a='src'/>.
				String replace = s.matches("(?s).*/\\s*>") ? s : s.replace(">", "/>");
				htmlStr = htmlStr.replace(s, replace); // 将标签改为自闭合
			}
		}
		return htmlStr;
	}

	public static String fitlerHtml(String htmlStr)
	{
		List<String> list = new ArrayList<String>();
		list.add("style");
		list.add("script");
		for (String tag : list)
		{
			// Reluctant quantifiers end each match at the nearest closing tag of the same name,
			// removing one block per find.
			String regEx_style1 = "<[\\s]*?" + tag + "[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?" + tag + "[\\s]*?>"; // 定义style/script的正则表达式
			Pattern p_style = Pattern.compile(regEx_style1);
			Matcher m_style = p_style.matcher(htmlStr);
			while (m_style.find())
			{
				String s = m_style.group(); // 获取标签
				htmlStr = htmlStr.replace(s, ""); // 过滤标签
			}
		}
		// Any doctype or text before the first "<html" is dropped; the search is case-sensitive.
		int index = htmlStr.indexOf("<html");
		if (index != -1)
		{
			htmlStr = htmlStr.substring(index);
		}
		// Entities become a space rather than being decoded, so &lt; never turns into '<'.
		htmlStr = htmlStr.replace("&nbsp;", " ");
		htmlStr = htmlStr.replace("&copy;", " ");
		htmlStr = htmlStr.replace("&amp;", " ");
		htmlStr = htmlStr.replace("&lt;", " ");
		htmlStr = htmlStr.replace("&gt;", " ");
		htmlStr = htmlStr.replace("&quot;", " ");
		htmlStr = htmlStr.replace("&reg;", " ");
		htmlStr = htmlStr.replace("<br>", " ");
		htmlStr = htmlStr.replace("<hr>", " ");

		return htmlStr;
	}

	/**
	 * 过滤html为xml标签
	 * @param htmlStr
	 * @return
	 */
	public static String html2Xml(String htmlStr)
	{
		// fitlerHtml runs before replaceHTML, so br and hr are already spaces and only img, link
		// and base get closed.
		htmlStr = replaceStr(htmlStr);
		htmlStr = fitlerHtml(htmlStr);
		htmlStr = replaceHTML(htmlStr);
		return htmlStr;
	}

	public static void main(String[] args)
	{
		System.out.println(replaceHTML("<img a='src'><hr>"));
	}
}
