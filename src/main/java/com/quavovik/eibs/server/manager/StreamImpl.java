/*
 * Wraps a single input stream, opened from a file or supplied by the caller, as a read-only
 * IStream. Writing, value, name and type operations throw UnsupportedOperationException, and the
 * compressed input is null. close releases the secondary stream if one is set, then the main one.
 */
package com.quavovik.eibs.server.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;

public class StreamImpl implements IStream {

	InputStream is;

	InputStream bzis;

	private StreamImpl() {

	}

	/**
	 * Opens the file at once; a missing file fails here, and the caller must call close to release
	 * it.
	 */
	public StreamImpl(File file) throws IOException {
		is = new FileInputStream(file);
	}

	/**
	 * The stream is used as given, and close will close it.
	 */
	public StreamImpl(InputStream is) {
		this.is = is;
	}

	public InputStream getInputStream() throws IOException {
		return is;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Callers must handle null here.
	 */
	public InputStream getCompressedInputStream() throws IOException {
		return null;
	}

	public OutputStream getCompressedOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reports empty when available() returns 0 or throws; a closed FileInputStream, for example,
	 * throws and therefore counts as empty.
	 */
	public boolean isEmpty() {
		try {
			if (is.available() == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public String getValue() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String setValue(String value) {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	public String getType() {
		throw new UnsupportedOperationException();
	}

	public void setType(String type) {
		throw new UnsupportedOperationException();
	}

	public void close() {
		if (bzis != null) {
			IOUtils.closeQuietly(bzis);
		}
		bzis = null;

		IOUtils.closeQuietly(is);
	}

}
