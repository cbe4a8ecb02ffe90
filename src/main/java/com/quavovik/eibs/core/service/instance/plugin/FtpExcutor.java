/*
 * Moves files between a local disk and an FTP server over the wrapped ftpClient connection, which
 * loginFtp opens and closeConnections releases. Uploads walk a local tree, create each remote
 * directory prefix and store files in binary mode. Downloads walk a remote tree and copy each file
 * locally; when arc is set, each remote file is then renamed into a directory chain built from arc
 * and from its path below the first download root. Instance fields carry state between recursive
 * calls: the root remote path, the rule-matched directory map and the first uploaded directory
 * name. Most methods also change the FTP working directory, so an instance suits one transfer
 * sequence at a time.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FtpExcutor extends FTPClient {
	/**
	 * Every FTP command in this class goes through this client, not through the FTPClient state
	 * the class inherits; setFtpClient replaces it.
	 */
	private  FTPClient ftpClient = new FTPClient();

	private  String ip;

	private  String port;

	private  String username;

	private  String password;

	/**
	 * Null until the first downloadDirFiles or downSingleFile call stores its normalized remote
	 * path here; downloadFileFromFtp cuts this prefix off each directory to get the part mirrored
	 * under arc.
	 */
	private  String remotePath;

	private  String localPath;
	
	private  String encoding;
	
	protected  Logger logger;
	
	private String arc;
	
	/**
	 * FLG and x record the name of the first local directory given to uploadDirFiles; FLG turns
	 * false in that call and is never set back, so x keeps that name for later calls.
	 */
	private boolean FLG=true;
	
	private String x = "";
	
	/**
	 * Filled by addToMap and read by isMyFileDirectoyName; key and value are the same normalized
	 * path, and entries accumulate across calls without being removed.
	 */
	private Map<String,String> map = new HashMap<String, String>();
	
	private String rules = "";

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	 /**
	  * The encoding is applied as the control encoding at login and used to re-encode names and
	  * paths; logger is used without a null check.
	  */
	 public FtpExcutor (String encoding,Logger logger){
		 this.encoding = encoding;
		 this.logger = logger;
	 }

	public String getIp() {
		return ip;
	}

	public FTPClient getFtpClient() {
		return ftpClient;
	}

	public void setFtpClient(FTPClient ftpClient) {
		this.ftpClient = ftpClient;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getArc() {
		return arc;
	}

	public void setArc(String arc) {
		this.arc = arc;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * Success is judged by the reply code of the login command: a 2xx reply returns true, anything
	 * else returns false and leaves the connection open. Any exception closes the connection and
	 * is rethrown as InterfaceException with code 01201.
	 */
	public boolean loginFtp(String url, int port, String userName,
			String password) {
		try {
			ftpClient.connect(url, port);
			ftpClient.setControlEncoding(encoding);
			ftpClient.login(userName, password);
			int reply = 0;
			reply = ftpClient.getReplyCode();
			logger.info(Integer.valueOf(reply));
			if (FTPReply.isPositiveCompletion(reply)) {
				logger.info("FTP 登录成功！");
				return true;
			} else {
				logger.info("FTP 登录失败！");
				return false;
			}
		} catch (Exception e) {
			if (ftpClient != null) {
				try {
					closeConnections(ftpClient);
				} catch (IOException e1) {
					logger.error("login error:", e);
				}
			}
			throw new InterfaceException("01201", "ftp login error.", e);
		}
	}
	
	/**
	 * disconnect sits in finally, so the socket closes even when logout throws; that IOException
	 * still propagates.
	 */
	public boolean closeConnections(FTPClient ftpc) throws IOException {
		boolean result = false;
		try {
			result = ftpc.logout();
		} finally {
			ftpc.disconnect();
		}
		return result;
	}

		/**
		 * For a directory, every prefix of toRemotePath is created first ("a/b" gives "a/" then
		 * "a/b/"). Each subdirectory is then created under toRemotePath and recursed into, and
		 * plain files are uploaded to the parent path with its first segment equal to x removed.
		 * Example: /tmp/data and /in make x "data"; files of data go to /in/, subdirectory sub is
		 * created as /in/data/sub, and its files go to /in/sub/. A plain file goes straight into
		 * toRemotePath, and a null or empty dirPath does nothing.
		 */
		public void uploadDirFiles(String dirPath, String toRemotePath)
				throws IOException {
			if (dirPath != null && !dirPath.equals("")) {
				File dirFile = new File(dirPath);
				if (dirFile.isDirectory()) {

					String[] toRemotePathlist = toRemotePath.split("\\/");
					String name = "";
					for (String currentpath : toRemotePathlist) {
						name = name + currentpath + "/";
						name = getRealPath(name);
						ftpClient.makeDirectory(name);
					}
					File[] subFiles = dirFile.listFiles();
					String path = "";
					path = toRemotePath + "//" + dirFile.getName();
					if (FLG) {
						x = dirFile.getName();
						FLG = false;
					}
					logger.info(getRealPath(path));
					if (subFiles != null && subFiles.length > 0) {
						for (int i = 0; i < subFiles.length; i++) {
							if (subFiles[i].isDirectory()) {
								ftpClient.changeWorkingDirectory("//");
								String s = path + "//" + subFiles[i].getName();																	
								if (FLG) {
									ftpClient.makeDirectory(getRealPath(getNoRootPath(s, x)));
									uploadDirFiles(subFiles[i].getAbsolutePath(),
											getRealPath(getNoRootPath(path, x)));
								} else {
									ftpClient.makeDirectory(getRealPath(s));
									uploadDirFiles(subFiles[i].getAbsolutePath(),
											getRealPath(path));
								}
							} else {
								FileInputStream input = new FileInputStream(
										subFiles[i]);
								// A failed store aborts the whole walk with IOException.
								if (!uploadFileToFtp(subFiles[i].getName(),input,getRealPath(getNoRootPath(path, x) + "/"))) {
									throw new IOException("ftp upload failed: " + subFiles[i].getName());
								}
								input.close();
							}
						}
					} else {
						return;
					}
				} else {
					FileInputStream input = new FileInputStream(dirFile);
					if (!uploadFileToFtp(dirFile.getName(),input, toRemotePath)) {
						throw new IOException("ftp upload failed: " + dirFile.getName());
					}
					input.close();
				}
			}
		}


	/**
	 * Creates each directory prefix of toFtpPath, skipping prefixes made only of slashes, changes
	 * to toFtpPath and stores the stream there in binary mode. makeDirectory results are ignored,
	 * so existing directories do no harm. An IOException is printed and turns into false.
	 */
	public boolean uploadFileToFtp(String fileName, InputStream input,
			String toFtpPath) {
		boolean result = false;
		try {
			// Round-trips the strings through the configured encoding; characters it cannot
			// represent come back replaced.
			fileName = new String(fileName.getBytes(encoding), encoding);
			toFtpPath = new String(toFtpPath.getBytes(encoding), encoding);
			String[] toRemotePathlist = toFtpPath.split("\\/");
			String name = "";
			for (String currentpath : toRemotePathlist) {
				name = name + currentpath + "/";
				if (name != null && !name.trim().equals("/")
						&& !name.trim().equals("//") && !name.trim().equals("\\")) {
					ftpClient.makeDirectory(getRealPath(name));
				}
			}
			ftpClient.changeWorkingDirectory(getRealPath(toFtpPath));
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			result = ftpClient.storeFile(fileName, input);
			input.close();
			return result;
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Lists remotePath once and records each subdirectory whose name starts with any
	 * comma-separated rule: "AB,CD" matches AB01 and CD but not XAB. Plain files, dot entries and
	 * empty rules add nothing.
	 */
	public void addToMap(String remotePath,String rules)throws IOException{
		remotePath = getRealPath(remotePath);
		if (remotePath != null && !remotePath.equals("")) {
			FTPFile[] ftpFiles = ftpClient.listFiles(new String(remotePath
					.getBytes(encoding), encoding));
			if (ftpFiles != null && ftpFiles.length > 0) {
				for (int i = 0; i < ftpFiles.length; i++) {
					String nam = ftpFiles[i].getName();
					if (nam.equals("") || nam.equals(".") || nam.equals("..")) {
						continue;
					}
					FTPFile subFile = ftpFiles[i];
					if (subFile.isDirectory()) {
						String fileName = subFile.getName();
						if(!StringUtil.isEmpty(rules)){
							String[] argsrules = rules.split(",");
							for(String currentrule:argsrules){
									 if(fileName.startsWith(currentrule)){
										 map.put(getRealPath(remotePath+"/"+fileName), getRealPath(remotePath+"/"+fileName));
									 }
								 }
						}
					}
				}
			} else {
				return;
			}
		}else{
			return;
		}
		
	}
	/**
	 * Copies a remote tree under localPath, recursing into subdirectories; the first call fixes
	 * this.remotePath as the root, and every call refreshes the map from it. With an empty rule,
	 * each subdirectory is copied unless its name is a segment of arc, and removeDirectory is then
	 * sent for it. With a rule, only directories under a map entry are copied and none is removed.
	 * A non-empty fname short-circuits to that one file in remotePath, but only when the listing
	 * is not empty.
	 */
	public void downloadDirFiles(String fname,String remotePath,
			String localPath,String arc,String rule) throws IOException {
		this.rules = rule;
		remotePath = getRealPath(remotePath);
		if(this.remotePath==null){
			this.remotePath = remotePath;
		}
		addToMap(this.remotePath,this.rules);
		this.arc = arc;
		if (remotePath != null && !remotePath.equals("")) {
			File localFile = new File(localPath);
			localFile.mkdirs();
			localPath = localFile.getAbsolutePath();
			logger.info(localPath);
			FTPFile[] ftpFiles = ftpClient.listFiles(new String(remotePath
					.getBytes(encoding), encoding));
			if (ftpFiles != null && ftpFiles.length > 0) {
				for (int i = 0; i < ftpFiles.length; i++) {
					if(!StringUtil.isEmpty(fname)){
						FileOutputStream outputStream = new FileOutputStream(
								new File(localPath + "/" + fname));
						if (!downloadFileFromFtp(remotePath, fname, outputStream)) {
							outputStream.close();
							throw new IOException("ftp download failed: " + fname);
						}
						outputStream.close();
						return;
					}
					String nam = ftpFiles[i].getName();
					if (nam.equals("") || nam.equals(".") || nam.equals("..")) {
						continue;
					}
					// Canonical-path check that skips entry names such as "../etc", which would
					// resolve outside the local target.
					if (!isInsideDir(localPath, nam)) {
						logger.warn("skip ftp file outside local directory: " + nam);
						continue;
					}
					FTPFile subFile = ftpFiles[i];
					if (subFile.isDirectory()) {
						String fileName = subFile.getName();
						if(StringUtil.isEmpty(rule)){
							if(isnotinnerarc(subFile.getName())){
							downloadDirFiles(fname,remotePath + "/" + subFile.getName(), localPath
									+ "/" + subFile.getName(),arc,rule);
							}
							ftpClient.removeDirectory(remotePath + "/" + subFile.getName());
						}else{
							if(isMyFileDirectoyName(remotePath, fileName,rule)&&isnotinnerarc(subFile.getName())){
								downloadDirFiles(fname,remotePath + "/" + subFile.getName(), localPath
										+ "/" + subFile.getName(),arc,rule);
							}
						}
					} else {
						FileOutputStream outputStream = new FileOutputStream(
								new File(localPath + "/" + subFile.getName()));
						if (!downloadFileFromFtp(remotePath, subFile.getName(), outputStream)) {
							outputStream.close();
							throw new IOException("ftp download failed: " + subFile.getName());
						}
						outputStream.close();
					}
				}
			} else {
				return;
			}
		} else {
			return;
		}
	}
	/**
	 * Same setup as downloadDirFiles, then fetches fname from remotePath directly and discards the
	 * listing result; if no entry matches, downloadFileFromFtp still returns true and the local
	 * file stays empty.
	 */
	public void downSingleFile(String fname,String remotePath,
			String localPath,String arc,String rule) throws IOException {
		this.rules = rule;
		remotePath = getRealPath(remotePath);
		if(this.remotePath==null){
			this.remotePath = remotePath;
		}
		addToMap(this.remotePath,this.rules);
		this.arc = arc;
		if (remotePath != null && !remotePath.equals("")) {
			File localFile = new File(localPath);
			localFile.mkdirs();
			localPath = localFile.getAbsolutePath();
			logger.info(localPath);
			ftpClient.listFiles(new String(remotePath
					.getBytes(encoding), encoding));

					FileOutputStream outputStream = new FileOutputStream(
							new File(localPath + "/" + fname));
					if (!downloadFileFromFtp(remotePath, fname, outputStream)) {
						outputStream.close();
						throw new IOException("ftp download failed: " + fname);
					}
					outputStream.close();
					return;
	
		} else {
			return;
		}
	}

	
	/**
	 * Canonical paths resolve ".." and symbolic links first. Appending the separator requires the
	 * target to lie strictly inside dir, so /data/in2 fails for base /data/in, and so does the
	 * base itself.
	 */
	private boolean isInsideDir(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	/**
	 * True when remotepath/dirnam contains any map key as a substring, so a directory below a
	 * matched one also qualifies: key /in/AB1 accepts /in/AB1/x. An empty rule gives false.
	 */
	public boolean isMyFileDirectoyName(String remotepath,String dirnam,String rule){
		if(StringUtil.isEmpty(rule)){
			return false;
		}
		String path = getRealPath(remotepath+"/"+dirnam);
		for(String key:map.keySet()){
			if(path.contains(key)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null arc gives false for every name and an arc not starting with "./" gives true. A "./"
	 * arc gives false when fileName equals one of its segments: ./bak/old rejects bak and old.
	 */
	public boolean isnotinnerarc(String fileName){
		boolean result = true;
		if(arc==null){
			return false;
		}
		if(!arc.startsWith("./")){
			return result;
		}
		String s = arc.substring(2);
		
		String[] parts = s.split("/");
		
			for(String string:parts){
				if(string.trim() == "" ){
					continue;
				}else{
					if(string.trim().equals(fileName)){
						return false;
					}
				}
			}
		return result;
	}
	/**
	 * Retrieves fileName from directory ftpUrl into outputStream and closes it, after creating a
	 * directory chain from arc. For an arc starting with "./", the chain is root, then arc's tail,
	 * then the part of ftpUrl below the root; otherwise it is arc plus that part. With arc
	 * non-empty, the file is then renamed into the chain. Returns true whenever no IOException
	 * occurs, whatever retrieve or rename reported.
	 */
	public boolean downloadFileFromFtp(String ftpUrl, String fileName,
			OutputStream outputStream) {
		boolean result = false;
		try {
			String s = "";
			if(arc.startsWith("./")){
				s = ftpUrl+"/"+arc.substring(2);
			}else{
				s = arc+"/"+ftpUrl;
			}
			String mm = "";
			
			// One "../" per non-empty segment of ftpUrl, so the rename target climbs from ftpUrl
			// back to its starting level: "/in/a" gives "../../".
			String[] s1 = ftpUrl.split("/");
				for(int i=0;i<s1.length;i++){
					if (s1[i].trim().equals("")){
					continue;
					}
					mm ="../"+mm;
				}
			String m = "";
			String[] parts = null;
			
			// Example: root /in, arc ./bak and ftpUrl /in/a give suffix /a, and the loop builds m
			// = /in/bak/a, creating each prefix along the way.
			if(arc.startsWith("./")){
				parts = (remotePath+"/"+arc.substring(2)+"/"+ftpUrl.substring(ftpUrl.indexOf(remotePath)+remotePath.length())).split("/");
			}else{
				parts = (arc+"/"+ftpUrl.substring(ftpUrl.indexOf(remotePath)+remotePath.length())).split("/");
			}
			for(String string:parts){
				if(string.trim() == ""){
					continue;
				}else{
					if(m.endsWith("/")){
						m = m+string;
					}else {
						m = m+"/"+string;
					}
					
				
					ftpClient.makeDirectory(getRealPath(m));
				}
			}
						ftpUrl = getRealPath(ftpUrl);
					ftpClient.changeWorkingDirectory(ftpUrl);
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					FTPFile[] ftpFile = ftpClient.listFiles();
					for(int i=0;i<ftpFile.length;i++){
						logger.info("ftp list File="+ftpFile[i].getName()+"&&subfileName="+fileName);
						if(fileName.equals(ftpFile[i].getName())){
							ftpClient.retrieveFile(new String(ftpFile[i]
																		.getName().getBytes(encoding), encoding), outputStream);
							outputStream.flush();
							outputStream.close();
							String path1 = ftpFile[i].getName();
							String path2 = mm+m+"/"+ftpFile[i].getName();
							path2 = getRealPath(path2);
							if(!StringUtil.isEmpty(arc)){
								 result = ftpClient.rename(path1, path2);
							}
							}
					}
				
			
			result = true;
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/*
	 * fileUrl:ftp上的文件路径 fileName:要删除的文件名
	 */
	public boolean deleteFileOnFtp(String fileUrl, String fileName) {
		// result is never reassigned, so the method returns false whether or not a file was
		// deleted; IOExceptions are only printed.
		boolean result = false;
		try {
			ftpClient.changeWorkingDirectory(getRealPath(fileUrl));
			FTPFile[] ftpFiles = ftpClient.listFiles();
			logger.info(ftpFiles.length);
			for (int i = 0; i < ftpFiles.length; i++) {
				if (fileName.equals(ftpFiles[i].getName())) {
					ftpClient.deleteFile(fileName);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 判断上传到服务器端的文件是否同名
	 */
	public boolean isSameName(String remotePath, String fileName) {
		// Leaves the working directory at remotePath as a side effect; any exception yields false.
		boolean result = false;
		try {
			ftpClient.changeWorkingDirectory(remotePath);
			FTPFile[] ftpFiles = ftpClient.listFiles();
			logger.info(ftpFiles.length);
			for (int i = 0; i < ftpFiles.length; i++) {
				if (fileName.equals(ftpFiles[i].getName())) {
					logger.info("存在和指定文件相同名称的文件");
					result = true;
					break;
				} else {
					result = false;
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	
	/**
	 * a.txt with newName bak becomes a.txt.bak only when remotePath already holds a.txt.
	 */
	public String changeName(String remotePath, String fileName, String newName) {
		if (isSameName(remotePath, fileName)) {
			fileName = fileName + "." + newName;
		}
		return fileName;
	}

	/**
	 * Drops the first slash-separated segment equal to tmp and rejoins the non-empty rest with
	 * leading and trailing slashes: "/in//data/sub" with data gives "/in/sub/", and an empty ss
	 * gives "/". Removing by array index works because nothing is removed earlier.
	 */
	public String getNoRootPath(String ss,String tmp){
		String[] parts = ss.split("\\/");
		List<String> list = new ArrayList<String>();
		for(int i = 0;i<parts.length;i++){
			parts[i] = parts[i].replace("/", "").trim();
			
			list.add(parts[i]);
		}

		for(int i = 0;i<parts.length;i++){
			if(parts[i].equals(tmp)){
				list.remove(i);
				break;
			}
		}
		StringBuffer sbb = new StringBuffer();
		for(String string : list){
			if(!string.equals("")){
				sbb.append("/"+string);
			}
		}
		return getRealPath(sbb.toString()+"/");
	}

	/**
	 * The class [//] holds only the slash, so each run of slashes collapses to one: "a//b///c"
	 * becomes "a/b/c".
	 */
	public String getRealPath(String path){
		return(path.replaceAll("[//]+", "/"));
	}
	}
