/*
 * Saves the files of a multipart request into basePath under their bare names. The directory is
 * created if missing and also holds temporary files for items larger than 6 KB. Items without a
 * file name are skipped. Items whose extension is not listed, or whose write fails, set the result
 * to false while the remaining items are still processed. Parse or encoding errors also return
 * false.
 */
package com.quavovik.eibs.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadUtil {
	public static boolean upload(HttpServletRequest request,HttpServletResponse response,String basePath){
		boolean uploadflg = true;
		try {
			request.setCharacterEncoding("utf-8");
			//缓冲区的大小 byte
			int sizeThreshold = 1024 * 6;
			//文件存放路径，没有该路径则新建
			File repository = new File(basePath);
			if(!repository.exists()){
				repository.mkdirs();
			}
			//上传文件的大小限制 byte
			long sizeMax = 1024*1024*2000;
			//上传文件的格式限制
			String allowExtNames = "jpg,gif,bmp,rar,rar,txt,docx,zip";
			DiskFileItemFactory diskFileItemFactory =new DiskFileItemFactory();
			//超过缓冲区大小的上传文件暂存到存放路径
			diskFileItemFactory.setRepository(repository);
			diskFileItemFactory.setSizeThreshold(sizeThreshold);
			
			ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
			servletFileUpload.setSizeMax(sizeMax);

			List<FileItem> fileItems = null;
			fileItems = servletFileUpload.parseRequest(request);
			
			for (FileItem fileItem : fileItems) {
				String filePath = fileItem.getName();
				System.out.println(filePath);
				if(filePath==null||filePath.trim().length()==0){
					continue;
				}
				// Keeps only the part after the last '/' or '\', so a full client path such as
				// C:\dir\a.jpg is saved as a.jpg.
				String fileName = filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))+1);
				//扩展名
				String extName = filePath.substring(filePath.lastIndexOf(".")+1);
				if(Arrays.asList(allowExtNames.split(",")).contains(extName)){
					//file.write保存
					try {
						fileItem.write(new File(basePath+File.separator+fileName));
					} catch (Exception e) {
						uploadflg = false;
						e.printStackTrace();
					}
				}else {
					uploadflg = false;
				}
			}
		} catch (FileUploadBase.FileSizeLimitExceededException e) {
			System.out.println("file size is not allowed");
			uploadflg = false;
		} catch (FileUploadException e1) {
			uploadflg = false;
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			uploadflg = false;
			e1.printStackTrace();
		}
		return uploadflg;
	}
}
