/*
 * Builds a 3D bar chart from a category dataset filled during construction. Each data entry maps
 * either a category string to a number, placed in one unnamed series, or a two-string array of
 * category and series to a number. createChart takes the axis names from the model's label array.
 */
package com.quavovik.eibs.core.service.chart.impl;

import com.quavovik.eibs.core.service.chart.BaseChartBuilder;
import com.quavovik.eibs.core.service.chart.ChartModel;

import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 描绘柱状图的负责类
 * 
 */
public class BarChartBuilder extends BaseChartBuilder {
	/**
	 * Field initialisers run after super returns but before the constructor body calls fillData,
	 * so this exists when entries arrive.
	 */
	private DefaultCategoryDataset dataset = new DefaultCategoryDataset();

    public BarChartBuilder(ChartModel model) {
        super(model);

        // 初始化对象：数据填充
        fillData();
    }

    @Override
    protected JFreeChart createChart() {
    	
    	String[] label = this.getModel().getLabel();
    	
        // label[0] names the category axis when present, and label[1] names the value axis only
        // when the array has exactly two elements, so {"Month"} leaves the value axis unlabeled.
        JFreeChart chart = ChartFactory.createBarChart3D(this.getModel()
                .getTitle(),(label!=null&&label.length>=1?label[0]:null),(label!=null&&label.length==2?label[1]:null), dataset);
       
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.getDomainAxis();

        CategoryItemRenderer renderer = plot.getRenderer();
        renderer.setBaseItemLabelsVisible(true);
        // The cast holds because the 3D renderer used by createBarChart3D extends BarRenderer.
        BarRenderer barRenderer = (BarRenderer) renderer;

        // Leaves 20% of each category's width as gaps between the bars inside it.
        barRenderer.setItemMargin(0.2);

        return chart;
    }

    @Override
    protected void fillSingleData(Map.Entry<?, ?> entry) {
        Object value = entry.getValue();
        Object key = entry.getKey();

        // A null key fails both instanceof tests and is rejected here.
        if (!isNumeric(value) || (!(key instanceof String[]) && !(key instanceof String))) {
            throw new IllegalArgumentException("Data type of bar chart is wrong.");
        }

        // Map key 为string 类型 classname, value 为数字
        if (key instanceof String) {
            String category = key == null ? "" : (String) key;
            // Example: entry ("Jan", 5) adds 5.0 to series "" at category "Jan"; a repeated row
            // and column pair overwrites the earlier value.
            dataset.addValue(Double.valueOf(value.toString()), "", category);
        }

        // Map key 为string 数组类型 [classname, seriesname], value 为数字
        if (key instanceof String[]) {
            String[] category = (String[]) key;

            if (category.length != 2) {
                throw new IllegalArgumentException("Data number of bar chart is wrong.");
            }

            // Element 1 is the series and element 0 the category, so {"Jan","Sales"} with 5 adds
            // 5.0 to Sales at Jan; null elements become empty names.
            dataset.addValue(Double.valueOf(value.toString()),
                    category[1] == null ? "" : category[1],
                    category[0] == null ? "" : category[0]);
        }
    }
}
