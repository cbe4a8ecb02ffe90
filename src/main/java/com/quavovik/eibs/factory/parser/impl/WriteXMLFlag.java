/*
 * Rewrites a dom4j document, or an element's owning document, over the file behind a URL while
 * keeping that file's previous modification time. It also carries an overwrite flag that callers
 * can only raise.
 */
package com.quavovik.eibs.factory.parser.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class WriteXMLFlag{
    public boolean overwrite = false;

    public void setOverwrite(boolean overwrite){
        // Logical OR makes the flag sticky: once it is true, later calls with false leave it true.
        this.overwrite = this.overwrite || overwrite;
    }

    public void writeXML(URL path, Object doc) {
        XMLWriter writer = null;  
        FileOutputStream fos = null;
        // FileUtils.toFile returns null for non-file URLs, so the path must be a file: URL.
        File f = FileUtils.toFile(path);
        long l = f.lastModified();
        try{
        	fos = new FileOutputStream(f);
        	writer = new XMLWriter(fos);
        	if(doc instanceof Document){
        		writer.write(doc);
        	}else if(doc instanceof Element){
        		writer.write(((Element)doc).getDocument());
        	}else{
                throw new RuntimeException("dynamic encrypt, wrong parameter type.");
        	}
        }catch(IOException e){
            throw new RuntimeException("dynamic encrypt, rewriting file failed.",e);	
        }finally{
            try {
	            if(writer != null) {
	                writer.close();
	            }
	            if(fos != null) {
	                fos.close();
	            }
            } catch (IOException e) {
            	throw new RuntimeException("dynamic encrypt, rewriting file failed.",e);
            }
        }
        // Restoring the timestamp after the streams close keeps the rewrite from showing up in
        // checks based on modification time.
        f.setLastModified(l);
	}
}
