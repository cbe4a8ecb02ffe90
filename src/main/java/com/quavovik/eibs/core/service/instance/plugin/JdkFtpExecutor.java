package com.quavovik.eibs.core.service.instance.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import sun.net.ftp.FtpProtocolException;

/**
 * substance: for FTP action; call way: Set FU.ConnectServer to connect; And
 * then use upload DOWNLOAD to upload and download actions.
 * 
 * 
 */
public class JdkFtpExecutor {

	private String localfilename;

	private String remotefilename;

	/**
	 * Uses the JDK-internal sun.net.ftp client, not a public API.
	 */
	private sun.net.ftp.FtpClient ftpClient;

	protected Logger logger;

	/**
	 * Stores the logger and reports the login.
	 * 
	 * @param logger
	 * @param ip
	 * @param port
	 * @param user
	 * @param password
	 */
	@SuppressWarnings({ "unused", "null" })
	public void connectServer(Logger logger, String ip, int port, String user, String password) {
		// The logger is required by every later call, including the success message in this
		// method. Any connect or login failure is rethrown unchecked.
		this.logger = logger;
		try {
			ftpClient = sun.net.ftp.FtpClient.create(new InetSocketAddress(ip, port));
			ftpClient.login(user, password.toCharArray());
			// Binary mode transfers file bytes unchanged.
			ftpClient.setBinaryType();
			logger.info("login success!");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Checks the given ftp server path.
	 * 
	 * @param remotePath
	 * @throws IOException
	 */
	public void cd(String remotePath) throws IOException {
		try {
			// Rewrapped so callers handle a single checked IOException type.
			ftpClient.changeDirectory(remotePath);
		} catch (FtpProtocolException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Disconnect.
	 * 
	 * @throws IOException
	 */
	public void closeConnect() throws IOException {
		ftpClient.close();
		logger.info("disconnect success");
	}

	/**
	 * Upload file.
	 * 
	 * @param localFile
	 * @param remoteFile
	 * @throws IOException
	 */
	public void upload(String localFile, String remoteFile) throws IOException {
		// A relative remoteFile is resolved against the directory set by cd.
		this.localfilename = localFile;
		this.remotefilename = remoteFile;
		OutputStream os = null;
		FileInputStream is = null;

		File file_in = new File(localfilename);
		try {
			os = ftpClient.putFileStream(remotefilename);
		} catch (FtpProtocolException e) {
			throw new IOException(e);
		}
		// Create into the data stream
		is = new FileInputStream(file_in);
		byte[] bytes = new byte[1024];
		int c;
		while ((c = is.read(bytes)) != -1) {
			os.write(bytes, 0, c);
		}
		logger.info("upload success");
		IOUtils.closeQuietly(os);
		IOUtils.closeQuietly(is);
	}

	/**
	 * Download file.
	 * 
	 * @param remoteFile
	 * @param localFile
	 */
	public void download(String remoteFile, String localFile) {
		InputStream is = null;
		FileOutputStream os = null;
		try {
			File file_in = new File(localFile);
			// Missing parent directories are created so a nested local path can be written.
			if (file_in.getParentFile() != null && !file_in.getParentFile().exists()) {
				file_in.getParentFile().mkdirs();
			}
			// Create output stream
			is = ftpClient.getFileStream(remoteFile);
			os = new FileOutputStream(file_in);
			byte[] bytes = new byte[1024];
			int c;
			while ((c = is.read(bytes)) != -1) {
				os.write(bytes, 0, c);
			}
			logger.info("download success");
		} catch (IOException | FtpProtocolException ex) {
			logger.info("not download");
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(is);
		}
	}

	public static void main(String[] agrs) {

		JdkFtpExecutor fu = new JdkFtpExecutor();
		fu.connectServer(null, "192.168.1.8", 21, "manager", "PASSWORD");
		try {
			fu.cd("/testgecy1/");
			fu.download("1.txt", "d:/wo1/111.txt");
			fu.closeConnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
