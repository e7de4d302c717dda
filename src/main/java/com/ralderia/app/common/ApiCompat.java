package com.ralderia.app.common;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.config.AppConfig;

/**
 * Wraps Android API calls that are only available on newer API levels,
 * checking the running version before calling them.
 */
public class ApiCompat 
{
	@TargetApi(11)
	public static void setLayerType(View view, int layerType, Paint paint)
	{
		// Uses greater than, so API level 11 itself skips the call despite the annotation.
		if(AppConfig.SDK_INT > 11)
			view.setLayerType(layerType, paint);
	}
	
	@TargetApi(14)
	public static int getToolType(MotionEvent event, int pointerIndex)
	{
		if(AppConfig.SDK_INT >= 14)
			return event.getToolType(pointerIndex);
		// Before API 14 every pointer is reported as a finger.
		return MotionEvent.TOOL_TYPE_FINGER;
	}
	
	@TargetApi(17)
	public static void getRealMetrics(Display display, DisplayMetrics outMetrics) 
	{
	    // On older levels outMetrics is left unchanged, so callers should fill it first.
	    if(AppConfig.SDK_INT >= 17) 
	    {
	        // include decor view (actionbar, notificationbar, etc) bounds
	        display.getRealMetrics(outMetrics);
	    }
	}
	
	@TargetApi(9)
	public static long getFirstInstallTime(PackageInfo info)
	{
		if(AppConfig.SDK_INT >= 9)
			return info.firstInstallTime;
		
		// -1 signals that the install time is unavailable below API 9.
		return -1L;
	}
}
