/*
 * Lets the user place caret annotations on text, in one of two modes fixed at construction. In
 * insert mode a release over a character builds a caret item just after it. In replace mode a
 * press starts a text selection, moves extend it while its highlight repaints, and the release
 * builds a caret after the last selected character that carries its own copy of the selection.
 * Both paths end in commit, which posts the item, records it for undo and, unless the tool's
 * setting keeps it, leaves the tool. Colour and opacity live in fields that init loads, the
 * setters change and onActivityStart saves, under a name that differs per mode.
 */
package com.ralderia.annot.inserttext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.ralderia.annot.tm.TextSelector;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * Tool of insert text (mode 1) and replace text (mode 2). Insert puts a caret after the tapped
 * character; replace selects text by dragging and puts a caret after it, grouped with a strikeout
 * of the selected text. The inserted or replacing text is the caret's note.
 */
class InsertTextToolHandler implements Tool {
	/**
	 * Any mode value other than this one behaves as replace, since every mode test in the class
	 * compares against this constant only.
	 */
	private static final int MODE_INSERT = 1;

	private ReaderCore reader = AppCore.getInstance().getReadModule();
	/**
	 * Handed to the property bar each time this tool becomes the current one.
	 */
	private PropertyBar.PropertyBarListener propertyListener;
	private int mode;
	/**
	 * An Android colour int; its red and blue are exchanged only when an item is built, while the
	 * highlight in onDraw uses it as is.
	 */
	private int color;
	/**
	 * A percentage, turned into an alpha for both the item and the highlight.
	 */
	private int opacity;
	private ToolBarImageItem toolButton;
	/**
	 * Live selection of the replace drag; onDraw paints it and the release copies it into a fresh
	 * selector.
	 */
	private TextSelector selection = new TextSelector();
	/**
	 * Page the replace drag started on, -1 when none; move, release and draw calls from other
	 * pages are checked against it.
	 */
	private int pageIndex = -1;
	/**
	 * Press position, one corner of every drag rectangle until the next press.
	 */
	private PointF downPoint = new PointF();
	/**
	 * One paint reused for every highlight rectangle.
	 */
	private Paint paint = new Paint();

	public InsertTextToolHandler(PropertyBar.PropertyBarListener propertyListener, int mode) {
		this.propertyListener = propertyListener;
		this.mode = mode;
		paint.setAntiAlias(true);
	}

	/**
	 * The name keys the saved colour and opacity and the keep-tool setting read in commit, so each
	 * mode keeps its own values.
	 */
	private String getSettingName() {
		return mode == MODE_INSERT ? "InsertText" : "ReplaceText";
	}

