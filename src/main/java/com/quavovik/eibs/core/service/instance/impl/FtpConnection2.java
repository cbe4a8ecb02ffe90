/*
 * Runs one FTP transfer through the FtpClient plugin. execute reads the connection and filter
 * properties, logs in, then downloads for type "in" and uploads for type "out", always
 * disconnecting in finally. After a download, the file names reported by the client are put in the
 * context.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.FtpClient;
import com.quavovik.eibs.util.StringUtil;

public class FtpConnection2 extends AbsConnection{
	String encoding;
	FtpClient client;
	
	@Override
	public void execute(Context context) {
		logger.info(context,"############FtpConnection is Running.############");
		encoding = connectionDef.getEncoding();
		context.setCurrentInstance(this);

		setTimeOut();

		String username = this.getPropertyValue("username");
		String password = this.getPropertyValue("password");
		String url = this.getPropertyValue("url");
		int port = Integer.parseInt(this.getPropertyValue("port"));
		String type = this.getType();
		String remotepath = this.getPropertyValue("remotepath");
		String localpath = this.getPropertyValue("localpath");
		String arc = this.getPropertyValue("arc", true);
		
		String ctlPath = this.getPropertyValue("ctlPath", true);
		String ctlFilenameregex = this.getPropertyValue("ctlFilenameregex", true);
		
		// Boolean.valueOf yields true only for "true" in any case, so an absent or other delete
		// value means false.
		boolean deleteFlag = Boolean.valueOf(this.getPropertyValue("delete", true));
		
		String filenameRegex = this.getPropertyValue("filenameregex", true);
		
		String passiveModeStr = this.getPropertyValue("passivemode", true);
		boolean passiveMode = false;
		// Passive mode stays false when the property is empty.
		if(!StringUtil.isEmpty(passiveModeStr)){
			passiveMode = Boolean.valueOf(passiveModeStr).booleanValue();
		}
		client = new FtpClient(url, port, connectTimeout);
		// Login sits outside the try, so if it throws, disConnect is not called.
		client.login(username, password, passiveMode);
		try {
			if(isDownload(type)){
				logger.debug(context, "FTP begin to Download.");
				
				client.download(ctlPath, ctlFilenameregex, remotepath,localpath,filenameRegex,arc,deleteFlag);
				
				context.setObject(client.getFilenames());
			}
			if(isUpload(type)){
				logger.debug(context, "FTP begin to Upload.");
				client.upload(localpath, remotepath,filenameRegex,arc);
			}
		} finally{
			client.disConnect();
		}
		logger.info(context,"FtpConnection is finished.");
	}

	private boolean isDownload(String type){
		return "in".equals(type);
	}
	private boolean isUpload(String type){
		return "out".equals(type);
	}

}
