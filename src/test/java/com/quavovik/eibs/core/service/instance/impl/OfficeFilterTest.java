/*
 * Writes small xls and xlsx workbooks with POI into the inherited temporary folder tmp, then runs
 * the filter_office transactions through the inherited helpers ok and fail. The checks cover rows
 * read back as text, a cell written to an output workbook, rows a template adds after the last
 * row, the size of PNG charts, and the error code each bad input yields.
 */
package com.quavovik.eibs.core.service.instance.impl;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** ExcelFilter (+ util/ExcelUtil), ExcelTempateFilter, ChartFilter: cfg/main/filter_office.xml */
public class OfficeFilterTest extends FilterTestBase {
	/** 表头 + 一行: 文本, 日期(有格式), 小数(有格式), 整数(缺省格式), 日期(缺省格式) */
	File book(Workbook w, String name) throws Exception {
		// Both date cells share this style. The two different texts expected for them, 2024-01-02
		// and 20240102, come from the reading side, not from the file.
		CellStyle d = w.createCellStyle();
		d.setDataFormat(w.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		Sheet s = w.createSheet();
		s.createRow(0).createCell(0).setCellValue("head");
		Row r = s.createRow(1);
		// Month 0 is January, so the date is 2 January 2024.
		Date day = new GregorianCalendar(2024, 0, 2).getTime();
		r.createCell(0).setCellValue("A");
		r.createCell(1).setCellValue(day);
		r.getCell(1).setCellStyle(d);
		r.createCell(2).setCellValue(12.5);
		r.createCell(3).setCellValue(3);
		r.createCell(4).setCellValue(day);
		r.getCell(4).setCellStyle(d);
		// newFile refuses a name that already exists, so each call needs a fresh name.
		File f = tmp.newFile(name);
		try (OutputStream o = new FileOutputStream(f)) {
			w.write(o);
		}
		return f;
	}

	@Test
	public void excelReadsXlsAndXlsxWithPatternsAndWritesThroughExcelUtil() throws Exception {
		File out = new File(tmp.getRoot(), "out.xlsx");
		// Both formats must give the same row; out.xlsx is rewritten on each pass.
		for (File in : new File[] { book(new HSSFWorkbook(), "in.xls"), book(new XSSFWorkbook(), "in.xlsx") }) {
			List<?> rows = (List<?>) ok("filter_office", "excel", in.getPath(), out.getPath());
			assertEquals(1, rows.size());
			assertEquals("[A, 2024-01-02, 12.50, 3, 20240102]", Arrays.toString((Object[]) rows.get(0)));
			try (Workbook w = new XSSFWorkbook(new FileInputStream(out))) {
				assertEquals("12.50", w.getSheetAt(0).getRow(0).getCell(2).getStringCellValue());
			}
		}
		// 行数超出 (loadExcel 的 03111 经 EL 调用包装为 04001)
		assertEquals("04001", fail("filter_office", "excelRows", book(new HSSFWorkbook(), "x.xls").getPath()));
	}

	@Test
	public void excelSkipsMissingRowsAndKeepsErrorCellsInPlace() throws Exception {
		File out = new File(tmp.getRoot(), "out2.xlsx");
		for (Workbook w : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() }) {
			Sheet s = w.createSheet();
			s.createRow(0).createCell(0).setCellValue("head");
			// Rows 1 and 3 are absent and column B holds a DIV0 error. The reader must skip the
			// gaps and keep E in the third position, with null where the error cell is.
			Row r = s.createRow(2); // 行 1、3 不存在
			r.createCell(0).setCellValue("A");
			r.createCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
			r.createCell(2).setCellValue("B");
			r = s.createRow(4);
			r.createCell(0).setCellValue("C");
			r.createCell(1).setCellValue("D");
			r.createCell(2).setCellValue("E");
			File f = tmp.newFile();
			try (OutputStream o = new FileOutputStream(f)) {
				w.write(o);
			}
			// The written file is renamed so its extension matches the workbook format.
			File in = new File(f.getPath() + (w instanceof HSSFWorkbook ? ".xls" : ".xlsx"));
			f.renameTo(in);
			List<?> rows = (List<?>) ok("filter_office", "excel", in.getPath(), out.getPath());
			assertEquals(2, rows.size());
			assertEquals("[A, null, B]", Arrays.toString((Object[]) rows.get(0)));
			assertEquals("[C, D, E]", Arrays.toString((Object[]) rows.get(1)));
		}
	}

	@Test
	public void excelTemplateFillsRowsAfterTheLastRow() {
		Workbook w = new HSSFWorkbook();
		Row h = w.createSheet().createRow(0);
		CellStyle right = w.createCellStyle();
		right.setAlignment(HorizontalAlignment.RIGHT);
		h.createCell(0).setCellValue("sku");
		h.createCell(1).setCellValue("qty");
		h.getCell(1).setCellStyle(right);
		// Fills row 1 below the header with A, 2 and x, and column 1 carries the header's right
		// alignment.
		ok("filter_office", "tpl", w, "0,2");
		Row r = w.getSheetAt(0).getRow(1);
		assertEquals("A2x", "" + r.getCell(0) + r.getCell(1) + r.getCell(2));
		assertEquals(HorizontalAlignment.RIGHT, r.getCell(1).getCellStyle().getAlignmentEnum());
		// The remaining calls check one code per bad input: column list 1, non-numeric columns, a
		// string in place of a workbook, and the tplIn transaction.
		assertEquals("03404", fail("filter_office", "tpl", w, "1"));
		assertEquals("03403", fail("filter_office", "tpl", w, "a,b"));
		assertEquals("03402", fail("filter_office", "tpl", "str", "0,0"));
		assertEquals("03401", fail("filter_office", "tplIn"));
	}

	@Test
	public void chartsArePngOfTheConfiguredSize() throws Exception {
		Map<Object, Object> bar = new LinkedHashMap<Object, Object>();
		bar.put("Jan", 3);
		// A bar key may be a plain string or a String[] pair.
		bar.put(new String[] { "Feb", "b" }, 4.5);
		Map<String, Object> line = Collections.<String, Object>singletonMap("s",
				Arrays.asList(new Integer[] { 1, 2 }, new Double[] { 2.0, 5.0 }));
		// Each entry is the chart type followed by its data map.
		Object[][] charts = { { "bar", bar }, { "line", line }, { "pie", Collections.singletonMap("a", 1) } };
		for (Object[] c : charts) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) ok("filter_office", "chart", c)));
			assertEquals(320, img.getWidth());
			assertEquals(240, img.getHeight());
		}
		// A non-numeric value and an unknown chart type both give 03201.
		assertEquals("03201", fail("filter_office", "chart", "pie", Collections.singletonMap("a", "x")));
		assertEquals("03201", fail("filter_office", "chart", "radar", bar));
	}
}
