package com.quavovik.eibs.core.service.chart;

import java.util.Map;

/**
 * 图表数据模型：标题、坐标轴标签、图片尺寸及数据。
 * <pre>
 * 数据按图表类型组织：
 *   柱状图 bar：key 为分类名 String 或 [分类名, 系列名] String[]，value 为数字
 *   折线图 line：key 为系列名 String，value 为点的 List，每个点为数字数组 [x, y]
 *   饼图 pie：key 为分类名 String，value 为数字
 * </pre>
 */
public class ChartModel {

	private String title;

	/** 坐标轴标签：[横轴标签, 纵轴标签] */
	private String[] label;

	private Map<?, ?> datas;

	/** 图片宽度（像素），缺省600 */
	private int width = 600;

	/** 图片高度（像素），缺省400 */
	private int height = 400;

	public ChartModel(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String[] getLabel() {
		return label;
	}

	public void setLabel(String[] label) {
		this.label = label;
	}

	public Map<?, ?> getDatas() {
		return datas;
	}

	public void setDatas(Map<?, ?> datas) {
		this.datas = datas;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
