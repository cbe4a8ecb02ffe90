/*
 * Runs an FTP transfer with one of two executor plugins, chosen by the optional type property.
 * "sun" in any case selects JdkFtpExecutor; anything else, including the default "aph" used when
 * the property is empty, selects FtpExcutor over a Commons Net client. The instance type decides
 * the direction: "in" for download and "out" for upload. Both paths release the connection on
 * success and on failure, and I/O errors become InterfaceException 01204.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.common.log.BeaLogFactory;
import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.instance.plugin.FtpExcutor;
import com.quavovik.eibs.core.service.instance.plugin.JdkFtpExecutor;
import com.quavovik.eibs.util.StringUtil;

import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;

public class FtpConnection_beta extends AbsConnection{
	String encoding = "";
	
	FTPClient ftp = null;
	public void execute(Context context){
		encoding = connectionDef.getEncoding();
		context.setCurrentInstance(this);
		

		String username = this.getPropertyValue("username");
		logger.info(context,"ftp username="+username);
		
		String password = this.getPropertyValue("password");
	
		String url = this.getPropertyValue("url");
		logger.info(context, "ftp ip="+url);
		int port = Integer.parseInt(this.getPropertyValue("port"));
		logger.info(context, "ftp port="+port);
		String type = this.getType();
		
		String remotepath = this.getPropertyValue("remotepath");
		logger.info(context, "ftp remotepath="+remotepath);
		String localpath = this.getPropertyValue("localpath");
		logger.info(context, "ftp localpath="+localpath);
		String arc = this.getPropertyValue("arc", true);
		String fileDirectorName = this.getPropertyValue("subFileName", true);
	
		String fileName = this.getPropertyValue("filename", true);
		
		String ftptype = this.getPropertyValue("type", true);
		if(StringUtil.isEmpty(ftptype)){
			ftptype = "aph";
		}
		
		this.setTimeOut();
		
		if("sun".equals(ftptype.toLowerCase())){
			JdkFtpExecutor fu = new JdkFtpExecutor();
			fu.connectServer(BeaLogFactory.getBeaLog(context),url, port, username, password);
			try {
				if(isDownload(type)){
					// The remote directory is entered only when a file name is given for a
					// download; uploads always enter it first.
					if(!StringUtil.isEmpty(fileName)){
						fu.cd(remotepath);
					}
					fu.download(fileName, localpath);
				}else if(isUpload(type)){
					fu.cd(remotepath);
					fu.upload(localpath,fileName);
				}
			} catch (IOException e) {
				throw new InterfaceException("01204","ftp  error:",e);
			}finally{
				// closeConnect runs in finally, and its own IOException is also rethrown as 01204.
				try {
					fu.closeConnect();
				} catch (IOException e) {
					throw new InterfaceException("01204","ftp  error:",e);
				}
			}
		}else{
			FtpExcutor ftpExcutor = new FtpExcutor(encoding,BeaLogFactory.getBeaLog(context));
			ftp = ftpExcutor.getFtpClient();
			
			// Connect and default timeouts are set before login because they apply to opening the
			// socket. The data and socket timeouts follow a successful login, since setSoTimeout
			// acts on the open socket.
			ftp.setConnectTimeout(connectTimeout);
			ftp.setDefaultTimeout(default_timeout);
			boolean b = ftpExcutor.loginFtp(url, port, username, password);
			// A failed login closes the executor and returns quietly, without an exception or the
			// finished log.
			if(!b){
				close(ftpExcutor);
				
				return;
			}
			ftp.setDataTimeout(receiveTimeout);
			try {
				ftp.setSoTimeout(soTimeout);
			} catch (SocketException e1) {
				throw new InterfaceException("01204","ftp soTime Error:",e1);
			}
			if(isDownload(type)){
				logger.debug(context, "FTP begin to Download.");
				try {
					ftpExcutor.downloadDirFiles(fileName, remotepath, localpath, arc,fileDirectorName);
				} catch (IOException e) {
					// Errors close the connection before being wrapped, so the final close below
					// is reached only on success.
					close(ftpExcutor);
					throw new InterfaceException("01204","ftp download error:",e);
				}
			}
			if(isUpload(type)){
				logger.debug(context, "FTP begin to Upload.");
				try {
					ftpExcutor.uploadDirFiles(localpath,remotepath);
				} catch (IOException e) {
					close(ftpExcutor);
					throw new InterfaceException("01204","ftp upload error:",e);
				}
			}
			close(ftpExcutor);
			logger.info(context,"FtpConnection is finished.");
		}
	}
	private boolean isDownload(String type){
		return "in".equals(type);
	}
	private boolean isUpload(String type){
		return "out".equals(type);
	}
	
	/**
	 * Shuts down the executor's transfers and then the control connection. Either IOException is
	 * logged rather than rethrown, so both steps are tried; nothing happens if the executor has no
	 * client.
	 */
	public void close(FtpExcutor ftpExcutor){
		if(ftpExcutor.getFtpClient() != null){
			try {
				ftpExcutor.closeConnections(ftpExcutor.getFtpClient());
			} catch (IOException e1) {
				logger.error(context,"e1",e1);
			}
			try {
				ftpExcutor.getFtpClient().disconnect();
			} catch (IOException e1) {
				logger.error(context,"e1",e1);
			}
		}
	}
}
