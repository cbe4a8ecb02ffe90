/*
 * Reads cell values from an .xls, .xlsx or .xlsm workbook into string arrays, formatting dates and
 * numbers with per-column patterns. execute pulls the path, the pattern lists and the default
 * patterns from context variables. For filters of type in, it then opens the workbook through
 * initExcel and getWorkbook before calling the parent execute. loadExcel reads a rectangle of a
 * sheet through getSheet and getPattern, giving one String[] per present row, and relies on wb,
 * MAX_SHEET, dates and decimals having been set by initExcel. packField does nothing and
 * getFieldValue returns null.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelFilter extends AbsFilter {
	
	String encoding;
	//excel文件路径
	private String path;
	
	//时间pattern模式字符串，每项格式为 sheet,列,时间模式字符串，多项以|分隔
	private String date_pattern;
		
	//数字pattern模式字符串，每项格式为 sheet,列,数字模式字符串，多项以|分隔
	private String decimal_pattern;
	
	
	/**
	 * SimpleDateFormat pattern used when no entry in dates matches the sheet and column.
	 */
	private String date_default;
	
	/**
	 * DecimalFormat pattern used when no entry in decimals matches the sheet and column.
	 */
	private String decimal_defalut;
	
	/**
	 * Extension after the last dot of path; it decides which POI workbook class opens the file.
	 */
	private String filetype;

	/**
	 * date_pattern and decimal_pattern split on '|', each entry in the form
	 * 'sheet,column,pattern'.
	 */
	private String[] dates=null;
	private String[] decimals=null;
	
	
	private HSSFWorkbook hwb;
	
	private XSSFWorkbook xwb;
	
	private Sheet sheet;
	
	private Workbook wb;
	
	/**
	 * Sheet count of the opened workbook; getSheet returns null for indexes outside
	 * 0..MAX_SHEET-1.
	 */
	private int MAX_SHEET=0;
	
	@Override
	public void execute(Context context) {
		logger.info(context, "############ExcelFilter is begining to runnig.############");
		context.setCurrentInstance(this);	
		propertySaveToContext();
		encoding = filterDef.getEncoding();
		
		path=(String) context.getVariable("path");
		logger.info(context, "Excel Path="+path);
		

		context.setCurrentInstance(this);
		propertySaveToContext();
		
		encoding = filterDef.getEncoding();
		logger.info(context, "Excel Path="+path);
		date_pattern=(String) context.getVariable("date_pattern");
		decimal_pattern=(String) context.getVariable("decimal_pattern");
		
		date_default=(String) context.getVariable("date_default");
		decimal_defalut=(String) context.getVariable("decimal_defalut");
				
		String type = getFilterDef().getType();
		// Only input filters open the workbook; other types leave wb unset.
		if(type.equals("in")){
			initExcel();
		}
	   
		super.execute(context);
		logger.info(context, "ExcelFilter is finished");
	}
    
	@Override
	protected void packField(IFieldDef fieldDef, Object objValue) {
		
	}

	@Override
	public Object getFieldValue(IFieldDef fieldDef) {
		return null;
	}
	
	
	/**
	 * 根据context中的配置初始化excel对象
	 */
	public void initExcel(){
		if(date_pattern!=null){
			 // '0,3,yyyy-MM-dd|0,5,yyyy/MM/dd' becomes two entries, one for each column.
			 dates=date_pattern.split("\\|");			
		}
		if(decimal_pattern!=null){
			 decimals=decimal_pattern.split("\\|");
		}
		int i = path.lastIndexOf(".");
		// '/data/report.xlsx' gives 'xlsx'; this has to be set before getWorkbook, which branches
		// on it.
		filetype = path.substring(i+1);
		wb = getWorkbook(path);
	}
	
	
	public Workbook getWorkbook(String path){
		
		FileInputStream is =null;
		try {
			is = new FileInputStream(new File(path));
			// Any other extension leaves wb and MAX_SHEET unchanged.
			if("xls".equals(filetype)){
				POIFSFileSystem fs = new POIFSFileSystem(is);
				wb = new HSSFWorkbook(fs); 
				MAX_SHEET=wb.getNumberOfSheets();
			}else if("xlsx".equals(filetype)||"xlsm".equals(filetype)){
				wb=new XSSFWorkbook(is);
				MAX_SHEET=wb.getNumberOfSheets();
			}
		} catch (FileNotFoundException e) {
			// Open and read errors are only logged, and the current wb, possibly null, is
			// returned.
			logger.error(context, "file can not find");
			logger.error(context, e);
		} catch (IOException e) {
			logger.error(context, "file io exception");
			logger.error(context, e);
		}finally
        {
            // The stream is closed in every case, after POI has read the file.
            IOUtils.closeQuietly(is);
        }
		return wb;
	}
	
	
	
	/**
	 * Returns the sheet at sheetIndex, or null for a negative index or one at or past MAX_SHEET.
	 */
	public Sheet getSheet(int sheetIndex){
		for(int i=0;i<MAX_SHEET;i++){
			if(sheetIndex==i) return wb.getSheetAt(i);
		}		
		return null;
	}
	public String getPattern(int sheet,int columns,int type){
		String pattern=null;
		// Entries match on the prefix 'sheet,column'; type 1 searches dates, type 2 searches
		// decimals, and any other type returns null. For example, getPattern(0,3,1) with entry
		// '0,3,yyyy-MM-dd' returns 'yyyy-MM-dd'.
		String start=sheet+","+columns;
		if(type==1){
			 if(dates!=null){
				 for(int i=0;i<dates.length;i++){
						String s=dates[i];
						if(s.startsWith(start)) {
							pattern=s.split(",")[2];
							return pattern;
						}
					}
			 }
		}else if(type==2){
			 if(decimals!=null){
				 for(int i=0;i<decimals.length;i++){
					String s=decimals[i];
					if(s.startsWith(start)) {
						pattern=s.split(",")[2];
						return pattern;
					}
				}
			 }
		}

		return pattern;
	}
	/**
	 * 
	 * @param sheetIndex excel sheet index
	 * @param rowOffset the rowOfset in excel
	 * @param rowMax value is -1==> read all data, else to the raw[rowIndex]
	 * @param columnOffset the columnOfset in excel
	 * @param columnCount  value is -1===> read all data in  raw, else to the column[rowIndex]
	 * @return the cell values of each row
	 */
	public List<String[]> loadExcel(int sheetIndex,int rowOffset,int rowMax,int columnOffset,int columnCount){
		logger.info(context, "begin to anylyse excel");
		List<String[]> list=new ArrayList<String[]>();
		sheet=getSheet(sheetIndex);
		
		 // getLastRowNum is the zero-based index of the last row, so rowMax and the row loop use
		 // inclusive indexes.
		 int totalrow=sheet.getLastRowNum();
		 logger.info(context, "[MaxRow]="+(totalrow));
		 // A rowMax past the last row fails with 03111; -1 means read through the last row.
		 if(rowMax>totalrow) throw new InterfaceException("03111","rownumber can not be bigger than the rowMax["+(totalrow)+"].");
		 if(rowMax==-1){
			 rowMax=totalrow;
		 }
		 
		 int rowcolumnCount=0;
			for(int j=rowOffset;j<=rowMax;j++) {
				Row r=sheet.getRow(j);
				if(r==null){
					// Missing rows produce no entry; a missing row at the start moves rowOffset
					// on, so the column range comes from the first row that exists.
					if(j==rowOffset) rowOffset++;
					continue;
				}
				int cellnum=r.getLastCellNum();
				if(j==rowOffset){
					
					if(columnCount>cellnum) throw new InterfaceException("03112","cellnum can not be bigger than the celMax["+cellnum+"].");
					// getLastCellNum is one past the last cell, so -1 reads through the last cell:
					// cells 0..4 give 5, and rowcolumnCount becomes 4. Otherwise columnCount is
					// itself the last inclusive column. The range is fixed here and reused for
					// every later row.
					if(columnCount==-1) rowcolumnCount=cellnum-1;
					if(columnCount!=-1) rowcolumnCount=columnCount;
				}
				
				int i=0;
				
			
				// With columnOffset 1 and rowcolumnCount 4, each array has 4 slots, for columns 1
				// to 4.
				String[] str=new String[rowcolumnCount-columnOffset+1];
				for(int k=columnOffset;k<=(rowcolumnCount);k++) {
					Cell cell=r.getCell(k);
					if(k==26){
						System.out.println("");
					}
					if(cell==null) {
						str[i]=null;
						i++;
						continue;
					}
					// i is the array slot and k the sheet column; blank, error and absent cells
					// become null.
					switch (cell.getCellType()) {
						case Cell.CELL_TYPE_FORMULA: // 取公式   
							// A formula is read as text first; if its result is not text, POI
							// throws IllegalStateException and the numeric path is tried, and if
							// that also fails the slot is null.
							try {   
								str[i] = String.valueOf(cell.getStringCellValue());   
							} catch (IllegalStateException e) {   
								String pattern=null;
								try{
									str[i] = String.valueOf(cell.getNumericCellValue());  
									if (HSSFDateUtil.isCellDateFormatted(cell)) {   
										
										// 如果是Date类型则，转化为Data格式   
										Date d= cell.getDateCellValue();
										
										
										// Patterns are looked up by the sheet column k, not the
										// slot i.
										pattern=getPattern(sheetIndex,k,1);
										if(pattern==null) pattern=date_default;
										DateFormat formater = new SimpleDateFormat(pattern);   
										str[i] = formater.format(d);
									} else   
									{                       
										// 取得当前Cell的数值   
										//整数  小数
										pattern=getPattern(sheetIndex,k,2);
										
										if(pattern==null) pattern=decimal_defalut;
										DecimalFormat df = new DecimalFormat(pattern);   
										str[i] = df.format(cell.getNumericCellValue());					
										
									}  
								}catch(IllegalStateException e1){
									str[i] = null;
								}   
							
								
							}    
							i++;
							break;   
						case Cell.CELL_TYPE_NUMERIC: // 数值   
						{
								String pattern=null;
								// Date-formatted numbers use the column's date pattern or
								// date_default; other numbers use its decimal pattern or
								// decimal_defalut, so 1234.5 with '#,##0.00' gives '1,234.50'.
								if (HSSFDateUtil.isCellDateFormatted(cell)) {   
									
									// 如果是Date类型则，转化为Data格式   
									Date d= cell.getDateCellValue();
									
									
									pattern=getPattern(sheetIndex,k,1);
									if(pattern==null) pattern=date_default;
									DateFormat formater = new SimpleDateFormat(pattern);   
									str[i] = formater.format(d);
								} else   
								{                       
									// 取得当前Cell的数值   
									//整数  小数
									pattern=getPattern(sheetIndex,k,2);
									
									if(pattern==null) pattern=decimal_defalut;
									DecimalFormat df = new DecimalFormat(pattern);   
									str[i] = df.format(cell.getNumericCellValue());					
									
								}    
								i++;
							break;   
						}   
						case Cell.CELL_TYPE_STRING: // 字符串   
							str[i] = cell.getStringCellValue();  
							i++;
							break;   
						case Cell.CELL_TYPE_BOOLEAN: // Boolean   
							str[i] = String.valueOf(cell.getBooleanCellValue());  
							i++;
							break;   
						case Cell.CELL_TYPE_BLANK: // 空值   
							str[i] =null;  
							i++;
							break;   
						case Cell.CELL_TYPE_ERROR: // 故障   
							str[i] =null;  
							i++;
							break;   
					}   
				}  	
				 
				list.add(str);
		}
		
			for (int j = 0; j < list.size(); j++) {
				String[] ss = list.get(j);
				StringBuffer sb = new StringBuffer();
				for (int l = 0; l < ss.length; l++) {
					sb.append(ss[l] + ",");
				}
			}
		return list;
		}
	
	
	/**
	 * Reads sheet 0, rows 0 to 8 and columns 0 to 18, and prints each row.
	 */
	public static void main(String[] args) {
		ExcelFilter excelFilter = new ExcelFilter();
		
		excelFilter.initExcel();
		List<String[]> list = excelFilter.loadExcel(0, 0,8, 0,18);
		if (list != null) {
			for (String[] strings : list) {
				for (int i = 0; i < strings.length; i++) {
					System.out.print(strings[i]+", ");
				}
				System.out.println(".....");
			}
		}
	}
}
