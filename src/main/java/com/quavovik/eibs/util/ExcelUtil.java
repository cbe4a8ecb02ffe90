/*
 * Writes lists of rows into an Excel workbook, one sheet per list, as .xlsx through XSSF or .xls
 * through HSSF, then writes and closes the given stream. The stream overload creates the sheets,
 * the list overload turns each element into a row, and the single-value overload fills one cell
 * and returns the next column index. Array rows keep element order and map rows follow the map's
 * key iteration order.
 */
package com.quavovik.eibs.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil
{

	/**
	 * 将单个值写入行中的单元格
	 * @param o
	 * @param row
	 * @param cellIndex
	 * @return 下一个单元格下标
	 */
	private static final int unloadExcel(Object o, Row row, int cellIndex)
	{
		Cell cell = row.createCell(cellIndex);
		// Numbers become numeric cells through doubleValue, so a Long above 2^53 loses precision;
		// all other values, including null, become string cells.
		if (o != null && o instanceof Number)
		{
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			cell.setCellValue(((Number) o).doubleValue());
		} else
		{
			cell.setCellType(Cell.CELL_TYPE_STRING);
			if (o != null && !(o instanceof String))
			{
				cell.setCellValue(o.toString());
			} else
			{
				// Reached for Strings and for null, so a null value is stored as a null string.
				cell.setCellValue((String) o);
			}
		}
		cellIndex++;
		return cellIndex;
	}

	/**
	 * 将数据输出到Excel中
	 * @param list
	 * @param sheet
	 */
	private static final void unloadExcel(List list, Sheet sheet)
	{
		int rowIndex = 0;
		for (Object o : list)
		{
			// The row index advances for every element, so an element that is neither an array nor
			// a Map still leaves an empty row in its place.
			Row row = sheet.createRow(rowIndex);
			int cellIndex = 0;
			if (o instanceof Object[])
			{
				for (Object obj : (Object[]) o)
				{
					cellIndex = unloadExcel(obj, row, cellIndex);
				}
			} else if (o instanceof Map)
			{
				Map map = (Map) o;
				for (Object key : map.keySet())
				{
					cellIndex = unloadExcel(map.get(key), row, cellIndex);
				}
			}
			rowIndex++;
		}
	}

	/**
	 * 将数据输出到Excel中
	 * @param lists
	 * @param names
	 * @param outputStream
	 * @param xlsx
	 */
	public static final void unloadExcel(List[] lists, String[] names, OutputStream outputStream, boolean xlsx)
	{
		// names[i] pairs with lists[i], so names must be at least as long as lists.
		Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		try
		{
			for (int i = 0; i < lists.length; i++)
			{
				List list = lists[i];
				String name = names[i];
				Sheet sheet = StringUtil.isEmpty(name) ? workbook.createSheet() : workbook.createSheet(name);
				unloadExcel(list, sheet);
			}
			workbook.write(outputStream);
			outputStream.flush();
			// The stream is closed here, so the caller cannot write to it afterwards.
			outputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 将数据输出到Excel中
	 * @param list
	 * @param pathname
	 * @param xlsx
	 */
	public static final void unloadExcel(List list, String pathname, boolean xlsx) throws FileNotFoundException
	{
		OutputStream oStream = new FileOutputStream(new File(pathname));
		// The single-slot names array holds null, which is handed on as the sheet name.
		unloadExcel(new List[] { list }, new String[1], oStream, xlsx);
	}

	public static void main(String[] args) throws FileNotFoundException
	{
		List<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < 100000; i++)
		{
			list.add(new Object[] { "abc", "def" });
			list.add(new Object[] { "abc1", "def1" });
		}
		// Writes 200000 two-column rows as .xlsx.
		unloadExcel(list, "d:/1.xls", true);
	}
}
