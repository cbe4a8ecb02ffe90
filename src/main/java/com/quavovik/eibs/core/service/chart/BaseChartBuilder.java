/*
 * Shared rendering pipeline for chart builders: a subclass fills its own dataset from the model's
 * data map through fillData, which hands every entry to fillSingleData. Later, generate installs a
 * JFreeChart theme, asks the subclass for a chart through createChart and encodes that chart as
 * PNG bytes sized by the model's width and height. Subclasses supply the entry checks and the
 * chart type.
 */
package com.quavovik.eibs.core.service.chart;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;

/**
 * 图表生成器基类
 */
public abstract class BaseChartBuilder implements IChartBuilder {

    /**
     * Supplies title, labels, data and image size; it is read by generate, fillData and the
     * subclasses.
     */
    private ChartModel model;

    public BaseChartBuilder(ChartModel model) {
        this.model = model;
    }

    protected ChartModel getModel() {
        return model;
    }

    protected void setModel(ChartModel model) {
        this.model = model;
    }

    @Override
    public byte[] generate() throws IOException {
        // 新建一个字节数组输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Any IOException from PNG encoding is rewrapped with a fixed message, while runtime
        // failures from createChart pass through unchanged.
        try {
            // 描绘图表前处理乱码问题
            desolveMessyCode();

            // createChart(***)抽象方法，由子类实现
            JFreeChart chart = createChart();

            // 将图像写入outputstream
            ChartUtilities.writeChartAsPNG(baos, chart, model.getWidth(),
                    model.getHeight());

            // 关闭输出流
            baos.close();
        } catch (IOException e) {
            throw new IOException("Image create exception.", e);
        }

        // Closing a ByteArrayOutputStream leaves its buffer readable, so the bytes written before
        // close are still returned.
        return baos.toByteArray();
    }

    @Override
    public void fillData() {
        // A null data map leaves the dataset empty rather than failing, and iteration follows the
        // map's order, which sets the order in which entries are added.
        Map<?, ?> data = getModel().getDatas();

        if (data == null) {
            return;
        }

        for (Map.Entry<?, ?> entry : data.entrySet()) {
            fillSingleData(entry);
        }
    }

    /**
     * 校验数据是否是数字类型
     */
    protected boolean isNumeric(Object o) {
        // Only boxed Integer, Double and Float count, so Long, Short, BigDecimal and null return
        // false and are rejected by subclasses.
        if (o instanceof Integer || o instanceof Double || o instanceof Float) {
            return true;
        }

        return false;
    }

    /**
     * 校验数组数据类型是否是数字类型
     */
    protected boolean isNumericArray(Object o) {
        // Matches only arrays whose runtime type is Integer[], Double[] or Float[]; an Object[]
        // holding numbers or a primitive int[] returns false.
        if (o instanceof Integer[] || o instanceof Double[]
                || o instanceof Float[]) {
            return true;
        }

        return false;
    }

    /**
     * 对单个数据点进行类型校验
     *
     */
    protected abstract void fillSingleData(Map.Entry<?, ?> entry);

    /**
     * 创建图表实例
     *
     * @return
     */
    protected abstract JFreeChart createChart();

    /**
     * 描绘图表前处理乱码问题
     */
    private void desolveMessyCode() {
        // The theme is set on JFreeChart's static ChartFactory, so it applies to every chart that
        // factory creates afterwards in the JVM; it runs before createChart so the subclass's
        // chart gets these fonts.
        StandardChartTheme standardChartTheme = new StandardChartTheme("CN");
        standardChartTheme.setExtraLargeFont(new Font("宋体", Font.PLAIN, 20));
        standardChartTheme.setRegularFont(new Font("宋体", Font.PLAIN, 12));
        standardChartTheme.setLargeFont(new Font("宋体", Font.PLAIN, 12));
        org.jfree.chart.ChartFactory.setChartTheme(standardChartTheme);
    }
}
