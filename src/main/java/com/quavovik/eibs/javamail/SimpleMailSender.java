package com.quavovik.eibs.javamail;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
 * 简单邮件发送器：通过 SMTP 发送文本邮件，可带一个附件。
 */
public class SimpleMailSender {

	private static final Logger log = Logger.getLogger(SimpleMailSender.class);

	/** 未指定字符集时使用的字符集 */
	public static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * 以文本格式发送邮件
	 * @param mailInfo 待发送的邮件的信息
	 * @return 发送成功返回 true，SMTP 会话、地址或发送失败返回 false
	 * @throws UnsupportedEncodingException 字符集不被支持
	 */
	public boolean sendTextMail(MailSenderInfo mailInfo) throws UnsupportedEncodingException {
		String charset = getCharset(mailInfo.getCharset());
		// 需要身份认证时创建一个密码验证器
		OwnAuthenticator authenticator = null;
		if (mailInfo.isValidate()) {
			authenticator = new OwnAuthenticator(mailInfo.getUserName(), mailInfo.getPassword());
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		Session sendMailSession = Session.getInstance(mailInfo.getProperties(), authenticator);
		try {
			Message mailMessage = new MimeMessage(sendMailSession);
			// 发送者地址
			mailMessage.setFrom(new InternetAddress(mailInfo.getFromAddress()));
			// 接收者地址，多个地址以逗号分隔
			Address[] to = InternetAddress.parse(mailInfo.getToAddress() == null ? "" : mailInfo.getToAddress());
			if (to.length == 0) {
				log.error("mail has no recipient.");
				return false;
			}
			mailMessage.setRecipients(Message.RecipientType.TO, to);
			((MimeMessage) mailMessage).setSubject(mailInfo.getSubject(), charset);
			mailMessage.setSentDate(new Date());

			String content = mailInfo.getContent() == null ? "" : mailInfo.getContent();
			String filename = mailInfo.getFilename();
			if (filename == null || filename.trim().length() == 0) {
				((MimeMessage) mailMessage).setText(content, charset);
			} else {
				File file = new File(filename.trim());
				if (!file.isFile()) {
					log.error("mail attachment [" + file.getPath() + "] does not exist.");
					return false;
				}
				Multipart multipart = new MimeMultipart();
				// 正文
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setText(content, charset);
				multipart.addBodyPart(textPart);
				// 附件
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.setDataHandler(new DataHandler(new FileDataSource(file)));
				filePart.setFileName(MimeUtility.encodeText(file.getName(), charset, "B"));
				multipart.addBodyPart(filePart);
				mailMessage.setContent(multipart);
			}
			mailMessage.saveChanges();
			// 发送邮件
			Transport.send(mailMessage);
			return true;
		} catch (MessagingException ex) {
			log.error("send mail to [" + mailInfo.getToAddress() + "] by " + mailInfo.getMailServerHost() + ":"
					+ mailInfo.getMailServerPort() + " failed.", ex);
		}
		return false;
	}

	private static String getCharset(String charset) throws UnsupportedEncodingException {
		if (charset == null || charset.trim().length() == 0) {
			return DEFAULT_CHARSET;
		}
		charset = charset.trim();
		try {
			if (Charset.isSupported(charset)) {
				return charset;
			}
		} catch (IllegalCharsetNameException e) {
			// 按不支持处理
		}
		throw new UnsupportedEncodingException(charset);
	}
}
