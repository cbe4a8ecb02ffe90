/*
 * Reads a text file line by line and hands it to a callback in blocks. The first start lines are
 * skipped, then each call to the handler gets up to size lines joined by '\n'. The current field
 * counts every line consumed by both the skipping and the collecting, and it is never reset.
 */
package com.quavovik.eibs.core.service.instance.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LargeFileHelper {

	private File file;
	
	private int size;
	
	private int start;
	
	private int current;
	
	private String encoding = "utf-8";
	
	/**
	 * Buffer size for the BufferedReader in chars, by default 10 MiB (10 * 1024 * 1024 =
	 * 10485760).
	 */
	private int sz = 1024 * 1024 *10;
	
	private IHandler handler;
	
	public LargeFileHelper(File file, int size, IHandler handler) {
		this.file = file;
		this.size = size;
		this.handler = handler;
	}
	
	public LargeFileHelper(File file, IHandler handler, int size, int start) {
		this.file = file;
		this.size = size;
		this.start = start;
		this.handler = handler;
	}

	public void setPageSize(int size){
		this.size = size;
	}
	
	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
	
	public void setSz(int sz){
		this.sz = sz;
	}
	
	
	public void handle() throws IOException{
		BufferedReader in = null; 
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			in = new BufferedReader(new InputStreamReader(bis, encoding), sz);
			startForReady(in);
			while (in.ready()) {
				handler.handle(collectDataOnce(in));
			}
		} catch (IOException e) {
			throw new IOException("Large file handle exception,", e);
		} catch (Exception e) {
			// Other exceptions, including any thrown by the handler, become a RuntimeException
			// carrying only a fixed message.
			throw new RuntimeException("Large file handle exception, ");
		} finally {
			if (in != null) in.close(); 
		}
		
	}
	
	/**
	 * With size 3 and 7 lines left, handle gets blocks of 3, 3 and 1 lines.
	 */
	private String collectDataOnce(BufferedReader in) throws IOException{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; in.ready() && i < size; i++) {
			if (i > 0) sb.append('\n');
			sb.append(in.readLine());
			current++;
		}
		return sb.toString();
		
	}
	
	private void startForReady(BufferedReader in) throws IOException{
		if (in == null) {
			throw new NullPointerException("Stream file does not exist");
		}
		// With start 5, the handler's first block begins at the sixth line.
		while (current < start && in.ready()){
			in.readLine();
			current++;
		}
	}
	
	public static interface IHandler{
		void handle(String data);
	}
}
