package com.ralderia.annot.line;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotProperties;

import java.util.ArrayList;

/**
 * Properties of Line annotations
 */
public interface LineProperties extends AnnotProperties {

	/** 
	 * Get two end-points for Line annotations
	 */
	ArrayList<PointF> getEndingPoints();

	/** 
	 * Get ends for Line annotations
	 */
	ArrayList<String> getEndingStyles();

	/** 
	 * Has caption or not
	 */
	boolean isCaption();

}
