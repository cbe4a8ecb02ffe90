/*
 * Builds a MIME message from a MailSenderInfo and sends it over SMTP through JavaMail. With no
 * filename the message is plain text; otherwise it is a multipart with the text first and the file
 * attached second. The charset defaults to UTF-8, is checked before any session is built, and is
 * then used for the subject, the body and the attachment name. Session properties and the optional
 * authenticator come from the same info object. A MessagingException is logged with the
 * recipients, host and port, and turned into false.
 */
package com.quavovik.eibs.javamail;

import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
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

	/**
	 * 以文本格式发送邮件
	 * @param mailInfo 待发送的邮件的信息，字符集未指定时用 UTF-8
	 * @return 发送成功返回 true，SMTP 会话、地址、附件或发送失败返回 false
	 * @throws UnsupportedEncodingException 字符集不被支持
	 */
	public boolean sendTextMail(MailSenderInfo mailInfo) throws UnsupportedEncodingException {
		// A null or empty charset falls back to UTF-8, and a set one is trimmed, so " GBK "
		// becomes "GBK". An unsupported name throws here, before any session or message exists.
		String charset = StringUtil.isEmpty(mailInfo.getCharset()) ? "UTF-8" : mailInfo.getCharset().trim();
		if (!Charset.isSupported(charset)) {
			throw new UnsupportedEncodingException(charset);
		}
		// 需要身份认证时创建一个密码验证器
		OwnAuthenticator authenticator = null;
		// Without validation the authenticator stays null and the session is created without one.
		if (mailInfo.isValidate()) {
			authenticator = new OwnAuthenticator(mailInfo.getUserName(), mailInfo.getPassword());
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		MimeMessage mailMessage = new MimeMessage(Session.getInstance(mailInfo.getProperties(), authenticator));
		try {
			mailMessage.setFrom(new InternetAddress(mailInfo.getFromAddress()));
			// 接收者地址，多个地址以逗号分隔
			mailMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtil.isEmpty(mailInfo.getToAddress()) ? "" : mailInfo.getToAddress()));
			mailMessage.setSubject(mailInfo.getSubject(), charset);
			mailMessage.setSentDate(new Date());

			// A null body becomes "", so setText never receives null.
			String content = mailInfo.getContent() == null ? "" : mailInfo.getContent();
			String filename = mailInfo.getFilename();
			// An empty filename gives a single-part text message; any other value switches to a
			// multipart holding the text and the file.
			if (StringUtil.isEmpty(filename)) {
				mailMessage.setText(content, charset);
			} else {
				MimeMultipart multipart = new MimeMultipart();
				// 正文
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setText(content, charset);
				multipart.addBodyPart(textPart);
				// 附件
				File file = new File(filename.trim());
				MimeBodyPart filePart = new MimeBodyPart();
				// The file is not read here; its bytes are pulled through the data handler later,
				// when the message is written out for sending.
				filePart.setDataHandler(new DataHandler(new FileDataSource(file)));
				// The name is the last element of the path, B-encoded (RFC 2047 Base64) in the
				// message charset so that non-ASCII file names survive in the header.
				filePart.setFileName(MimeUtility.encodeText(file.getName(), charset, "B"));
				multipart.addBodyPart(filePart);
				mailMessage.setContent(multipart);
			}
			// Transport.send uses the session held by the message, so the properties and
			// authenticator chosen above apply to this delivery.
			Transport.send(mailMessage);
			return true;
		} catch (MessagingException ex) {
			log.error("send mail to [" + mailInfo.getToAddress() + "] by " + mailInfo.getMailServerHost() + ":"
					+ mailInfo.getMailServerPort() + " failed.", ex);
			return false;
		}
	}
}
