/*
 * Builds a half-transparent 3D pie chart whose slices come from the model's data map. Each String
 * key names a slice and each numeric value sets its size, with checks and insertion done in the
 * constructor through fillData.
 */
package com.quavovik.eibs.core.service.chart.impl;

import com.quavovik.eibs.core.service.chart.BaseChartBuilder;
import com.quavovik.eibs.core.service.chart.ChartModel;

import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

/**
 * 描绘饼状图的负责类
 *
 */
public class PieChartBuilder extends BaseChartBuilder
{
	/**
	 * Exists before fillData runs in the constructor body; setting an existing key replaces that
	 * slice's value.
	 */
	private DefaultPieDataset dataset = new DefaultPieDataset();

	public PieChartBuilder( ChartModel model )
	{
		super( model );

		// 初始化对象：数据填充
		fillData();
	}

	@Override
	protected JFreeChart createChart()
	{
		JFreeChart chart = ChartFactory.createPieChart3D( this.getModel().getTitle(), dataset, true, true, false );
		PiePlot3D plot = (PiePlot3D) chart.getPlot();
		plot.setDarkerSides( true );
		// The first slice starts at 290 degrees and the rest follow clockwise; alpha 0.5 draws the
		// slices half transparent.
		plot.setStartAngle( 290D );
		plot.setDirection( Rotation.CLOCKWISE );
		plot.setForegroundAlpha( 0.5f );
		// Shown when no slices were added, for example when the data map was null.
		plot.setNoDataMessage( "No data to display" );
		return chart;
	}

	@Override
	protected void fillSingleData( Map.Entry<?, ?> entry )
	{
		Object value = entry.getValue();
		Object key = entry.getKey();
		if ( !isNumeric( value ) || !( key instanceof String ) )
		{
			throw new IllegalArgumentException( "Data type of pie chart is wrong." );
		}

		// Map value 为数值 key 为分类名
		dataset.setValue( (String) key, Double.valueOf( value.toString() ) );
	}
}
