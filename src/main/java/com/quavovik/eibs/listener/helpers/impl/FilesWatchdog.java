/*
 * Polls a list of configuration locations for XML files whose last-modified time is newer than
 * recorded, groups the changed names by location and passes them to the subclass's doOnChange. A
 * location is a single XML file, a folder whose direct XML children are checked, or cfg/main,
 * which is searched recursively and keyed by relative path. checkAndConfigure only detects
 * changes; the subclass must call updateMap to record new timestamps, or the same files are
 * reported on every poll.
 */
package com.quavovik.eibs.listener.helpers.impl;

import com.quavovik.eibs.el.CommonFunctionUtils;
import com.quavovik.eibs.listener.helpers.Watchdog;
import com.quavovik.eibs.server.manager.EibsServiceHandle;
import com.quavovik.eibs.util.XmlUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class FilesWatchdog extends Watchdog {
	
	protected List<String> pathnames;
	
	boolean interrupted = false;
	
	/**
	 * Last seen modification time per file key: the bare file name, or the path relative to
	 * cfg/main for main files.
	 */
	protected Map<String, Long> lastModifMap = new HashMap<String, Long>();
	
	protected EibsServiceHandle eibsServiceHandle;
	
	protected FilesWatchdog(List<String> pathnames, Logger log){
		super(log);
		this.pathnames = pathnames;
		// The first scan runs during construction, and with an empty map every XML file found
		// counts as modified.
		checkAndConfigure();
	}
	
	protected void updateMap(List<String> pathnames){
		File file = null;
		URL url = null;
		
		for(String pathname: pathnames){
			
			url = CommonFunctionUtils.getCommonURL(pathname);
			
			if(url == null){
				continue;
			}
			
			// URL.getFile returns the path still escaped, so it is decoded before use as a file
			// path.
			file = new File( CommonFunctionUtils.decodeURL(url.getFile()));
			
			if(file.isDirectory()){
				//if the dir is main, get all the sub xml files recursively.
				if(!pathname.equals("cfg/main")){
					for(File f: file.listFiles()){
						
						if(f.getAbsolutePath().endsWith(".xml")){
							long l = f.lastModified();
							String filename = f.getName();
							
							addToLastModifMap(filename, l, f);
						}
					}
				}else{
					Collection<File> mainFiles = XmlUtil.getAllFile("cfg/main");
					
					for(File f: mainFiles){
						if(f.getAbsolutePath().endsWith(".xml")){
							
							long l = f.lastModified();
							String filename = XmlUtil.getRelativeName(f,"cfg/main");
							addToLastModifMap(filename, l, f);
						}
					}
					
				}
			
				
			}
			
			if(file.isFile() && file.getAbsolutePath().endsWith(".xml")){
				long l = file.lastModified();
				String filename = file.getName();
				lastModifMap.put(filename, l);
			}	
		}
	}
	
	/**
	 * Logs and stores the timestamp only for a new key or a file that isModified reports as newer;
	 * unchanged files leave the map as is.
	 */
	public void addToLastModifMap(String filename, long l, File f){						
		if(!lastModifMap.containsKey(filename)){
			
			log.info("[hot deploy]added: "+filename);
			lastModifMap.put(filename, l);
			
		}else if(isModified(f)){
		
			log.info("[hot deploy]updated: "+ filename);
			lastModifMap.put(filename, l);
		}
	}
	

	protected abstract void doOnChange(Map<String, List<String>> changedFileMap);

	public void checkAndConfigure(){
			
		File file = null;
		
		URL url = null;
		
		Map<String, List<String>> changedFileMap = new HashMap<String, List<String>>();
		
		for(String pathname: pathnames){
			//1 get path of configure file
			url = CommonFunctionUtils.getCommonURL(pathname);
			
			if(url == null){
				continue;
			}
			
			file = new File( CommonFunctionUtils.decodeURL(url.getFile()));

			if(file.isDirectory()){
				//if the dir is main, get all the sub xml files recursively.
				if(!pathname.equals("cfg/main")){
					for(File f: file.listFiles()){
						
						if(f.getAbsolutePath().endsWith(".xml") && isModified(f)){

							addChangedFile(changedFileMap, pathname,f.getName());
							
						}
					}
				}else{
					Collection<File> mainFiles = XmlUtil.getAllFile("cfg/main");
					
					for(File f: mainFiles){
						if(f.getAbsolutePath().endsWith(".xml") && isModified(f)){
							
							addChangedFile(changedFileMap, pathname, XmlUtil.getRelativeName(f,"cfg/main"));
						}
					}
					
				}
			
				
			}
			
			if(file.isFile() && file.getAbsolutePath().endsWith(".xml") && isModified(file)){
					addChangedFile(changedFileMap, pathname, file.getName());
			}	
		}
		// doOnChange is called only when at least one file changed.
		if(changedFileMap.size() > 0){
			doOnChange(changedFileMap);
		}
	}
	
	/**
	 * Groups file names under the location they were found in, creating the list on first use;
	 * duplicate names are not checked.
	 */
	public void addChangedFile(Map<String, List<String>> changedMap, String path, String filename){
		if(!changedMap.containsKey(path)){
			List<String> fileNames = new ArrayList<String>();
			fileNames.add(filename);
			changedMap.put(path, fileNames);
		}else{
			changedMap.get(path).add(filename);
		}
	}
	

	/**
	 * @param file
	 * @return true if file was modified.
	 */
	protected boolean isModified(File file) {
		
		long l = file.lastModified(); // this is the new one
		String filename = file.getName();
		filename = XmlUtil.getRelativeName(file,"cfg/main");
		
		// A key never seen counts as modified; otherwise only a strictly newer time does. For
		// example, recorded 1000 and file 1500 gives true, while 1000 gives false.
		if(!lastModifMap.containsKey(filename)){
			return true;
			
		}else if (l > lastModifMap.get(filename)){
			return true;
			
		}else {
			return false;
		}
		
	}
	

	public EibsServiceHandle getEibsServiceHandle() {
		return eibsServiceHandle;
	}

	public void setEibsServiceHandle(EibsServiceHandle eibsServiceHandle) {
		this.eibsServiceHandle = eibsServiceHandle;
	}
}
