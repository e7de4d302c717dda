/*
 * Asks the engine for one page's size, box and transform, and then for its rotation. Outside
 * layout mode 3, a single getPageSize call is made; in mode 3, the reflow size is requested after
 * the width is divided by the scale. execute runs only from state 1 and ends in 3 on result 0, or
 * in -1 otherwise.
 */
package com.ralderia.doc.task;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.ralderia.app.common.AppResult;

class PageSizeTask extends ViewTask 
{
	protected String fileId;
	protected int pageRotation, pageIndex, layoutMode, width, height;
	protected float scale;
	protected PointF pageSize, pageBox;
	protected Matrix pageMatrix;

	protected PageSizeTask(DocumentEngine core, RenderDocument document, int pageIndex, int layoutMode, int width, int height, float scale, TaskListener listener) 
	{
		super(core, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.layoutMode = layoutMode;
		this.width = width;
		this.height = height;
		this.scale = scale;
	}

	@Override
	protected void execute() 
	{
		if (state != 1)
			return;
		state = 2;
		
		pageSize = new PointF();
		pageBox = new PointF();
		pageMatrix = new Matrix();
		if(layoutMode != 3){
			result = core.getPageSize(fileId, pageIndex, pageSize, pageBox, pageMatrix);
		}else{
			// A scale of 0 or 1 is replaced by the view width over the returned page width; e.g.
			// view 1080 and page 540 give scale 2, so a width request of 1080 becomes 540.
			if(scale == 0 || scale == 1.0f) {
				result = core.getPageSize(fileId, pageIndex, pageSize, pageBox, pageMatrix);
				scale = (float) document.getView().getWidth() / pageSize.x;
			}
			if (scale != 0)
				width = (int) (width / scale);
			
			// This result overwrites any getPageSize result, so only the reflow call decides the
			// final state.
			result = core.getReflowPageSize(fileId, pageIndex, (int)(width*1f), (int)(height*1f), pageSize, pageBox, pageMatrix);
		}
		if (getResultCode() == 0){
			AppResult rotation = new AppResult();
			core.getPageRotate(fileId, pageIndex, rotation);
			// Unboxing assumes getPageRotate stored an Integer in mResult.
			pageRotation = ((Integer)rotation.mResult).intValue();
			state = 3;
		}else{
			state = -1;
		}
	}

	@Override
	public String toString() {
		return "DV_PageSizeTask";
	}
}
