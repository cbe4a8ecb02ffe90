/*
 * Builds one outgoing mail from the connection's configured properties and sends it through
 * SimpleMailSender, then stores the send result as the context object. A send happens only when
 * the connection type is "out"; for any other type the result stays false. The charset comes from
 * the connection definition's encoding rather than a property. An UnsupportedEncodingException
 * becomes InterfaceException "00010".
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.javamail.MailSenderInfo;
import com.quavovik.eibs.javamail.SimpleMailSender;

import java.io.UnsupportedEncodingException;

public class JavaMailConnection extends AbsConnection {

	@Override
	public void execute(Context context) {
		
		logger.info(context, "############JavaMailConnection is Running.############");
		String type = connectionDef.getType();
		String encode=connectionDef.getEncoding();
		
		// Starts false so the context always receives a Boolean, including when no send is
		// attempted.
		boolean isSend=false;
		try {
			if(isSendMail(type)){ 
				//设置smtp服务器的属性
				MailSenderInfo mailInfo = new MailSenderInfo();
				
				mailInfo.setMailServerHost( getPropertyValue("mailServerHost"));
				logger.info(context,"javamail serverHost:"+mailInfo.getMailServerHost());
				mailInfo.setMailServerPort(getPropertyValue("mailServerPort"));
				logger.info(context,"javamail serverPort:"+mailInfo.getMailServerPort());
				mailInfo.setFromAddress(getPropertyValue("fromAddress"));
				logger.info(context,"javamail fromAddress"+mailInfo.getFromAddress());
				mailInfo.setToAddress(getPropertyValue("toAddress"));
				logger.info(context,"javamail toAddress"+mailInfo.getToAddress());
				mailInfo.setUserName(getPropertyValue("userName"));
				mailInfo.setPassword(getPropertyValue("password"));
				mailInfo.setValidate(Boolean.parseBoolean(getPropertyValue("validate")));
				mailInfo.setSubject(getPropertyValue("subject"));
				mailInfo.setCharset(encode);
				mailInfo.setContent(getPropertyValue("content"));
				// Unlike the fields above, this one is read with the extra true flag; the file
				// name is set only when the value is non-null and non-empty, otherwise it stays
				// unset on the message.
				String filename=getPropertyValue("fileName",true);
				if(filename!=null && !filename.isEmpty()){
					mailInfo.setFilename(filename);
				}
				
				//发送电子邮件
				SimpleMailSender sms = new SimpleMailSender();
				isSend=sms.sendTextMail(mailInfo);
				logger.info(context,"邮件发送状态为"+isSend);
			}
		
		} catch (UnsupportedEncodingException e) {
			throw new InterfaceException("00010", "JavaMailConnection exception occurs.", e);
		}
		
		// Placed after the try so the result is stored whether or not a send happened; an
		// exception thrown above skips it.
		context.setObject(isSend);
		logger.info(context, "############JavaMailConnection has finished running.############");
	}

	private boolean isSendMail(String type){
		return "out".equals(type);
	}
	
	private boolean isReciveMail(String type){
		return "in".equals(type);
	}
}
