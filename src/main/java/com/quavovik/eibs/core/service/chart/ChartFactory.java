/*
 * Maps a chart type name to a builder by reflection. The name, with its first letter capitalised,
 * sits between the impl package and the ChartBuilder suffix, so "pie" gives impl.PieChartBuilder,
 * and that class's ChartModel constructor is invoked, which also fills its data.
 */
package com.quavovik.eibs.core.service.chart;

import org.apache.commons.lang.reflect.ConstructorUtils;

/**
 * 图表生成器工厂类
 * 根据类型指定具体实现类
 * Class.forName(CHART_IMPL_PACKAGE + "." + firstLetterUpper(type) + CHART_IMPL_CLASS_SUFFIX)
 * 该句拼装的全路径必须真实存在
 */
public class ChartFactory {
    public static final String CHART_IMPL_PACKAGE = "com.quavovik.eibs.core.service.chart.impl";
    public static final String CHART_IMPL_CLASS_SUFFIX = "ChartBuilder";

    /**
     * @param type  机制命名 如：bar ->  BarChartBuilder line -> LineChartBuilder pie -> PieChartBuilder
     *
     */
    public static IChartBuilder produce(String type, ChartModel model) {
        try {
            Class<?> clazz = Class.forName(CHART_IMPL_PACKAGE + "."
                    + firstLetterUpper(type) + CHART_IMPL_CLASS_SUFFIX);

            // Constructor failures, such as a data-type IllegalArgumentException from
            // fillSingleData, arrive wrapped and are rewrapped below, as is an empty type failing
            // in firstLetterUpper.
            return (IChartBuilder) ConstructorUtils.invokeConstructor(clazz,
                    new Object[]{model});
        } catch (Exception e) {
            throw new IllegalArgumentException("Get a "

                    + type.toLowerCase() + " chart generator failure.", e);
        }
    }

    /**
     * 首字母大写
     *
     */
    private static String firstLetterUpper(String str) {
        return str.replaceFirst(str.substring(0, 1),
                str.substring(0, 1).toUpperCase());
    }
}
