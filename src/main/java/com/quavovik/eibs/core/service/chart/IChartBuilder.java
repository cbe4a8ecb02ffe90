package com.quavovik.eibs.core.service.chart;

import java.io.IOException;

/**
 * 描述：抽象图表生成器
 */
public interface IChartBuilder {

    /**
     * 描绘图表
     * @return
     * @throws IOException
     */
    byte[] generate() throws IOException;

    /**
     * 填充数据（当根据类型及方式判断无法对其确定时所需实现方法，如饼图）
     */
    void fillData();
}
