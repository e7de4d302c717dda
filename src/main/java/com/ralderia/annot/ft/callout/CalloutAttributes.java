/*
 * Read-only view of a callout annotation's properties beyond the shared AnnotProperties: font name
 * and size, the start, knee and end points, text rectangle and border type.
 */
package com.ralderia.annot.ft.callout;

import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;

public interface CalloutAttributes extends AnnotProperties {
    String getFontName();

    float getFontSize();

    DM_PointF getStartPoint();

    DM_PointF getKneePoint();

    DM_PointF getEndPoint();

    DM_RectF getTextRect();

    int getBorderType();
}
