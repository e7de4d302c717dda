/*
 * Implements AnnotHandler by forwarding each call to one of two handlers chosen by intent.
 * "LineDimension" selects the LineDimensionHandler, and any other intent, including null, selects
 * the LineAnnotHandler. Calls about one annotation use that annotation's intent, onDocEvent uses
 * the intent of the supplied properties, and handleEvent, which has no annotation, always reaches
 * the line handler. The name, toolbar release and key handling go only to the line handler.
 */
package com.ralderia.annot.line;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.BaseAnnotHandler;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_RectF;

/**
 * Line annotation handler <br>
 * 
 * <b>NOTE:</b> Routes Line annotations to the handler matching their intent:<br>
 * DimensionLine to the dimension handler, all others to the line handler.
 */
class LineAnnotRouter implements AnnotHandler {
	LineAnnotHandler lineHandler;
	BaseAnnotHandler dimensionHandler;
	
	public LineAnnotRouter(LineArrowGeometry geometry) {
		lineHandler = new LineAnnotHandler(geometry);
		dimensionHandler = new LineDimensionHandler(geometry);
	}
	
	/**
	 * The null test comes first so a missing intent does not throw. For example, "LineArrow" and
	 * null both return lineHandler.
	 */
	AnnotHandler getHandler(String intent){
		if( intent != null && intent.equals("LineDimension")){
			return dimensionHandler;
		}else{
			return lineHandler;
		}		
	}

	@Override
	public String getName() {
		// Both handlers are reported under the line handler's name.
		return lineHandler.getName();
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return getHandler(annot.getIntent()).isAnnotSupported(annot);
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		return getHandler(annot.getIntent()).getBounds(annot);		
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF pt) {
		return getHandler(annot.getIntent()).hitTest(annot, pt);		
	}

	@Override
	public void setAnnotSelected(DM_Annot annot, boolean selected) {
		getHandler(annot.getIntent()).setAnnotSelected(annot, selected);		
	}

	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
		getHandler(annot.getIntent()).setAnnotVisible(annot, visible);
	}

	@Override
	public void onDocEvent(int event, AnnotProperties info, boolean unDo,
			boolean reDo, DM_Event.EventCallback callback, AppParams options) {
		getHandler(info.getIntent()).onDocEvent(event,  info, unDo, reDo, callback, options);
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties info, boolean unDo,
			boolean reDo, DM_Event.EventCallback callback, AppParams options) {
		getHandler(annot.getIntent()).onAnnotEvent(annot, info, unDo, reDo, callback, options);
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean unDo, boolean reDo,
			DM_Event.EventCallback callback, AppParams options) {
		getHandler(annot.getIntent()).onAnnotAction(annot, unDo, reDo, callback, options);
	}

	@Override
	public int handleEvent(int eventType, AppParams load, AppParams options) {
		// The cast selects this overload; the null intent always resolves to lineHandler.
		return getHandler((String)null).handleEvent(eventType, load, options);
	}

	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent e,
			MotionEvent r, int ptrIdx, PointF pt, DM_Annot annot) {
		// annot must be non-null here, since its intent is read before forwarding.
		return getHandler(annot.getIntent()).onTouchPage(pageView, e, r, ptrIdx, pt, annot);
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
		if( annot == null)
			return;
		// Only annotations of type "Line" are drawn here; null and other types are skipped.
		if( annot.getType().equals("Line"))
			getHandler(annot.getIntent()).drawOnPage(pageView, canvas, annot);
	}
	
	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		DM_Annot annot = docView.getDocument().getCurrentAnnot();
		// Drawing happens only when the document's current annotation is handled by this router.
		if( annot == null || annot.getAnnotHandler() != this)
			return;
		getHandler(annot.getIntent()).drawOnView(docView, canvas);
	}

	public void release(){		
		lineHandler.clearToolbarButtons();		
	}

	public boolean handleKeyDown(int keycode, KeyEvent event) {
		return lineHandler.onKeyEvent(keycode, event);		
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent e, MotionEvent r,
			int ptrIdx, PointF pt) {
		// Touches on the document view are never consumed here.
		return false;
	}
}
