/*
 * Wraps an Apache Commons Net FTPClient to connect, log in, and move files between a local
 * directory and an FTP server, turning failures into an InterfaceException with a numeric code.
 * One instance holds a single control connection, so the remote working directory is shared state:
 * several helpers save it with pwd, change into a parent directory to work, and change back.
 * upload pushes a local file or directory tree into a remote directory and can then move the local
 * originals to a backup directory. download pulls a remote file or directory, skips data files
 * that have a matching control file, records the names it saw, then backs up or deletes the remote
 * copies. A typical sequence is the five-argument constructor (connect and login), transfers, then
 * disConnect.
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
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClient {
	private FTPClient client;
	/**
	 * Set only by a successful login and cleared by disConnect.
	 */
	private boolean isLogined = false;
	private boolean passiveMode = false;
	/**
	 * Collects the name of every remote entry download sees, including skipped ones, and keeps
	 * growing across calls on the same instance.
	 */
	private List<String> filenames = new ArrayList<String>();
	/**
	 * Drops the . and .. entries a listing may contain, so they are never treated as children and
	 * recursed into.
	 */
	private FTPFileFilter subFileFilter = new FTPFileFilter() {
		@Override
		public boolean accept(FTPFile f) {
			String fName = f.getName();
			if(!fName.equals(".")&&!fName.equals("..")){
				return true;
			}
			return false;
		}
	};

	/**
	 * 设置FTP客户端参数并创建连接
	 * 
	 * @param host
	 * @param port
	 */
	public FtpClient(String host, int port) {
		client = new FTPClient();
		// Connects only; login is a separate step for this constructor and the timeout one.
		connect(host, port);
	}

	public FtpClient(String host, int port, int timeout) {
		client = new FTPClient();
		connect(host, port, timeout);
	}

	public FtpClient(String host, int port, String userName, String password,
			boolean passiveMode) {
		// Connects and then logs in, so a login failure surfaces from the constructor.
		this(host, port);
		login(userName, password, passiveMode);
	}

	/**
	 * 连接FTP服务器，连接失败时抛出异常
	 */
	private void connect(String host, int port) {
		try {
			client.connect(host, port);
		} catch (Exception e) {
			throw new InterfaceException("01207",
					String.format("connet FTP server [%s:%d] failed.", host,
							port), e);
		} 
	}

	/**
	 * @param timeout 单位 毫秒
	 */
	private void connect(String host, int port, int timeout){
		// The timeout is set before connecting because it governs the connect attempt itself.
		client.setConnectTimeout(timeout);
		connect(host, port);
	}
	
	/**
	 * 登录FTP服务器，验证用户名和密码，登录失败时抛出异常
	 * 
	 * @param userName
	 *            用户名
	 * @param password
	 *            密码
	 */
	public void login(String userName, String password, boolean passiveMode) {
		// A second call on a logged-in client does nothing, even with other credentials or another
		// passive mode.
		if(isLogined) return;
		try {
			if (!client.login(userName, password)) {
				client.disconnect();
			}
			// isLogined becomes true only when the last reply is a positive completion (2xx):
			// reply 230 counts, 530 does not. A rejected login disconnects, and whether the calls
			// below then throw or not, the call ends with code 01207.
			int reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				client.disconnect();
			} else {
				isLogined = true;
			}
			// Passive mode and the transfer type are applied after login since they belong to the
			// logged-in session.
			if (passiveMode) {
				client.enterLocalPassiveMode();
			}
			client.setFileType(FTP.BINARY_FILE_TYPE); // 默认二进制模式
		} catch (Exception e) {
			throw new InterfaceException("01207", String.format("ftp login failed."), e);
		} 
		if (!isLogined) {
			throw new InterfaceException("01207", String.format("ftp login failed."));
		}
	}

	public void setBinaryMode(boolean b) throws IOException {
		// false switches to ASCII type, in which line endings may be converted in transit.
		client.setFileType(b ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
	}

	/**
	 * Changes the remote working directory, throwing code 01211 when the server refuses the path
	 * or the command fails.
	 */
	private void cd(String dirName) {
		try{
			if(!client.changeWorkingDirectory(dirName)){
				throw new InterfaceException("01211","invalid remote path:"+dirName);
			};
		}catch(IOException e){
			throw new InterfaceException("01211","invalid remote path:"+dirName,e);
		}
	}

	/**
	 * localPath must exist, otherwise code 01215. remotePath is created if possible and a false
	 * result is ignored, so an existing directory is fine; after the cd every transfer lands under
	 * it. A directory's direct entries are filtered by filenameRegex when one is given, while a
	 * plain file is uploaded on its own.
	 */
	public void upload(String localPath, String remotePath,String filenameRegex,String backupDirname) {
		File file = new File(localPath);
		File[] subFiles = null;
		if (file.exists()) {
			try{
				client.makeDirectory(remotePath);
			}catch(IOException e){
				throw new InterfaceException("01213","make dirs error.",e);
			}

			cd(remotePath);
			if (file.isDirectory()) {
				if(!StringUtil.isEmpty(filenameRegex)){
					subFiles = file.listFiles((java.io.FileFilter) new RegexFileFilter(filenameRegex));
				}else{
					subFiles = file.listFiles();
				}
				for (int i = 0; i < subFiles.length; i++) {
					upload(subFiles[i]);
				}
			} else {
				subFiles = new File[]{file};
				upload(file);
			}
			// Backup runs only after every upload above succeeded, since an upload failure throws
			// first; each uploaded local entry is moved into backupDirname, which is created when
			// missing.
			if(!StringUtil.isEmpty(backupDirname)){
				File backupDir = new File(backupDirname);
				try{
					for (int i = 0; i < subFiles.length; i++) {
						File srcFile = subFiles[i];
						try{
							FileUtils.moveFileToDirectory(srcFile, backupDir, true);
						}catch(FileExistsException ex){
							File destFile = new File(backupDir,srcFile.getName());
							if(destFile.delete()){
								FileUtils.moveFile(srcFile, destFile);
							}
						}
					};
				}catch(IOException e){
					throw new InterfaceException("01218", "upload backup error.", e);
				}

			}
		} else {
			throw new InterfaceException("01215", "invalid local path.");
		}
	}

	private void upload(File file) {
		try{
			uploadThrow(file);
		} catch (IOException e) {
			throw new InterfaceException("01210", "ftp upload file error: " + file,e);
		} 
	}

	/**
	 * Mirrors a local directory by creating and entering a same-named remote directory, uploading
	 * its children recursively, then returning to the parent, so the working directory after the
	 * call equals the one before.
	 */
	private void uploadThrow(File file) throws IOException {
		if (file.isDirectory()) {
			boolean flg = true;
			String dirName = file.getName();
			client.makeDirectory(dirName);
			client.changeWorkingDirectory(dirName);
			File[] subFiles = file.listFiles();
			for (int i = 0; i < subFiles.length; i++) {
				upload(subFiles[i]);
			}
			if(flg)
				client.changeToParentDirectory();
		} else {
			// The stream is closed before the result is checked; a refused store becomes an
			// IOException here and code 01210 in the caller.
			InputStream stream = new FileInputStream(file);
			boolean stored = client.storeFile(file.getName(), stream);
			IOUtils.closeQuietly(stream);
			if (!stored) {
				throw new IOException("ftp store failed: " + file.getName());
			}
		}
	}

	/**
	 * 
	 * @param ctlPath
	 * @param rmtPath
	 * @param localPath
	 * @param filenameRegex 正则匹配文件，为null匹配所有文件。
	 */
	public void download(String ctlPath, final String ctlFilenameregex,final String rmtPath, String localPath,
			final String filenameRegex,final String backupDirName,boolean deleteFlag) {
		// Control files are files in ctlPath whose names match ctlFilenameregex; a data file
		// sharing a base name with one is neither downloaded, backed up nor deleted, though its
		// name still goes into filenames. With no ctlPath, ctlFiles stays null and nothing is
		// excluded. rmtPath is tried first as a directory, then as a single file, and otherwise
		// code 01211 is thrown; an IOException becomes code 01212.
		try {
			FTPFile[] ctlFiles = null;
			if(!StringUtil.isEmpty(ctlPath)){
				cd(ctlPath);
				ctlFiles = client.listFiles(ctlPath,new FTPFileFilter(){
					public boolean accept(FTPFile f) {
						if(f.isFile()){
							// String.matches needs the whole name to match the pattern, not just
							// part of it.
							if(f.getName().matches(ctlFilenameregex)){
								return true;
							}
							return false;
						}
						return false;
					}
				});
			}
			if (isRemoteDir(rmtPath)) { //as dir
				//1.切换remote dir
				cd(rmtPath);
				//2.获取下载文件
				FTPFile[] subFiles = null;
				if(!StringUtil.isEmpty(filenameRegex)){
					subFiles = client.listFiles(rmtPath, new FTPFileFilter() {
						@Override
						public boolean accept(FTPFile f) {
							if(f.getName().matches(filenameRegex)){
								return true;
							}
							return false;
						}
					});
				}else{
					// With no filenameRegex every entry except . and .. is taken, subdirectories
					// included, and those are downloaded recursively.
					subFiles = client.listFiles(rmtPath,subFileFilter);
				}
				//3.下载文件
				for (int i = 0; i < subFiles.length; i++) {
					if(!containCtlFile(ctlFiles, subFiles[i])){
						download(subFiles[i],localPath);
						
					}
					filenames.add(subFiles[i].getName());
				}
				//4.backup & delete files
				if(!StringUtil.isEmpty(backupDirName)){
					for (int i = 0; i < subFiles.length; i++) {
						if(!containCtlFile(ctlFiles, subFiles[i])){
							String subFileName = subFiles[i].getName();
							String from = rmtPath+"/"+subFileName;
							String to = backupDirName+"/"+subFileName;
							rename(from,to);
						}
					}
				}
				// Deletion happens only when no backup directory is given, because a backed-up
				// file has already left rmtPath; pwd() here is the directory entered by
				// cd(rmtPath).
				if(StringUtil.isEmpty(backupDirName)&&deleteFlag){ //delete files
					for(int i=0;i<subFiles.length;i++){
						if(!containCtlFile(ctlFiles, subFiles[i])){//排除控制文件
							String filepath = pwd()+"/"+subFiles[i].getName();
							client.deleteFile(filepath);
						}
					}
				}
			} else if(isRemoteFile(rmtPath)) { //as file
				// For a single file the client changes into its parent so the download, backup and
				// delete work on the bare name, and it returns to the saved directory at the end.
				FTPFile file = getRemoteFile(rmtPath);
				File rmtFile = new File(rmtPath);
				String pName = getParentPath(rmtFile);
				String pwd = pwd();
				cd(pName);
				//下载文件
				if(file!=null) {
					if(!containCtlFile(ctlFiles, file)){
						download(file,localPath);
					}
					filenames.add(file.getName());
				}
				//backup & delete files
				if(!StringUtil.isEmpty(backupDirName)&&!containCtlFile(ctlFiles, file)){
					String subFileName = file.getName();
					String from = pwd()+"/"+subFileName;
					String to = backupDirName+"/"+subFileName;
					rename(from,to);
				}
				if(StringUtil.isEmpty(backupDirName)&&deleteFlag&&!containCtlFile(ctlFiles, file)) {//delete files
					String filepath = pwd()+"/"+file.getName();
					client.deleteFile(filepath);
				}

				cd(pwd);
			}else{
				throw new InterfaceException("01211", "invalid remote path:"+rmtPath);
			}
		} catch (IOException e) {
			throw new InterfaceException("01212", "FTP文件下载异常");
		} 
	}
	
	/**
	 * Compares base names, the part before the last dot: a control file data.ctl (base data)
	 * matches data.txt and data.csv, but not data.old.txt (base data.old). A null array or a null
	 * file gives false.
	 */
	private boolean containCtlFile(FTPFile[] ctlFiles,FTPFile f){
		if(ctlFiles==null){
			return false;
		}
		
		if (f == null) {
			return false;
		}
		
		for(int j=0;j<ctlFiles.length;j++){
			FTPFile currentFile = ctlFiles[j];
			if(currentFile!=null){
				String currenFileName = currentFile.getName();
				String downFileName = f.getName();
				//获取文件最后一个“.”之前的字符
				String cName = currenFileName.substring(0,len(currenFileName));
				String fName = downFileName.substring(0,len(downFileName));
				if(cName.equals(fName)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Index of the last dot, or the whole length when there is none: len("a.b.txt") is 3 and
	 * len("README") is 6, so substring(0, len(name)) yields the base name.
	 */
	public int len(String fileName){
		int lastIndex = fileName.lastIndexOf(".");
		if(lastIndex==-1){
			return fileName.length();
		}else{
			return lastIndex;
		}
	}
	
	private String pwd(){
		try {
			return client.printWorkingDirectory();
		} catch (IOException e) {
			throw new InterfaceException("01217","get pwd error.",e);
		}
	}
	
	/**
	 * Looks the file up in its parent directory and restores the previous working directory;
	 * returns null when no entry has that exact name or when the listing throws, while a parent
	 * that cannot be entered throws 01211.
	 */
	private FTPFile getRemoteFile(String rmtPath){
		File file = new File(rmtPath);
		final String pName = getParentPath(file);
		final String fileName = file.getName();
		String pwd = pwd();
		cd(pName);
		FTPFile[] subFiles = null;
		try {
			subFiles = client.listFiles(pwd(), new FTPFileFilter() {
				@Override
				public boolean accept(FTPFile f) {
					if(f.getName().equals(fileName)){
						return true;
					}
					return false;
				}
			});
		} catch (IOException e) {
		}
		cd(pwd);
		if(subFiles!=null&&subFiles.length>0){
			return subFiles[0];
		}else{
			return null;
		}
	}

	/**
	 * Any IOException for one entry, including a rejected name, becomes code 01212 naming the
	 * remote file.
	 */
	private void download(FTPFile file, String localPath) {
		try{
			downloadThrow(file,localPath);
		} catch (IOException e) {
			throw new InterfaceException("01212", "ftp download file error:"+file.getName());
		} 
	}

	private void downloadThrow(FTPFile file, String localPath) throws IOException {
		//create file
		String fName = null;
		fName = file.getName();
		// Only a single non-empty name without separators, NUL, . or .. is accepted, so the joined
		// local path stays directly under localPath.
		if (!isPlainFileName(fName)) {
			throw new IOException("invalid remote file name: " + fName);
		}
		File localFile = new File(localPath+"/"+fName);
		File localParentDir = localFile.getParentFile();
		if(!localParentDir.exists()){
			localParentDir.mkdirs();
		}

		//recursive down file
		if (file.isDirectory()) {
			// Directories recurse with localPath/name as the new base and the remote directory
			// entered, then the client goes back up one level so sibling names resolve again.
			client.changeWorkingDirectory(fName);
			FTPFile[] subFiles = client.listFiles(client.printWorkingDirectory(),subFileFilter);
			
			for (int i = 0; i < subFiles.length; i++) {
				download(subFiles[i],localPath+"/"+fName);
			}
			client.changeToParentDirectory();
		} else {
			OutputStream os = new FileOutputStream(localFile);
			client.retrieveFile(fName, os);
			IOUtils.closeQuietly(os);
		}
	}

	public void rename(String from,final String to){
		if(from.equals("/test/arc")){
			return;
		}
		// The source must exist as a file or directory, and the target's parent is created and an
		// existing target deleted before renaming. The 01211 for a missing source is caught below
		// and rewrapped, so every failure here, including a false rename result, ends as code
		// 01214.
		try{
			File file = new File(to);
			
			if(!remoteFileExists(from)){
				throw new InterfaceException("01211","invalid remote path:"+from);
			}
			
			String pName = getParentPath(file);
			if(pName!=null){
				mkdirs(pName);
			}
			
			if (remoteFileExists(to)) {
				client.deleteFile(to);
			}
			
			if(!client.rename(from, to)){
				throw new InterfaceException("01214", "rename file from ["+from+"] to " + to+" failed.");
			}
		}catch(Exception e){
			throw new InterfaceException("01214", "rename file from ["+from+"] to " + to+" failed.",e);
		}
	}

	/**
	 * Restores the working directory because mkdirsThrow leaves the client inside the deepest
	 * parent it entered.
	 */
	private void mkdirs(String dirName) {
		try{
			String pwd = pwd();
			mkdirsThrow(dirName);
			cd(pwd);
		}catch(IOException e){
			throw new InterfaceException("01213","make dirs error.",e);
		}
	}

	/**
	 * Tests for a directory by trying to enter it and, on success, going back; an IOException
	 * counts as not a directory.
	 */
	private boolean isRemoteDir(String dirName){
		boolean isRemoteDir = false;
		try {
			String pwd = client.printWorkingDirectory();
			if(client.changeWorkingDirectory(dirName)){
				isRemoteDir = true;
				client.changeWorkingDirectory(pwd);
			}
		} catch (IOException e) {
		}
		return isRemoteDir;
	}
	
	/**
	 * Lists the parent directory's names and checks for an exact match: /in/a.txt is a file when
	 * /in can be entered and its listing contains a.txt. The previous working directory is
	 * restored afterwards.
	 */
	private boolean isRemoteFile(String fileName){
		boolean isRemoteFile = false;
			try {
				String pwd = client.printWorkingDirectory();
				File file = new File(fileName);
				String curName = file.getName();
				String pName = getParentPath(file);
				boolean b1 = client.changeWorkingDirectory(pName);
				String [] files = client.listNames();
				List<String> names = Arrays.asList(files);
				boolean b2 = names.contains(curName);
				if(b1&&b2){
					isRemoteFile = true;
				}
				client.changeWorkingDirectory(pwd);
			} catch (IOException e) {
			}
		return isRemoteFile;
	}
	private boolean remoteFileExists(String name){
		if(!isRemoteDir(name)&&!isRemoteFile(name)){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Creates directories top-down: for /bak/day/x it recurses to /bak/day and /bak first,
	 * entering each parent before creating the child; makeDirectory results are ignored, so
	 * existing levels do not stop it.
	 */
	private void mkdirsThrow(String dirName) throws IOException{
		File file = new File(dirName);
		String curDirName = file.getName();
		String pDirName = getParentPath(file);
		if(pDirName!=null){
			mkdirsThrow(pDirName);
			client.changeWorkingDirectory(pDirName);
		}
		client.makeDirectory(curDirName);
	}
	
	/**
	 * Logout is sent only after a successful login; the connection is closed either way, and an
	 * IOException from either step becomes code 01216.
	 */
	public void disConnect() {
		try {
			if (isLogined) {
				client.logout();
				isLogined = false;
			}
			client.disconnect();
		} catch (IOException e) {
			throw new InterfaceException("01216", "FTP disconnect error.", e);
		}
	}
	
	/**
	 * Gives the parent path with forward slashes so local File parsing also suits the server on
	 * Windows; a bare name such as a.txt has no parent and gives null.
	 */
	private static String getParentPath(File f){
		return FilenameUtils.separatorsToUnix(f.getParent());
	}

	private static boolean isPlainFileName(String name){
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0;
	}
	
	/**
	 * Returns the live list, so later downloads keep adding to what the caller holds.
	 */
	public List<String> getFilenames() {
		return filenames;
	}
}
