/*
 * Moves files between a local path and an FTP server with Apache Commons Net, in one direction per
 * run chosen by the instance type: "in" downloads and "out" uploads. execute reads the connection
 * properties, then doDownload or doUpload opens a fresh client through openFtpCon. openFtpCon
 * stores that client in the shared ftp field, which storeFile, getAllFile, logoutFtpConnection and
 * closeFtpConnection all use. Each transfer picks one of three modes: a single named file, every
 * file, or the files whose names contain the value of an expression taken from the first argument
 * of a property. The connection is closed in a finally block before the transfer method returns.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IArgumentDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpConnection extends AbsConnection{
	/**
	 * Control-channel encoding taken from the connection definition at the start of execute; also
	 * used to re-encode remote path strings.
	 */
	String encoding = "";
	/**
	 * Client for the current transfer; null until openFtpCon runs, so the store, logout and close
	 * methods need openFtpCon to have been called first.
	 */
	FTPClient ftp = null;
	
	public void execute(Context context){
		encoding = connectionDef.getEncoding();
		context.setCurrentInstance(this);
		
		// Runs before any client is built, since openFtpCon reads connectTimeout and
		// receiveTimeout.
		setTimeOut();

		String username = this.getPropertyValue("username");
		logger.info(context,"ftp username="+username);
		
		String password = this.getPropertyValue("password");
		
		String filename =  this.getPropertyValue("filename");
		logger.info(context, "ftp filename="+filename);
		// Filtered download uses the arguments of the filename property and filtered upload uses
		// those of localpath; an empty list means no filter.
		List<IArgumentDef> contain = this.getProperty("filename").getArguments();
		List<IArgumentDef> contain1 = this.getProperty("localpath").getArguments();
		

		String url = this.getPropertyValue("url");
		logger.info(context, "ftp ip="+url);
		// Integer.parseInt throws NumberFormatException if the port property is not a decimal
		// integer.
		int port = Integer.parseInt(this.getPropertyValue("port"));
		logger.info(context, "ftp port="+port);
		String type = this.getType();
		
		String remotepath = this.getPropertyValue("remotepath");
		logger.info(context, "ftp remotepath="+remotepath);
		String localpath = this.getPropertyValue("localpath");
		logger.info(context, "ftp localpath="+localpath);
	
		// Only "in" and "out" are acted on; any other type opens no connection and only logs
		// completion.
		if(isDownload(type)){
			logger.debug(context, "FTP begin to Download.");
			this.doDownload(url,port,username,password,remotepath,filename,localpath,context,contain);
		}
		if(isUpload(type)){
			logger.debug(context, "FTP begin to Upload.");
		
			this.doUpload(url, port, username, password, remotepath, filename, localpath, context,contain1);
		}
		logger.info(context,"FtpConnection is finished.");
	}
	private boolean isDownload(String type){
		return "in".equals(type);
	}
	private boolean isUpload(String type){
		return "out".equals(type);
	}
	
	/**
	 * Uploads one local file into the current remote working directory under its bare name. A
	 * false reply from the server is turned into an IOException, so that it, like any other
	 * failure, surfaces as InterfaceException 00021. The input stream is closed in finally either
	 * way.
	 */
	public void storeFile(File ff) {
		InputStream input = null;
		try {
			input = new FileInputStream(ff);
			if (!ftp.storeFile(ff.getName(), input)) {
				throw new IOException("ftp store file failed: " + ff.getName());
			}

		} catch (Exception e) {
			logger.error(context,"e",e);
			throw new InterfaceException("00021", "", e);
		} finally {
			try {
				if (null != input) {
					input.close();
				}
			} catch (IOException e) {
				logger.error(context,"e",e);
			}
		}
	}

	/**
	 * Writes a remote file from the current working directory into localFile; failures are logged
	 * and not rethrown.
	 */
	public void retrieveFile(String localFile, FTPFile ff) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(localFile);
			ftp.retrieveFile(ff.getName(), os);
			os.close();
		} catch (Exception e) {
			logger.error(context,"e",e);
		} finally {
			try {
				if (null != os) {
					os.close();
				}
			} catch (IOException e) {
				logger.error(context,"e",e);
			}
		}

	}

	/**
	 * Creates localpath with any missing parents; an existing path is left as is.
	 */
	public void mkFileDir(String localpath) {
		File localFile = new File(localpath);
		if (!localFile.exists()) {
			localFile.mkdirs();
		}
	}

	/**
	 * Builds a new client and applies timeouts and encoding before connecting, then logs in. A
	 * connect failure throws InterfaceException 01207, and an IOException during login throws
	 * 01201. A rejected login or a non-positive reply closes the connection and returns false
	 * instead of throwing. On success the transfer type is set to binary, so files are copied byte
	 * for byte.
	 */
	public boolean openFtpCon(String url, int port, String username, String password) {
		boolean success = false;
		ftp = new FTPClient();
		ftp.setConnectTimeout(connectTimeout);
		ftp.setDataTimeout(receiveTimeout);
		ftp.setControlEncoding(encoding);
		try {
			ftp.connect(url, port);
		} catch (Exception e) {
			throw new InterfaceException("01207","ftp connect url:" + url + ",port:" + port +" error.",e);
		}

		try {
			boolean islogin = ftp.login(username, password);

			if (!islogin) {
				closeFtpConnection();
				return false;
			}

			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				closeFtpConnection();
				return false;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);

		} catch (IOException e) {
			throw new InterfaceException("01201","ftp login error.",e);
		}

		success = true;
		return success;
	}
	
	
	/**
	 * Disconnects only if still connected, so it can safely follow logoutFtpConnection; an
	 * IOException becomes InterfaceException 01206.
	 */
	public void closeFtpConnection() {
		try {
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		} catch (IOException e) {
			throw new InterfaceException("01206",e);
		}
	}
	

	/**
	 * Sends QUIT only while connected; an IOException becomes InterfaceException 01202.
	 */
	public void logoutFtpConnection() {
		try {
			if (ftp.isConnected())
				ftp.logout();
		} catch (IOException e) {
			throw new InterfaceException("01202","ftp logout error.",e);
		}
	}

	
	
	/**
	 * Opens the connection, makes sure the remote directory exists, then uploads in one of three
	 * modes. The finally block logs out and disconnects on every exit once the try is entered,
	 * including the early false returns.
	 */
	private boolean doUpload(String url, int port, String username, String password, String remotepath, String filename,
			String localpath, Context context,
			List<IArgumentDef> contain) {
		boolean success = false;
		try {
			success = this.openFtpCon(url, port, username, password);
			 if (!success) {
	                return false;
	            }
			// Appends a trailing slash to any path longer than one character, so the part after
			// the last slash is empty and the whole path is treated as the directory; "/" alone
			// stays as is and is skipped below.
			int lenth = remotepath.length();
			if(lenth > 1){
				remotepath = remotepath +"/";
			}
			String remoteFileName = remotepath;
			logger.debug(context, remoteFileName);
			if (remotepath.contains("/")) {
				logger.debug(context, "创建目录");
				remoteFileName = remotepath.substring(remotepath.lastIndexOf("/")+1);
				logger.debug(context, remoteFileName);
				String directory = remotepath.substring(0, remotepath.lastIndexOf("/")+1);
				logger.debug(context, directory);
				if (!directory.equalsIgnoreCase("/") && !ftp.changeWorkingDirectory(directory)) {
					logger.debug(context, "目录不存在");
					// When the directory cannot be entered directly, it is walked one segment at a
					// time. For "/a/b" (now "/a/b/"): start 1 and end 2 give "a", then start 3 and
					// end 4 give "b", then start 5 and indexOf returns -1, which ends the loop.
					// Each segment is entered, or created and then entered, relative to the
					// previous one.
					int start = 0;
					int end = 0;
					if (directory.startsWith("/")) {
						start = 1;
					}else{
						start = 0;
					}
					end = directory.indexOf("/", start);
					// walk the path segment by segment, creating each missing directory
					do{
						String subDirectory = remotepath.substring(start, end);
						if (!ftp.changeWorkingDirectory(subDirectory)) {
							if(ftp.makeDirectory(subDirectory)){  
								ftp.changeWorkingDirectory(subDirectory);
				            }else{
				            	logger.equals("创建目录失败");
				            	return false;
				            }
						}
						start = end + 1;
						end = directory.indexOf("/", start);
					}while(end>start);
				}
			}
			// Enters the full remote path, re-encoded with the connection encoding, before any
			// file is stored, since storeFile writes into the current working directory.
			ftp.changeWorkingDirectory(new String(remotepath.getBytes(encoding),encoding));
			File file = new File(localpath);
			if(!StringUtil.isEmpty(filename)){
				// If localpath is a directory, the named file inside it is sent; otherwise
				// localpath itself is sent under its own name.
				this.storeFile(file.isDirectory() ? new File(file, filename) : file);
				success = true;
			}else if(StringUtil.isEmpty(filename)&&contain.size()==0){
				// Sends every file under localpath, recursing into subdirectories; all files land
				// flat in the one remote directory because storeFile uses only the file name.
				this.getAllFile(file);
			}else if(StringUtil.isEmpty(filename)&&contain.size()!=0){
				logger.debug(context, "过滤上传");
				// Only the first argument is used; its value is evaluated against the context, and
				// every top-level regular file whose name contains the result is uploaded.
				String value = contain.get(0).getValue();
				String date =  (String)elParser.getExPression(context, value, null);
				File[] fs = file.listFiles();
				
				for(File ff: fs){
					if(ff.isFile()){
						if(ff.getName().contains(date)){
							this.storeFile(ff);
							success = true;
						}
					}
				}
			}
		} catch (SocketTimeoutException ste) {
			// A timeout becomes InterfaceException 01203; other I/O errors become 00021.
			throw new InterfaceException("01203", "socket time out",ste);
		} catch (IOException e) {
			throw new InterfaceException("00021", "", e);
		} finally {
			this.logoutFtpConnection();
			this.closeFtpConnection();
		}
		logger.debug(context, "upload" + success);
		return success;
	}
	


	/**
	 * Creates the local directory before connecting. A failed login returns false without reaching
	 * the try, so no logout is sent; openFtpCon has already closed the connection in that case.
	 */
	private boolean doDownload(String url, int port, String username, String password, String remoteFile,
			String filename, String localpath, Context context,
			List<IArgumentDef> contain) {
		this.mkFileDir(localpath);
		boolean success = false;

		success = this.openFtpCon(url, port, username, password);
		 if (!success) {
	            return false;
	     }
		
		try {
			// An empty remote path may fail to change directory and the transfer still goes on in
			// the login directory; a non-empty one that cannot be entered is an error.
			if (!ftp.changeWorkingDirectory(new String(remoteFile.getBytes(encoding),encoding)) && !StringUtil.isEmpty(remoteFile)) {
				throw new IOException("ftp remote directory not available: " + remoteFile);
			}
			FTPFile[] fs = ftp.listFiles();
			if (!StringUtil.isEmpty(filename)) {
				// Downloads only the first entry whose name equals filename exactly, and puts that
				// name in the context.
				out:for (FTPFile ff : fs) {
					if (ff.getName().equals(filename)) {
						File localFile = localTarget(localpath, ff.getName());
						context.setObject(ff.getName());
						OutputStream os = new FileOutputStream(localFile);
						ftp.retrieveFile(ff.getName(), os);
						os.close();
						break out;
					}
				}
				success = true;
			}else if(StringUtil.isEmpty(filename)&&contain.size()==0){
				logger.debug(context,"下载文件夹下所有文件");
				// Downloads every regular file in the remote directory, skipping subdirectories,
				// and returns the names to the context as a String array in listing order.
				Vector<String> filenamestring = new Vector<String>();
				for(FTPFile ff : fs){
					if(ff.isFile()){
						filenamestring.add(ff.getName());
						logger.debug(context,ff.getName());
						File localFile = localTarget(localpath, ff.getName());
						OutputStream os = new FileOutputStream(localFile);
						ftp.retrieveFile(ff.getName(), os);
						os.close();
					}
					
				}
				success = true;
				String[] filenames = new String[filenamestring.size()];
				for(int i = 0;i<filenames.length;i++){
					filenames[i] = filenamestring.get(i);
				}
				context.setObject(filenames);
			}else if(StringUtil.isEmpty(filename)&&contain.size()!=0){
				logger.debug(context, "过滤下载");
				// Evaluates the first filename argument against the context and downloads each
				// regular file whose name contains the result; the matched names go to the context
				// as in the unfiltered case.
				String value = contain.get(0).getValue();
				String date =  (String)elParser.getExPression(context, value, null);
				Vector<String> filenamestring = new Vector<String>();
				for(FTPFile ff:fs){
					logger.debug(context, ff.getName());
					if(ff.getName().contains(date)){
						if(ff.isFile()){
							filenamestring.add(ff.getName());
							File localFile = localTarget(localpath, ff.getName());
							OutputStream os = new FileOutputStream(localFile);
							ftp.retrieveFile(ff.getName(), os);
							os.close();
						}
					}
				}
				success = true;
				String[] filenames = new String[filenamestring.size()];
				for(int i = 0;i<filenames.length;i++){
					filenames[i] = filenamestring.get(i);
				}
				context.setObject(filenames);
			}
			// Logout runs only when the transfers succeed, while the finally below disconnects in
			// every case. Any IOException, including a name rejected by localTarget, becomes
			// InterfaceException 01204.
			this.logoutFtpConnection();
		} catch (IOException e) {
			throw new InterfaceException("01204", e);
		} finally {
			this.closeFtpConnection();
		}
		logger.debug(context, "download" + success);
		return success;
	}
	
	/**
	 * Resolves a remote name inside localpath and rejects any name whose canonical path leaves it.
	 * With localpath "/data/in", the name "../x" resolves to "/data/x", which does not start with
	 * "/data/in/", so an IOException is thrown. The separator is appended to dir so that a sibling
	 * such as "/data/inbox" does not pass the prefix check.
	 */
	private File localTarget(String localpath, String name) throws IOException {
		String dir = new File(localpath + File.separator).getCanonicalPath();
		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		File localFile = new File(localpath + File.separator + name);
		if (!localFile.getCanonicalPath().startsWith(dir)) {
			throw new IOException("invalid remote file name: " + name);
		}
		return localFile;
	}
	
	/**
	 * Depth-first walk that stores each regular file. listFiles returns null for anything that is
	 * not a readable directory, so file must be one.
	 */
	public void getAllFile(File file){
		File[] fs = file.listFiles();
		for(File ff:fs){
			if(ff.isFile()){
				this.storeFile(ff);
			}else{
				this.getAllFile(ff);
			}
		}
	}
	
}
