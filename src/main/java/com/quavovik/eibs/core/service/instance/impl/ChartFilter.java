/*
 * Builds a chart from context variables. After saving its properties and running the base filter,
 * it reads the type, title, label, height, width and data variables. It fills a ChartModel with
 * them, lets ChartFactory pick a builder for the type, and stores the generated result as the
 * context object. Any failure while building is rethrown as InterfaceException 03201.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.model.IFieldDef;
import com.quavovik.eibs.core.service.Context;
import com.quavovik.eibs.core.service.chart.ChartFactory;
import com.quavovik.eibs.core.service.chart.ChartModel;
import com.quavovik.eibs.core.service.chart.IChartBuilder;

import java.util.Map;

public class ChartFilter extends AbsFilter
{
    @Override
    public void execute(Context context)
    {
        logger.info(context, "############" + "ChartFilter is running." + "############");
        context.setCurrentInstance(this);
        propertySaveToContext();
        super.execute(context);
        try
        {
            String type = (String) context.getVariable("type");
            // The type variable is passed both to ChartFactory, which chooses the builder, and to
            // buildModel.
            IChartBuilder builder = ChartFactory.produce(type, buildModel(type, context));
            context.setObject(builder.generate());
        }
        catch (Exception e)
        {
            throw new InterfaceException("03201", "Build chart failed.", e);
        }

        logger.info(context, "############" + "ChartFilter is finished." + "############");
    }

    /**
     * Every variable is optional, and a null one leaves the model's own default. label is split on
     * commas, so "Jan,Feb,Mar" gives three labels. height and width may be any object whose
     * toString is an integer, such as 300 or "300"; a non-numeric value throws
     * NumberFormatException, which execute wraps. title must be a String and data a Map.
     */
    private ChartModel buildModel(String type, Context context)
    {
        Object title = context.getVariable("title");
        Object label = context.getVariable("label");
        Object height = context.getVariable("height");
        Object width = context.getVariable("width");
        Object data = context.getVariable("data");

        ChartModel model = new ChartModel(title != null ? (String) title : null);

        if (label != null)
        {
            String[] labels = ((String) label).split(",");
            model.setLabel(labels);
        }

        if (data != null)
        {
            model.setDatas((Map) data);
        }

        if (height != null)
        {
            model.setHeight(Integer.valueOf(height.toString()));
        }

        if (width != null)
        {
            model.setWidth(Integer.valueOf(width.toString()));
        }

        return model;
    }

    /**
     * Returns null for every field.
     */
    @Override
    public Object getFieldValue(IFieldDef fieldDef) throws Exception
    {

        return null;
    }

}
