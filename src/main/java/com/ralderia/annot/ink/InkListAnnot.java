/*
 * Exposes an annotation's stroke lists, each an ordered list of points, alongside its properties.
 */
package com.ralderia.annot.ink;

import android.graphics.PointF;

import com.ralderia.doc.model.AnnotProperties;

import java.util.ArrayList;

public interface InkListAnnot extends AnnotProperties
{
    public ArrayList<ArrayList<PointF>> getInkList();
}
