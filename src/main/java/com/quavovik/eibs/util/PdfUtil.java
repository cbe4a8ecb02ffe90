/*
 * Loads the PDF with PDFBox, reads its page count and closes the document through
 * try-with-resources; any IOException from loading is rethrown unchecked with the path in its
 * message.
 */
package com.quavovik.eibs.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * PDF 工具类（PDFBox）
 */
public class PdfUtil {

	/**
	 * 获取pdf文件页数
	 * 
	 * @param path pdf 文件路径
	 * @throws UncheckedIOException 文件不存在或不是有效的pdf
	 */
	public static int getPdfPageCount(String path) {
		try (PDDocument document = PDDocument.load(new File(path))) {
			return document.getNumberOfPages();
		} catch (IOException e) {
			throw new UncheckedIOException("can not read pdf file [" + path + "]", e);
		}
	}
}
