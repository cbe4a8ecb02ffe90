/*
 * Builds an XY line chart in which each data entry becomes one named series. The key is the series
 * name and the value is a list of two-element numeric arrays giving x and y, added in list order.
 * createChart then adds panning, filled point markers and whole-number ticks on the y axis.
 */
package com.quavovik.eibs.core.service.chart.impl;

import com.quavovik.eibs.core.service.chart.BaseChartBuilder;
import com.quavovik.eibs.core.service.chart.ChartModel;

import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LineChartBuilder extends BaseChartBuilder {
    /**
     * Already initialised when the constructor calls fillData, since field initialisers run right
     * after super returns.
     */
    private XYSeriesCollection collection = new XYSeriesCollection();

    public LineChartBuilder(ChartModel model) {
        super(model);

        // 初始化对象：数据填充
        fillData();
    }

    @Override
    protected JFreeChart createChart() {
    	
    	String[] label = this.getModel().getLabel();
        // label[0] names the x axis when present and label[1] the y axis only with exactly two
        // labels; the trailing flags turn legend and tooltips on and URLs off.
        JFreeChart chart = ChartFactory.createXYLineChart(this.getModel()
                .getTitle(), (label!=null&&label.length>=1?label[0]:null),(label!=null&&label.length==2?label[1]:null),
                collection, PlotOrientation.VERTICAL, true, true, false);

        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setDomainPannable(true);
        plot.setRangePannable(true);//设置是否允许动态横向或竖向移动
        // 获取线条对象
        XYLineAndShapeRenderer xyLine = (XYLineAndShapeRenderer) plot
                .getRenderer();
        xyLine.setBaseShapesVisible(true);
        xyLine.setBaseShapesFilled(true);
        // 设置纵轴刻度为整数
        NumberAxis na = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the y-axis ticks on whole numbers even when the values are
        // fractional.
        na.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        return chart;
    }

    @Override
    protected void fillSingleData(Map.Entry<?, ?> entry) {
        Object value = entry.getValue();
        Object key = entry.getKey();

        // The value must be a List and the key a String; a null key is rejected here.
        if (!(value instanceof List) || !(key instanceof String)) {
            throw new IllegalArgumentException("Data type of broken line chart is wrong.");
        }

        List<?> points = (List<?>) value;
        XYSeries series = new XYSeries((String) key);
        for (Object p : points) {
            // Each point must be an Integer[], Double[] or Float[], so an Object[] or int[] pair
            // is rejected.
            if (!isNumericArray(p)) {
                throw new IllegalArgumentException("Data type of broken line chart is wrong.");
            }

            Object[] point = (Object[]) p;
            // Exactly two elements are required: {1, 3} becomes x=1.0, y=3.0, while a null element
            // throws NullPointerException at toString.
            if (point.length != 2) {
                throw new IllegalArgumentException("Data number of broken line chart is wrong.");
            }

            // 每个点为数字数组类型 [x,y]
            series.add(Double.valueOf(point[0].toString()),
                    Double.valueOf(point[1].toString()));

        }

        // An empty list still adds a series, one with no points.
        collection.addSeries(series);
    }
}
