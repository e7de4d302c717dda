/*
 * On a tap, converts the screen point to page coordinates, builds an add undo item from the tool's
 * style through newNoteItem, and posts it with undo recorded. When the add succeeds, the tool
 * turns itself off unless it is continuous, and it opens the new note's popup. TextEditMode also
 * uses newNoteItem to create notes requested at a point. The setters only store values for the
 * next note and change no existing note.
 */
package com.ralderia.annot.text;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.annot.AnnotPopupHelper;

import java.util.ArrayList;

/**
 * Tool that puts a note where the page is tapped, with the tool's color, opacity and icon, and
 * then opens the note for its text. Unless it is continuous, the tool ends after one note.
 */
class TextCreateMode implements Tool {
	/** Side of a new note's icon, in page units. */
	static final float ICON_SIZE = 20;

	private ReaderCore readManager = AppCore.getInstance().getReadModule();
	/**
	 * Color in the property bar's channel order; newNoteItem swaps red and blue when storing it.
	 */
	private int color;
	/**
	 * Opacity as the property bar gives it; newNoteItem converts it with percentToAlpha.
	 */
	private int opacity;
	/**
	 * Starts at 1, the Comment icon in TextIconHelper's numbering, until setIconType is called.
	 */
	private int iconType = 1;
	/**
	 * When true, the tool stays active after each note, so several notes can be placed in a row.
	 */
	private boolean continuous;

	public void setColor(int color) {
		this.color = color;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public void setIconType(int iconType) {
		this.iconType = iconType;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public boolean isContinuous() {
		return continuous;
	}

	/**
	 * Fills an add item with the tool's style and a new note's own values, the icon's top left
	 * corner at the page point (x, y).
	 */
	TA_AddUndoItem newNoteItem(int pageIndex, float x, float y) {
		// For a tap at page point (100,700), the box becomes left 100, top 700, right 120, bottom
		// 680.
		TA_AddUndoItem item = new TA_AddUndoItem();
		item.mPageIndex = pageIndex;
		item.mType = "Text";
		// A fresh random NM identifies the note; the callback in onTouchEvent finds the new note
		// by it.
		item.mNM = PdfUtil.randomUuid(null);
		// the page's y axis points up, so the icon reaches down from y
		item.mBBox = new DM_RectF(x, y, x + ICON_SIZE, y - ICON_SIZE);
		// The tool keeps the color as the property bar shows it; the note stores it with red and
		// blue swapped, and the opacity as alpha.
		item.mColor = PdfUtil.swapRedBlueChannels(color);
		item.mOpacity = PdfUtil.percentToAlpha(opacity);
		item.mIconType = iconType;
		item.mFlags = 28; // print, no zoom, no rotate
		item.mSubject = "Note";
		item.mContents = "";
		// The author comes from the document; the modified date is set equal to the creation date
		// for a new note.
		item.mAuthor = AnnotationUtil.getAuthorName(readManager.getReaderView().getDocument());
		item.mCreationDate = PdfUtil.currentPdfDate();
		item.mModifiedDate = item.mCreationDate;
		PdfUtil.fillUndoCuserId(readManager.getReaderView().getDocument(), item, false);
		return item;
	}

	@Override
	public boolean onTouchEvent(final PageView pageView, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
		// Only the finger going down places a note; other actions are still reported as handled.
		if (action != MotionEvent.ACTION_DOWN)
			return true;
		// A damaged page gets no note; the user is told, and the tool is turned off.
		if (pageView.getPage().isDamaged()) {
			AppUtil.showDocumentDamagedToast(AppCore.getInstance().getAppContext());
			readManager.getToolManager().activateTool(null);
			return true;
		}
		PointF pagePoint = new PointF(point.x, point.y);
		// The copy is converted in place from screen to page coordinates, leaving the caller's
		// point unchanged.
		readManager.getReaderView().hitTestScreenPoint(pageView.getPage().getPageIndex(), pagePoint);
		final TA_AddUndoItem item = newNoteItem(pageView.getPage().getPageIndex(), pagePoint.x, pagePoint.y);
		// true records the add on the undo stack.
		item.postAdd(true, new DM_Event.EventCallback() {
			@Override
			public void onEvent(DM_Event event, boolean success, int error, DM_Page page) {
				// On failure the tool stays active and no popup opens.
				if (!success)
					return;
				if (!continuous)
					readManager.getToolManager().activateTool(null);
				// the new note is opened so its text can be typed
				AnnotPopupHelper.openNote(page.getAnnot(item.mNM));
			}
		});
		return true;
	}

	@Override
	public boolean onTouchEvent(DocView view, MotionEvent event, MotionEvent frameEvent, int pointerIndex, PointF point) {
		// Touches outside pages are not handled by this tool.
		return false;
	}

	@Override
	public void onDraw(DocView view, Canvas canvas) {
	}

	@Override
	public void onDraw(PageView pageView, Canvas canvas) {
	}

	@Override
	public String getName() {
		return "Text";
	}

	@Override
	public int correspondingReadState() {
		return 0;
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public ArrayList<Integer> getDisplayIcons() {
		return null;
	}

	@Override
	public int handleEventFromJni(int eventCode, AppParams input, AppParams output) {
		return 0;
	}
}
