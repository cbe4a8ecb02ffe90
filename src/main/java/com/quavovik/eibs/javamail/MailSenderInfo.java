/*
 * Gathers everything needed to send one mail. getProperties turns the server part into JavaMail
 * session properties; the other fields are only stored and returned.
 */
package com.quavovik.eibs.javamail;

import com.quavovik.eibs.util.StringUtil;

import java.util.Properties;

/**
 * 发送邮件需要的信息：SMTP 服务器、认证、收发地址、主题、正文、字符集及附件。
 */
public class MailSenderInfo {

	// 发送邮件的服务器的IP和端口
	private String mailServerHost;
	private String mailServerPort;
	// 邮件发送者的地址
	private String fromAddress;
	// 邮件接收者的地址，多个地址以逗号分隔
	private String toAddress;
	// 登陆邮件发送服务器的用户名和密码
	private String userName;
	/**
	 * Kept as plain text in memory and returned unchanged by getPassword.
	 */
	private String password;
	// 是否需要身份验证
	private boolean validate = false;
	// 邮件主题
	private String subject;
	// 邮件的文本内容
	private String content;
	// 主题、正文及附件名的字符集
	private String charset;
	// 邮件附件的文件路径
	private String filename;

	/**
	 * 获得邮件会话属性，端口未指定时用 25
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		p.put("mail.transport.protocol", "smtp");
		// Properties rejects null values, so mailServerHost must be set before this call or it
		// throws NullPointerException.
		p.put("mail.smtp.host", this.mailServerHost);
		// The port text is trimmed, e.g. ' 465 ' becomes 465, and a port that StringUtil reports
		// as empty falls back to 25.
		p.put("mail.smtp.port", StringUtil.isEmpty(this.mailServerPort) ? "25" : this.mailServerPort.trim());
		// The auth flag goes in as the text true or false; the user name and password themselves
		// are never put into these properties.
		p.put("mail.smtp.auth", validate ? "true" : "false");
		return p;
	}

	public String getMailServerHost() {
		return mailServerHost;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public String getMailServerPort() {
		return mailServerPort;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
