/*
 * Moves files between a local path and a remote SFTP directory using JSch. execute reads the
 * connection and path properties, calls connect to open a password session and an sftp channel
 * kept in the two fields, then runs download when the type is "in" or upload when it is "out", and
 * calls disconnect in a finally block. upload, download and downloadFile all work through the
 * channel that connect stores, so connect must succeed first. Failures surface as
 * InterfaceException carrying a numeric code.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class SftpConnection2 extends AbsConnection{
	/**
	 * Compared with SftpException.toString() in the download paths to choose between code 03305
	 * and 03306.
	 */
	public static final String NO_FILE = "No such file";
	/**
	 * Set by connect and reset to null by disconnect once the channel has been closed.
	 */
	private ChannelSftp sftp = null;
	private Session sshSession = null;
	
	@Override
	public void execute(Context context) {
		logger.info(context, "############SftpConnection2 is Running.############");
		context.setCurrentInstance(this);

		String username = this.getPropertyValue("username");
		String password = this.getPropertyValue("password",true);
		String url = this.getPropertyValue("url");
		// A missing or non-numeric port throws NumberFormatException here, before any connection
		// is attempted.
		int port = Integer.parseInt(this.getPropertyValue("port"));
		String type = this.getType();
		String remotepath = this.getPropertyValue("remotepath");
		String localpath = this.getPropertyValue("localpath");
		String arc = this.getPropertyValue("arc",true);
		// Boolean.valueOf yields true only for "true" in any case; null or any other text disables
		// remote deletion.
		boolean deleteFlag = Boolean.valueOf(this.getPropertyValue("delete",true));
		String filenameRegex = this.getPropertyValue("filenameregex",true);
		
		// The finally block closes the channel and session whether or not the transfer fails; the
		// catch rethrows the same exception unchanged.
		try {
			this.connect(url, port, username, password);
			// The two type checks exclude each other; any other type connects and disconnects
			// without transferring anything.
			if( isDownload(type)){
				logger.info(context, "SFTP begin to Download.");
				this.download(remotepath, localpath,filenameRegex,deleteFlag);
			}
			
			if( isUpload(type)){
				logger.info(context, "SFTP begin to Upload.");
				this.upload(remotepath, localpath,filenameRegex,arc);
			}
			
		} catch (InterfaceException e) {
			throw e;
		} finally {
			this.disconnect();
		}
		logger.info(context, "FtpConnection is finished.");
	}
	
	private boolean isDownload(String type){
		return "in".equals(type);
	}
	
	private boolean isUpload(String type){
		return "out".equals(type);
	}

	public void connect(String host, int port, String username,
			String password) throws InterfaceException {
		logger.debug(context,
				"SftpConnection2-->connect--ftp\u8fde\u63a5\u5f00\u59cb>>>>>>host=" + host
						+ ">>>port" + port + ">>>username=" + username);
		JSch jsch = new JSch();
		Properties sshConfig = null;
		Channel channel = null;

		try {
			// Loads known_hosts from the user's home only if it exists; with StrictHostKeyChecking
			// set to "yes" below, an unknown host key makes connect fail with code 03301.
			File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
			if (knownHosts.isFile()) {
				jsch.setKnownHosts(knownHosts.getAbsolutePath());
			}
			jsch.getSession(username, host, port);
			sshSession = jsch.getSession(username, host, port);
			logger.debug(context, "ftp---Session created.");
			sshSession.setPassword(password);
			sshConfig = new Properties();
			sshConfig.put("StrictHostKeyChecking", "yes");
			sshSession.setConfig(sshConfig);
			// The session must be connected before a channel can be opened on it.
			sshSession.connect();
			logger.debug(context, "ftp---Session connected.");
			channel = sshSession.openChannel("sftp");
			channel.connect();
			logger.debug(context, "Opening Channel.");
			// The cast holds because the channel was opened with type "sftp".
			this.sftp = (ChannelSftp) channel;
			logger.debug(context, "ftp---Connected to " + host);
		} catch (JSchException e) {
			throw new InterfaceException("03301", "SftpConnection2-->connect\u5f02\u5e38" + e.getMessage());
		}
	}

	public void upload(String remotePath, String localPath,String filenameRegex,String arcPath) {
		// remotePath 远程sftp服务器上的目录，不存在时先创建再进入
		try {
			// Puts below are relative to this remote working directory; when cd fails, one mkdir
			// and a second cd are tried, and a failure of either gives code 03302.
			this.sftp.cd(remotePath);
		} catch(SftpException e){
			try{
				sftp.mkdir(remotePath);
				sftp.cd(remotePath);
			}catch(SftpException e2){
				throw new InterfaceException("03302", "ftp\u521b\u5efa\u6587\u4ef6\u8def\u5f84\u5931\u8d25\uff0c\u8def\u5f84\u4e3a"+remotePath);
			}
		}

		// 将本地文件上传，localPath是本地待上传的文件或目录
		try {
			File file = new File(localPath);
			File arcFile = null;
			if(!StringUtil.isEmpty(arcPath)){
				arcFile = new File(arcPath);
			}
			FileInputStream in = null;
			boolean sent = false;
			// Takes the directory branch only when localPath is a directory other than the archive
			// directory; every other case, including a plain file, goes to the single-file branch.
			if(file.isDirectory() && (null==arcFile || !file.getAbsolutePath().equals(arcFile.getAbsolutePath()))){
				File [] subFiles = null;
				// With no regex every entry is listed; otherwise RegexFileFilter keeps only names
				// that match.
				if(StringUtil.isEmpty(filenameRegex)){
					subFiles = file.listFiles();
				}else{
					subFiles = file.listFiles((java.io.FileFilter) new RegexFileFilter(filenameRegex));
				}
				for(File sub:subFiles){
					if (!sub.isDirectory()){
						String filename = sub.getName();
						try {
							// Reset for each file so that only a file whose put finished is
							// archived.
							sent = false;
							in = new FileInputStream(sub);
							this.sftp.put(in, filename);
							sent = true;
						} finally {
							IOUtils.closeQuietly(in);
							if(sent && !StringUtil.isEmpty(arcPath)){
								try {
									// Example: arcPath "/arc" and file "a.txt" give "/arc/a.txt";
									// an existing file there is deleted first, then the source is
									// moved into "/arc", which is created if absent.
									File destFile = new File(arcPath + File.separator + filename);
									if(destFile.exists()){
										destFile.delete();
									}
									FileUtils.moveFileToDirectory(sub,destFile.getParentFile(), true);
								} catch (IOException e) {
									throw new InterfaceException("03309", "sftp upload backup error.",e);
								}
							}
						}
					}
				}
			}else{
				// The single file keeps its local name in the remote directory.
				String filename = file.getName();
				try {
					in = new FileInputStream(file);
					this.sftp.put(in, filename);
					sent = true;
				} finally {
					IOUtils.closeQuietly(in);
					if(sent && !StringUtil.isEmpty(arcPath)){
						try {
							File destFile = new File(arcPath + File.separator + filename);
							if(destFile.exists()){
								destFile.delete();
							}
							FileUtils.moveFileToDirectory(file,destFile.getParentFile(), true);
						} catch (IOException e) {
							throw new InterfaceException("03309", "sftp upload backup error.",e);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new InterfaceException("03303", "\u6587\u4ef6\u4e0d\u5b58\u5728-->" + localPath);
		} catch (SftpException e) {
			throw new InterfaceException("03304", "sftp\u5f02\u5e38-->" + e.getMessage());
		}
	}

	public void download(String remotePath, String localPath,String filenameRegex,boolean deleteFlag) {
		Pattern pattern = Pattern.compile(filenameRegex);
		OutputStream output = null;
		String filename = null;
		String localFilePath = null;
		try {
			
			Matcher matcher = null;
			// Example: a remotePath of "/data/in/a.txt" lists one entry, so it is cut back to
			// "/data/in/", and names are fetched relative to that directory after the cd.
			Vector<LsEntry> vector = this.sftp.ls(remotePath);
			if(vector.size()==1){//单个条目时视为文件，取其所在目录。
				remotePath = remotePath.substring(0, remotePath.lastIndexOf("/")+1);
			}
			this.sftp.cd(remotePath);
			for(LsEntry entry:vector){
				filename = entry.getFilename();
				// Directory entries are skipped, so no subdirectory is followed.
				if(entry.getAttrs().isDir()){//跳过 . 和 .. 及子目录
					continue;
				}
				// Without a regex every file is fetched; with one, matches() must cover the whole
				// name, so "a.*\.txt" takes "abc.txt" but not "abc.txt.bak".
				if(StringUtil.isEmpty(filenameRegex)){
					localFilePath = localPath + File.separator + filename;
					File file = new File(localFilePath);
					// An existing local file of the same name is replaced.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					output = new FileOutputStream(file);
					this.sftp.get(filename, output);
					IOUtils.closeQuietly(output);
					// The remote file is removed only after its get has returned without an
					// exception.
					if(deleteFlag){
						this.sftp.rm(filename);
					}
					continue;
				}else{			
					matcher = pattern.matcher(entry.getFilename());
					if(matcher.matches()){
						localFilePath = localPath + File.separator + filename;
						File file = new File(localFilePath);
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						output = new FileOutputStream(file);
						this.sftp.get(filename, output);
						IOUtils.closeQuietly(output);
						if(deleteFlag){
							this.sftp.rm(filename);
						}
					}
				}
				
			}
		} catch (SftpException e) {
			if(e.toString().equals(NO_FILE)){
				logger.debug(context, ">>>>>>>>SftpConnection2-->downloadFile--ftp\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25"+remotePath+filename+"\u4e0d\u5b58\u5728>>>>>>>>>>>>>");
				throw new InterfaceException("03305", "SftpConnection2-->downloadFile--ftp\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25"+remotePath+filename+"\u4e0d\u5b58\u5728");
			}else{
				throw new InterfaceException("03306", "ftp\u76ee\u5f55\u6216\u8005\u6587\u4ef6\u5f02\u5e38\uff0c\u68c0\u67e5ftp\u76ee\u5f55\u548c\u6587\u4ef6"+e.toString());
			}
		} catch (IOException e) {
			throw new InterfaceException("03308", "\u521b\u5efa\u672c\u5730\u6587\u4ef6\u5931\u8d25" + localFilePath + e.getMessage());
		}
	
	}
	
	/**
	 * Fetches one named file from the given remote directory into localFile and returns that local
	 * File; the stream is closed in the finally block on every path.
	 */
	public File downloadFile(String directory, String remoteFileName,
			String localFile) throws InterfaceException {
		File file = new File(localFile);
		OutputStream output = null;
		try {
			if (file.exists()) {
				file.delete();
			}
			// The local file is created before the remote cd, so it exists even when the remote
			// get fails.
			file.createNewFile();

			sftp.cd(directory);
			output = new FileOutputStream(file);
			sftp.get(remoteFileName, output);
			logger.debug(context, "===DownloadFile:" + remoteFileName
					+ " success from sftp.");
		} catch (SftpException e) {
			// Same code mapping as download: 03305 when the message equals NO_FILE, otherwise
			// 03306.
			if(e.toString().equals(NO_FILE)){
				logger.debug(context, ">>>>>>>>SftpConnection2-->downloadFile--ftp\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25"+directory+remoteFileName+"\u4e0d\u5b58\u5728>>>>>>>>>>>>>");
				throw new InterfaceException("03305", "SftpConnection2-->downloadFile--ftp\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25"+directory+remoteFileName+"\u4e0d\u5b58\u5728");
			}else{
				throw new InterfaceException("03306", "ftp\u76ee\u5f55\u6216\u8005\u6587\u4ef6\u5f02\u5e38\uff0c\u68c0\u67e5ftp\u76ee\u5f55\u548c\u6587\u4ef6"+e.toString());
			}
			
		} catch (FileNotFoundException e) {
			// Raised when the local file cannot be opened for writing.
			throw new InterfaceException("03307", "\u672c\u5730\u76ee\u5f55\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5" + file.getPath()
					+ e.getMessage());
		} catch (IOException e) {
			throw new InterfaceException("03308", "\u521b\u5efa\u672c\u5730\u6587\u4ef6\u5931\u8d25" + file.getPath()
					+ e.getMessage());
		} finally {
			IOUtils.closeQuietly(output);
		}
		return file;
	}

	/**
	 * Closes the channel before the session, and each is nulled only if it was connected, so
	 * repeated calls do nothing further.
	 */
	public void disconnect() {
		if ((this.sftp != null) && (this.sftp.isConnected())) {
			this.sftp.disconnect();
			this.sftp = null;
			logger.debug(this.context, "sftp is closed already");
		}
		if ((this.sshSession != null) && (this.sshSession.isConnected())) {
			this.sshSession.disconnect();
			this.sshSession = null;
			logger.debug(this.context, "sshSession is closed already");
		}
	}
}
