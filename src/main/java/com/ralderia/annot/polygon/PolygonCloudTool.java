/*
 * Configures the PolygonCloudTool handler by loading, from the annotation settings under its
 * handler name, its default fill color and its list of fill color choices. The fill color defaults
 * to 0xFFFF0000 when none is stored.
 */
package com.ralderia.annot.polygon;

import com.ralderia.app.util.AnnotationUtil;

import java.util.ArrayList;

class PolygonCloudTool extends BasePolygonTool
{

	public PolygonCloudTool(PolygonHelper helper)
	{
		super("PolygonCloudTool", helper);
		fillColor = AnnotationUtil.getAnnotInt(handlerName, "FillColor", 0xFFFF0000);
		fillColors = AnnotationUtil.getAnnotColors(handlerName, "FillColors");
	}
	
	protected void reset()
	{
	}

	@Override
	public ArrayList<Integer> getDisplayIcons()
	{
		return null;
	}

	@Override
	public String getDisplayName()
	{
		return null;
	}

	@Override
	public int correspondingReadState()
	{
		return 0;
	}

}