	/**
	 * Reads the saved style and adds the tool's button.
	 */
	public void init() {
		color = AnnotationUtil.getAnnotIntDefault(getSettingName(), "Color");
		opacity = AnnotationUtil.getAnnotIntDefault(getSettingName(), "Opacity");
		// 0 means never saved
		if (color == 0)
			color = PropertyBar.PB_COLORS[0];
		// Likewise an opacity of 0 is read as unsaved and becomes 100, so a stored 0 never comes
		// back.
		if (opacity == 0)
			opacity = 100;
		toolButton = new ToolBarImageItem(AppCore.getInstance().getAppContext());
		if (mode == MODE_INSERT) {
			toolButton.setTag(ToolbarIds.ACTION_ID_143);
			toolButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_insert_selector",
					R.drawable._30500_annot_insert_selector));
		} else {
			toolButton.setTag(ToolbarIds.ACTION_ID_149);
			toolButton.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "annot_replace_selector",
					R.drawable._30500_annot_replace_selector));
		}
		toolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reader.getToolManager().activateTool(InsertTextToolHandler.this);
				reader.setReadMode(6);
			}
		});
		// The button goes in the centre of the annotation toolbar; uninit removes this same
		// instance.
		reader.getHost().getAnnotToolbar().addItem(toolButton, ITB_BaseBar.TB_Position.Position_CENTER);
	}

	public void uninit() {
		// Saves the current style before the button goes, so the next init restores it.
		onActivityStart();
		reader.getHost().getAnnotToolbar().removeItem(toolButton);
	}

	/**
	 * Saves the style.
	 */
	public void onActivityStart() {
		AnnotationUtil.setAnnotInt2(getSettingName(), "Color", color);
		AnnotationUtil.setAnnotInt2(getSettingName(), "Opacity", opacity);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public void onToolChanged(Tool oldTool, Tool newTool) {
		// Before init there is no button, so nothing is updated or reset.
		if (toolButton == null)
			return;
		DM_Document doc = reader.getReaderView().getDocument();
		// Runs on every tool change, not only when this tool is involved, so the button follows
		// whether the document takes annotations.
		toolButton.setEnable(doc != null && doc.canAddAnnot());
		toolButton.setSelected(newTool == this);
		// Only when this tool becomes current does the bar show its style and report changes to
		// propertyListener.
		if (newTool == this) {
			PropertyBar propertyBar = reader.getHost().getPropertyBar();
			propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, color);
			propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, opacity);
			propertyBar.setPropertyChangeListener(propertyListener);
		}
		// Any half-made selection is dropped whichever tool comes or goes.
		reset();
	}

	private void reset() {
		selection.reset();
		pageIndex = -1;
	}

	/**
	 * The caret's box just after the character: a little triangle hanging from its baseline.
	 */
	private DM_RectF caretBox(DM_TextPage.CharInfo charInfo) {
		// Example: a char box left 100, right 110, top 200, bottom 190 gives height 10, x 110 and
		// baseline 190, so the caret spans 107.5 to 112.5 across and 187.5 to 195 up; abs, max and
		// min give the same result whichever way the box's edges are ordered.
		DM_RectF box = charInfo.mCharBox;
		float height = Math.abs(box.top - box.bottom);
		float x = Math.max(box.left, box.right);
		float baseline = Math.min(box.top, box.bottom);
		return new DM_RectF(x - height / 4, baseline + height / 2, x + height / 4, baseline - height / 4);
	}

	/**
	 * Fills an add item with the tool's style and a new caret's own values.
	 */
	private IST_AddUndoItem newCaretItem(DM_Page page, DM_RectF bbox, String contents) {
		DM_Document doc = reader.getReaderView().getDocument();
		IST_AddUndoItem item = new IST_AddUndoItem();
		item.mPageIndex = page.getPageIndex();
		item.mType = "Caret";
		item.mNM = PdfUtil.randomUuid(null);
		item.mBBox = bbox;
		// The item gets the colour with red and blue exchanged; onDraw keeps using the unswapped
		// field.
		item.mColor = PdfUtil.swapRedBlueChannels(color);
		item.mOpacity = PdfUtil.percentToAlpha(opacity);
		item.mFlags = 4;
		item.mIntent = mode == MODE_INSERT ? "Insert" : "Replace";
		item.mSubject = mode == MODE_INSERT ? "Insert Text" : "Replace";
		item.mContents = contents;
		item.mAuthor = AnnotationUtil.getAuthorName(doc);
		item.mCreationDate = PdfUtil.currentPdfDate();
		// Both dates are the same value, so a new item starts out unmodified.
		item.mModifiedDate = item.mCreationDate;
		PdfUtil.fillUndoCuserId(doc, item, false);
		return item;
	}

	/**
	 * Posts the caret (and for replace its grouped strikeout) and records the step.
	 */
	private void commit(IST_AddUndoItem item) {
		// redo performs the add itself, so the first posting and a later redo take the same path;
		// the item is recorded only after it.
		item.redo();
		reader.getReaderView().getDocument().addUndoItem(item);
		// With the tool's setting absent or false, one caret ends the tool; when it is true the
		// tool stays for more carets.
		if (!AppCore.getInstance().getSettings().getBoolean(getSettingName(), false)) {
			reader.getToolManager().activateTool(null);
			reader.setReadMode(4);
		}
	}

	/**
	 * The dragged rectangle from the press to the point, in page space: the selector takes the
	 * characters that lie on it.
	 */
	private RectF dragRect(PageView pageView, PointF point) {
		// Min and max give the same rectangle whatever the drag direction: press (50, 80) and
		// point (20, 100) give left 20, top 80, right 50, bottom 100.
		RectF rect = new RectF(Math.min(downPoint.x, point.x), Math.min(downPoint.y, point.y),
				Math.max(downPoint.x, point.x), Math.max(downPoint.y, point.y));
		pageView.intersectsView(rect);
		return rect;
	}

	private int charIndexAt(PageView pageView, PointF point) {
		// hitTestScreenPoint works on a copy, so the caller's point is left as it was whatever the
		// call writes into it.
		PointF pagePoint = new PointF(point.x, point.y);
		reader.getReaderView().hitTestScreenPoint(pageView.getPage().getPageIndex(), pagePoint);
		// A tolerance of 10 each way lets a tap slightly off a character still find it; a negative
		// index means no character, which every caller checks.
		return pageView.getPage().getTextPage().getCharIndexAtPoint(pagePoint, 10, 10);
	}

	private void invalidateSelection(PageView pageView) {
		// The selection bounds are mapped to the view, sorted so top lies above bottom, grown by 4
		// on each side and rounded outwards, so the whole highlight including its edge pixels
		// repaints.
		RectF rect = new RectF(selection.getBounds());
		reader.getReaderView().hitTestPageRect(pageView.getPage().getPageIndex(), rect);
		rect.sort();
		rect.inset(-4, -4);
		Rect bounds = new Rect();
		rect.roundOut(bounds);
		pageView.updateBounds(bounds);
	}

	@Override
	public boolean onTouchEvent(PageView pageView, MotionEvent event, MotionEvent frameEvent, int action, PointF point) {
		// Only a press on a damaged page is refused; moves and releases on it go on below.
		if (pageView.getPage().isDamaged() && action == MotionEvent.ACTION_DOWN) {
			AppUtil.showDocumentDamagedToast(AppCore.getInstance().getAppContext());
			reader.getToolManager().activateTool(null);
			return true;
		}
		DM_Page page = pageView.getPage();
		if (mode == MODE_INSERT) {
			// Insert mode acts on the release alone and consumes every other action, so a drag
			// places the caret where the finger lifts.
			if (action == MotionEvent.ACTION_UP) {
				int index = charIndexAt(pageView, point);
				if (index >= 0)
					commit(newCaretItem(page, caretBox(page.getTextPage().getCharInfo(index)), ""));
			}
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// Each press drops the previous selection; a press off any character leaves it
				// empty.
				selection.reset();
				pageIndex = pageView.getPage().getPageIndex();
				downPoint.set(point);
				int index = charIndexAt(pageView, point);
				if (index >= 0)
					selection.selectChar(page, index, dragRect(pageView, point));
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				// Moves on any page other than the press's are consumed but ignored.
				if (pageView.getPageIndex() != pageIndex)
					return true;
				int index = charIndexAt(pageView, point);
				if (index >= 0) {
					// The area is invalidated before and after the change, so the old highlight is
					// erased and the new one drawn.
					invalidateSelection(pageView);
					selection.extendSelection(page, index, dragRect(pageView, point));
					invalidateSelection(pageView);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// Cancel ends like a release; a release on another page or with nothing selected
				// only clears the state and adds nothing.
				if (pageView.getPageIndex() != pageIndex || selection.getRects().isEmpty()) {
					reset();
					return true;
				}
				// Repaints the highlight's area before reset empties the selection, so the
				// highlight disappears.
				invalidateSelection(pageView);
				// The drag may run backwards, so start and end are sorted and the caret goes after
				// end, the later character.
				int start = Math.min(selection.getStartIndex(), selection.getEndIndex());
				int end = Math.max(selection.getStartIndex(), selection.getEndIndex());
				// the item keeps its own selection, which undo and redo recreate the strikeout from
				TextSelector selected = new TextSelector();
				selected.setRect(dragRect(pageView, point));
				selected.selectRange(page, start, end);
				selected.getSelectedText(page);
				IST_AddUndoItem item = newCaretItem(page, caretBox(page.getTextPage().getCharInfo(end)), "");
				item.setSelectInfo(selected);
				// reset comes before commit, so the live selection is already clear if commit
				// deactivates the tool.
				reset();
				commit(item);
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public void onDraw(PageView pageView, Canvas canvas) {
		// Insert mode draws nothing; replace draws only on the drag's page.
		if (mode == MODE_INSERT || pageView.getPageIndex() != pageIndex)
			return;
		paint.setColor(color);
		// setAlpha must follow setColor, which replaces the paint's alpha with the colour's; the
		// highlight gets a third of the item's alpha, so 255 would become 85.
		paint.setAlpha(PdfUtil.percentToAlpha(opacity) / 3);
		for (RectF rect : selection.getRects()) {
			RectF viewRect = new RectF(rect);
			// Each rectangle is copied before it is mapped, so the selection's own rectangles stay
			// as stored.
			reader.getReaderView().hitTestPageRect(pageIndex, viewRect);
			viewRect.sort();
			canvas.drawRect(viewRect, paint);
		}
	}

	@Override
	public boolean onTouchEvent(DocView view, MotionEvent event, MotionEvent frameEvent, int pointerIndex, PointF point) {
		// Touches on the document view outside a page are not handled.
		return false;
	}

	@Override
	public void onDraw(DocView view, Canvas canvas) {
	}

	@Override
	public String getName() {
		return mode == MODE_INSERT ? "InsertTextTool" : "ReplaceTextTool";
	}

	@Override
	public int correspondingReadState() {
		return 0;
	}

	@Override
	public void onActivate() {
		// Activation and deactivation both drop any leftover selection.
		reset();
	}

	@Override
	public void onDeactivate() {
		reset();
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
