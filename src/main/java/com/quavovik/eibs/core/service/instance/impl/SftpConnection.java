/*
 * Moves files over SFTP in one direction chosen by the instance type: 'in' downloads one named
 * remote file to a local path, and 'out' uploads a local file or directory tree into a remote
 * directory. execute opens an SSH session with host key checking, using a private key, a password
 * or both, and then an sftp channel. It hands that channel to download or upload and finally
 * closes the channel and the session. For uploads, the remote directory is created level by level
 * through mkdir, mkdirs and dirExist before copyFile recurses over the local tree.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class SftpConnection extends AbsConnection {

    String encoding;

    @Override
    public void execute(Context context) {
        logger.info(context, "############SftpConnection is Running.############");
        encoding = connectionDef.getEncoding();
        context.setCurrentInstance(this);
        setTimeOut();

        String username = getPropertyValue("username");
        String password = getPropertyValue("password", true);
        String url = getPropertyValue("url");
        // The port is parsed outside the try, so a missing or non-numeric port throws
        // NumberFormatException unwrapped.
        int port = Integer.parseInt(getPropertyValue("port"));
        String type = getType();
        String remotepath = getPropertyValue("remotepath"); // 远程路径
        String localpath = getPropertyValue("localpath"); // 本地路径
        String filename = getPropertyValue("filename", true); // 文件名
        String privatekey = getPropertyValue("privatekey", true); // 私钥

        JSch jsch = new JSch();
        Session sshSession = null;
        ChannelSftp sftp = null;

        try {
            // A key file is added only when one is configured. The password is set separately
            // below, so either method or both may be offered.
            if (!StringUtil.isEmpty(privatekey)) {
                jsch.addIdentity(privatekey);
            }

            // Host keys are loaded from ~/.ssh/known_hosts when that file exists. Because
            // StrictHostKeyChecking is set to yes below, connect fails for any host not listed
            // there, including when the file is absent.
            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }

            jsch.getSession(username, url, port);
            sshSession = jsch.getSession(username, url, port);
            if (!StringUtil.isEmpty(password)) {
                sshSession.setPassword(password);
            }

            Properties sshConfig = new Properties();
            sshConfig.put("StrictHostKeyChecking", "yes");
            sshSession.setConfig(sshConfig);

            sshSession.connect();

            Channel channel = sshSession.openChannel("sftp");
            channel.connect();

            sftp = (ChannelSftp) channel;
            // Type 'in' downloads and 'out' uploads. Any other value only connects and
            // disconnects.
            if (isDownload(type)) {
                logger.debug(context, "SFTP begin to Download.");
                download(remotepath, filename, localpath, sftp);
            }

            if (isUpload(type)) {
                logger.debug(context, "SFTP begin to Upload.");
                upload(remotepath, localpath, sftp);
            }

        } catch (JSchException e) {
            logger.error(context, e.getMessage());
            throw new InterfaceException("03310", "SftpConnection exception.", e);
        } finally {
            // The channel is closed before the session that carries it. Both are null-checked
            // because a failure can happen before either one exists.
            if (sftp != null) {
                sftp.disconnect();
            }
            if (sshSession != null) {
                sshSession.disconnect();
            }
        }
    }

    private boolean isDownload(String type) {
        return "in".equals(type);
    }

    private boolean isUpload(String type) {
        return "out".equals(type);
    }

    /**
     * 下载文件。
     *
     * @param directory    下载目录
     * @param downloadFile 下载的文件名
     * @param saveFile     存在本地的路径
     */
    public void download(String directory, String downloadFile, String saveFile, ChannelSftp sftp) {
        try {
            sftp.cd(directory);
            // saveFile is opened as a file, so localpath must name the target file rather than a
            // directory; an existing file is overwritten. Any failure, including a missing remote
            // file, becomes 03310.
            File file = new File(saveFile);
            try (FileOutputStream out = new FileOutputStream(file)) {
                sftp.get(downloadFile, out);
            }
        } catch (Exception e) {
            throw new InterfaceException("03310", "SftpConnection exception.", e);
        }
    }

    /**
     * 上传文件
     *
     * @param directory  上传的目录
     * @param uploadFile 要上传的文件
     */
    public void upload(String directory, String uploadFile, ChannelSftp sftp) {
        try {
            // Only an absolute remote path is created. A relative one is left as it is and must
            // already exist for the cd that follows.
            mkdir(directory, sftp);
            sftp.cd(directory);

            File file = new File(uploadFile);
            // Passing rootpathflg true copies the contents of a local directory straight into the
            // remote working directory, with no remote folder for the root itself. A plain file is
            // uploaded on its own.
            copyFile(sftp, file, sftp.pwd(), true);
        } catch (Exception e) {
            throw new InterfaceException("03310", "SftpConnection exception.", e);
        }
    }

    /**
     * Recursively uploads a local file or tree into the remote directory pwd. Below the root, each
     * directory gets a remote folder of the same name, created if missing, and pwd grows by
     * '/name' for its children. Files are put under their own names after a cd into pwd. Example:
     * a root holding a/x.txt, with pwd /data, gives /data/a/x.txt.
     */
    public void copyFile(ChannelSftp sftp, File file, String pwd, Boolean rootpathflg) {
        if (file.isDirectory() && !rootpathflg) {
            File[] list = file.listFiles();

            try {
                try {
                    String fileName = file.getName();
                    sftp.cd(pwd);
                    sftp.mkdir(fileName);
                }catch (Exception e){
                    // the remote directory may already exist
                }

                pwd = pwd + "/" + file.getName();

                try {
                    sftp.cd(file.getName());
                } catch (SftpException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < list.length; i++) {
                copyFile(sftp, list[i], pwd, false);
            }
        } else if (file.isDirectory() && rootpathflg) {
            File[] list = file.listFiles();

            for (int i = 0; i < list.length; i++) {
                copyFile(sftp, list[i], pwd, false);
            }
        } else {
            try {
                // A failed cd is only printed, so the put then goes to whatever directory is
                // current.
                sftp.cd(pwd);
            } catch (SftpException e1) {
                e1.printStackTrace();
            }

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);

                // Upload errors are not swallowed. They end the whole copy as 03310, after the
                // stream is closed.
                sftp.put(fis, file.getName());
            } catch (FileNotFoundException | SftpException e) {
                throw new InterfaceException("03310", "SftpConnection exception.", e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 创建文件夹
     */
    public static boolean mkdir(String dir, ChannelSftp sftp) throws Exception {
        // Backslashes become slashes. After that, only paths that start with '/' and are longer
        // than '/' are created; empty, relative and root paths return false without touching the
        // server. On failure, the channel is exited before the exception is rethrown.
        try {
            if (StringUtil.isEmpty(dir)) {
                return false;
            }
            String md = dir.replaceAll("\\\\", "/");
            if (md.indexOf("/") != 0) {
                return false;
            }
            if (md.length() == 1) { // 根目录，无需创建
                return false;
            } else {
                return mkdirs(md, sftp);
            }
        } catch (Exception e) {
            exit(sftp);
            throw e;
        }
    }

    /**
     * 逐级创建文件夹
     */
    private static boolean mkdirs(String dir, ChannelSftp sftp) throws SftpException {
        // The leading slash and an optional trailing slash are stripped before splitting. For
        // example, \data\in\ becomes /data/in/ and then data/in, so the loop checks /data/ and
        // then /data/in/ and creates each one that ls cannot list.
        String dirs = dir.endsWith("/") ? dir.substring(1, dir.length() - 1) : dir.substring(1);
        String[] dirArr = dirs.split("/");
        String base = "";
        for (String d : dirArr) {
            base += "/" + d;
            if (!dirExist(base + "/", sftp))
                sftp.mkdir(base + "/");
        }

        return true;
    }

    /**
     * 判断文件夹是否存在，存在返回true
     */
    public static boolean dirExist(String dir, ChannelSftp sft) {
        try {
            // Any SftpException from ls counts as absent, and a non-null listing counts as
            // present.
            Vector<?> v = sft.ls(dir);
            if (v != null) {
                return true;
            }
        } catch (SftpException e) {
            return false;
        }
        return false;
    }

    /**
     * 退出登录
     */
    public static void exit(ChannelSftp sftp) {
        sftp.exit();
    }
}
