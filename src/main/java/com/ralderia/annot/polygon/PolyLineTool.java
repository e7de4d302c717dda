/*
 * Configures the PolyLineTool handler by loading its default start and end arrow styles from the
 * annotation settings stored under its handler name, using 0 for each when none is stored.
 */
package com.ralderia.annot.polygon;

import com.ralderia.app.util.AnnotationUtil;

import java.util.ArrayList;

class PolyLineTool extends BasePolygonTool
{

	public PolyLineTool(PolygonHelper helper)
	{
		super("PolyLineTool", helper);
		
		startArrowStyle = AnnotationUtil.getAnnotInt(handlerName, "StartArrowStyle", 0);
		endArrowStyle = AnnotationUtil.getAnnotInt(handlerName, "EndArrowStyle", 0);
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
