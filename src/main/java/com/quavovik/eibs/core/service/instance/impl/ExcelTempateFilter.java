/*
 * Writes field values into a template workbook passed in as the context object, placing each value
 * below the template's content. execute accepts only output filters. It takes the first sheet and
 * records its last row, that row's first cell and that cell's style as the origin and the default
 * style. packField then writes each value at offsets from that origin. The workbook is changed in
 * place, so the caller reads the result back from the context object.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.util.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel模板对象过滤器，该过滤器负责将excel模板通过过滤器链向后台传递饶处理。
 * 使用该过滤器需要在调用该过滤器前对excel模板进行初始化动作。如：
 * <pre>
 * Context context=null;
 * FileInputStream fi = new FileInputStream("");
 * InputStream in = new BufferedInputStream(fi);
 * POIFSFileSystem fileSystem = new POIFSFileSystem(in);
 * Workbook wb = new HSSFWorkbook(fileSystem);
 * context=new Context();
 * context.setObject(wb);
 * 
 * service.Execute(context);
 * 
 * FileOutputStream fo = new FileOutputStream(OUTPUUT_EXCEL_PATH);
 * Workbook wb=context.getObject()
 * if(wb instanceof HSSFWorkbook)
 *     ((HSSFWorkbook)wb).write(fo);
 * else if(wb instanceof XSSFWorkbook)
 *     ((XSSFWorkbook)wb).write(fo);
 * fo.flush();
 * fo.close();
 * </pre>
 *
 */
public class ExcelTempateFilter extends AbsFilter {

	private Workbook wb;
	private Sheet sheet;
	/**
	 * Index of the template's last row when execute ran; offsets count from the row after it.
	 */
	private int currentLastRowIndex;
	private int currentFirstCellIndex;
	/**
	 * Style of the first cell in the template's last row, used for values with no tag.
	 */
	private CellStyle defaultCellStyle;
	@Override
	public void execute(Context context) {
		context.setCurrentInstance(this);
		String type = getType();
		if(!"out".equals(type)){
			throw new InterfaceException("03401","不支持的操作类型");
		}
		Object content = context.getObject();
		if(content==null||!(content instanceof Workbook)){
			throw new InterfaceException("03402","缺少poi workbook对象");
		}
		wb = (Workbook)content;
		sheet = wb.getSheetAt(0);//目前只支持第一页
		currentLastRowIndex = sheet.getLastRowNum();
		// This row and its first cell must exist, or the calls that follow fail.
		Row row = sheet.getRow(currentLastRowIndex);
		currentFirstCellIndex = row.getFirstCellNum();
		Cell cell = row.getCell(currentFirstCellIndex);
		defaultCellStyle = cell.getCellStyle();
		
		super.execute(context);
	}
	
	@Override
	public Object getFieldValue(IFieldDef fieldDef) throws Exception {
		return null;
	}

	
	@Override
	protected void packField(IFieldDef fieldDef, Object fieldValue) {
		String etag = elParser.getExPression(context,fieldDef.getEtag(), null).toString();
		boolean defaultStyle = true;
		if(!StringUtil.isEmpty(fieldDef.getTag())){
			defaultStyle = false;
		}
		int yIndex=0;
		int xIndex=0;
		// The etag evaluates to 'y,x' offsets: with last row 9, first cell 2 and etag '0,1', the
		// value goes to row 10, column 3.
		String[] targetIndexs = etag.split(",");
		if(targetIndexs.length<2){
			throw new InterfaceException("03404","etag坐标数据格式错误");
		}
		try{
			yIndex = Integer.valueOf(targetIndexs[0]);
			xIndex = Integer.valueOf(targetIndexs[1]);
		}catch(NumberFormatException e){
			throw new InterfaceException("03403","坐标转换数字异常",e);
		}
		int currentYIndex = currentLastRowIndex+yIndex+1;
		int currentXIndex = currentFirstCellIndex+xIndex;
		Row row = sheet.getRow(currentYIndex);
		if(row==null){
			row = sheet.createRow(currentYIndex);
		}
		// The value is always written as text from toString.
		Cell cell = row.createCell(currentXIndex);
		cell.setCellValue(fieldValue.toString());
		Cell styleCell=null;
		if(defaultStyle){
			cell.setCellStyle(defaultCellStyle);
		}else{
			// A tag gives 'y,x' offsets in the same system as etag; the row and cell there must
			// already exist, and their style is copied onto the new cell.
			String tag = elParser.getExPression(context,fieldDef.getTag(), null).toString();
			String[] sourceIndexs = tag.split(",");
			if(sourceIndexs.length!=0&&sourceIndexs.length<2){
				throw new InterfaceException("03404","tag坐标数据格式错误");
			}
			try{
				yIndex = Integer.valueOf(sourceIndexs[0]);
				xIndex = Integer.valueOf(sourceIndexs[1]);
			}catch(NumberFormatException e){
				throw new InterfaceException("03403","坐标转换数字异常",e);
			}
			currentYIndex = currentLastRowIndex+yIndex+1;
			currentXIndex = currentFirstCellIndex+xIndex;
			row = sheet.getRow(currentYIndex);
			styleCell = row.getCell(currentXIndex);
			cell.setCellStyle(styleCell.getCellStyle());
		}
	}
}
