package com.ralderia.annot.formfiller;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;

import java.util.ArrayList;

/**
 * Placeholder tool: it handles no touches, draws nothing and returns 0 for JNI events.
 */
public class FormFillerTool implements Tool {

	@Override
	public String getName() {
		return "FormFillerTool";
	}

	@Override
	public int correspondingReadState() {
		return 0;
	}

	@Override
	public ArrayList<Integer> getDisplayIcons() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent e1, int modifiedType, PointF modifiedCoord) {
		return false;
	}

	@Override
	public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, MotionEvent e1, int modifiedType, PointF modifiedCoord) {
		return false;
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}

	@Override
	public int handleEventFromJni(int eventType, AppParams retParams, AppParams inParams) {
		return 0;
	}

	@Override
	public void onDraw(PageView pv, Canvas canvas) {
	}

	@Override
	public void onDraw(DocView docView, Canvas canvas) {
	}

}
