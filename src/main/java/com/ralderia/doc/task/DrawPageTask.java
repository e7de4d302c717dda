/*
 * Renders one page region into a bitmap through the native layer as a queued task. The constructor
 * captures every draw parameter, prepare picks or allocates the target bitmap, and execute calls
 * the native draw routine once, moving state from 1 to 2 and ending at 3 on a zero result code or
 * -1 otherwise. A released task can hand its callbacks to a later task for the same tile through
 * setNextTask.
 */
package com.ralderia.doc.task;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.ralderia.app.common.AppParams;

class DrawPageTask extends ViewTask 
{ 
	protected String fileId;
	protected int  pageIndex;
	protected int  renderType;
	protected int reflowWidth;
	protected int reflowHeight;
	protected Rect bounds;
	protected Point size;
	protected int  drawMode;
	protected int  drawFlags;
	protected int  rotation;
	protected int  zoomFlags;
	protected Bitmap bitmap;
	protected boolean released;
	protected AppParams params;
	
	/**
	 * Rect and Point are kept by reference, so changes the caller makes to them before execute
	 * runs show up in the draw.
	 */
	protected DrawPageTask(DocumentEngine docManager, RenderDocument doc, int page, int type, int rWidth, int rHeight, Rect rect, Point size, int mode, int flags, int rot, int zoom, AppParams params, TaskListener listener)
	{
		super(docManager, doc, listener);
		this.fileId = doc.getFileId();
		this.pageIndex = page;
		this.renderType = type;
		this.reflowWidth = rWidth;
		this.reflowHeight = rHeight;
		this.bounds = rect;
		this.size = size;
		this.drawMode = mode;
		this.drawFlags = flags;
		this.rotation = rot;
		this.zoomFlags = zoom;
		this.params = params;
		this.priority = 3;
	}

	@Override
	public String toString()
	{
		return "DV_DrawPageTask - pageIndex:" + pageIndex + " drawFor:" + drawMode;
	}

	/** a task started for the same tile takes over the callbacks of this released one */
	protected void setNextTask(DrawPageTask next) {
		transferCallbacks(next);
	}

	protected boolean isReleased() {
		return released;
	}
	protected void setReleased(boolean released) {
		this.released = released;
	}
	
	@Override
	protected void prepare() {
		// Draw modes 2 and 4 reuse the shared bitmaps of the doc cache; any other mode with
		// non-empty bounds gets a new RGB_565 bitmap the size of the bounds.
		if (bitmap == null) {
			if (drawMode == 2) {
				bitmap = context.getDocCache().getPrimaryBitmap();
			} else if (drawMode == 4) {
				bitmap = context.getDocCache().getSecondaryBitmap();
			} else if (bounds.width() != 0 && bounds.height() != 0) {
				// For example, bounds 200 wide and 100 high give a 200 by 100 bitmap at two bytes
				// per pixel.
				bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
			}
		}
	}

	@Override
	protected void execute()
	{
		if (state != 1) return;
		state = 2;
		// Empty bounds fail the task without a native call; for modes other than 2 and 4, prepare
		// also left the bitmap null in this case.
		if (bounds.width() == 0 || bounds.height()==0)	{
			state = -1;
			return;
		}

		// Render type 3 takes the reflow path, which uses the reflow width and height and does not
		// pass the draw mode or params.
		if (renderType != 3) {
			result = NativeDocument.drawPage(fileId, pageIndex, bitmap, bounds, size,0, drawMode, drawFlags, rotation, zoomFlags, params);
		} else {
			result = NativeDocument.drawReflowPage(fileId, pageIndex, reflowWidth, reflowHeight, bitmap, bounds, size,0, drawFlags, rotation, zoomFlags);
		}
		if (getResultCode() == 0)
		{
			state = 3;
		}
		else {
			state = -1;
		}
	}
}
