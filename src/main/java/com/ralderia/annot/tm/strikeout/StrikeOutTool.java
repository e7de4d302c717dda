/*
 * Turns a touch drag over page text into a strike-out annotation. A press, drag and release run
 * onTouchEvent, which calls beginSelection, updateSelection and refreshRegion to grow a
 * TextSelector selection. While the drag is in progress, onDraw draws a line through each selected
 * span. On release, commitSelection and createAnnot build an STO_Annot and a matching undo item,
 * then post them as an add event. The event's callback adds the annotation to the page, and
 * runWhenPageReady re-renders the region. The active, pageIndex, mode and currentAnnot fields
 * carry state between these steps, and the class also manages its toolbar buttons and the More
 * panel entry.
 */
package com.ralderia.annot.tm.strikeout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppResource.R2;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.annot.tm.TextSelector;
import com.ralderia.annot.tm.util.PointMath;
import com.ralderia.config.ToolbarIds;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Event.EventCallback;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.doc.model.DM_TextPage.CharInfo;
import com.ralderia.read.ReaderCore;
import com.ralderia.statistic.Statistics;
import com.ralderia.view.propertybar.MorePanel.MorePanelListener;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBar.PropertyBarListener;
import com.ralderia.view.toolbar.ITB_BaseBar.TB_Position;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.CirclePropertyItem;
import com.ralderia.view.toolbar.imp.ToolBarImageItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

class StrikeOutTool implements Tool
{
	/**
	 * Reports type 5 through getType and reacts only to clicks of that same type, by logging a
	 * statistics event and making this tool current.
	 */
	private MorePanelListener propertyActionListener = new MorePanelListener() {

		@Override
		public void onItemClicked(int type) {
			if (type == 5)
			{
				Statistics.getInstance().onEvent(
						readManager.getHost().getActivity(),
						"MORE_STRIKEOUT");
				AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(
						StrikeOutTool.this);
			}
		}

		@Override
		public int getType() {
			return 5;
		}
	};

	/**
	 * Origin point of the selection.
	 */
	private Point startPoint = new Point();
	/**
	 * Rectangle of the selection, defined by startPoint and endPoint.
	 */
	private RectF selectionRect = new RectF();
	/**
	 * Scratch copy of selectionRect handed to pageView.intersectsView, so selectionRect itself is
	 * never changed by that call.
	 */
	private RectF tempRect = new RectF();
	/**
	 * Read manager reference.
	 */
	private ReaderCore readManager;
	/**
	 * Holds the color of the strike-out annotation.
	 */
	private int color;
	/**
	 * Holds the opacity of the strike-out annotation.
	 */
	private int opacity;
	/**
	 * Page where the current selection began; updateSelection and onDraw ignore every other page
	 * view.
	 */
	private int pageIndex;
	/**
	 * Holds selection state.
	 */
	private boolean active;
	/**
	 * Hold paint.
	 */
	private Paint paint;

	/**
	 * Width and height of the page view, read at ACTION_DOWN; updateSelection clamps the drag end
	 * point to them.
	 */
	private int maxX;
	private int maxY;
	/**
	 * Region refreshed by the last move
	 */
	private RectF lastRect;
	/**
	 * Reused by mergeRects and returned from it in some cases, so a caller must use the result
	 * before the next call.
	 */
	private RectF scratchRect;
	/**
	 * For replace
	 */
	private String mode = "";
	/**
	 * Reused for each selection rect in onDraw to test it against the canvas clip.
	 */
	private RectF drawRect = new RectF();
	/**
	 * Annotation just added by a commit; onDraw keeps drawing it until the render callback in
	 * runWhenPageReady sets this back to null.
	 */
	private DM_Annot currentAnnot;
	/**
	 * Used instead of color and opacity only while mode equals "Replace", ignoring case, in both
	 * onDraw and createAnnot.
	 */
	private int replaceColor;
	private int replaceOpacity;
	/**
	 * Copied onto each new annotation; in createAnnot, the value "Group" keeps the add out of the
	 * undo stack.
	 */
	private String replyType = "";
	private String replyTo = "";
	private String intent = "";
	private CirclePropertyItem color_item;
	private ToolBarImageItem continuousItem;
	/**
	 * When true, a successful commit leaves this tool current. The value is read from and saved to
	 * settings under getName().
	 */
	private boolean continuous;
	private PropertyBarListener propertyListener;

	private Context context = AppCore.getInstance().getAppContext();
	protected String displayName;
	protected ArrayList<Integer> displayIcons = new ArrayList<Integer>();
	/**
	 * Copy of PropertyBar.DEFAULT_COLORS whose slot 0 is replaced by getCustomColor() before it is
	 * given to the property bar.
	 */
	private int[] colorValues = new int[PropertyBar.DEFAULT_COLORS.length];
	/**
	 * When true, the next successful createAnnot keeps the tool current; every successful add sets
	 * it back to false.
	 */
	private boolean skipDeactivate = false;

	public StrikeOutTool()
	{
		textSelection = new TextSelector();

		paint = new Paint();
		paint.setAntiAlias(true);
		lastRect = new RectF();
		scratchRect = new RectF();
		readManager = AppCore.getInstance().getReadModule();
		displayName = AppResource.getAppStringRes("fx_string_strickout", R.string.fx_string_strickout);
		displayIcons.add(AppResource.resolveResourceId(R2.drawable, "annot_tool_prompt_strikeout", R.drawable._30500_annot_tool_prompt_strikeout));
		// Runs last because its click listeners call reset(), which needs textSelection, and use
		// readManager; both are assigned above.
		setupToolbar();
	}

	void setPropertyListener(PropertyBarListener listener)
	{
		propertyListener = listener;
	}

	/**
	 * Text selection instance for strike-out annotation
	 */
	public TextSelector textSelection;

	/**
	 * Puts the tool button on the annotation type bar and registers the More panel listener;
	 * removeFromBar undoes both, finding the button by its ToolbarIds.ACTION_ID_137 tag.
	 */
	private void setupToolbar()
	{
		propertyBar = AppCore.getInstance().getReadModule().getHost().getPropertyBar();
		toolButton = new ToolBarImageItem(AppCore.getInstance().getAppContext());
		toolButton.setImageResource(AppResource.resolveResourceId(R2.drawable, "annot_sto_selector", R.drawable._30500_annot_sto_selector));
		toolButton.setTag(ToolbarIds.ACTION_ID_137);
		AppCore.getInstance().getReadModule().getHost().getAnnotTypeBar().addItem(toolButton, TB_Position.Position_CENTER);
		toolButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Statistics.getInstance().onEvent(
						readManager.getHost().getActivity(),
						"COMMENT_STRIKEOUT");
				// Clearing first means a new tool session starts with no leftover selection and no
				// replace mode.
				reset();
				AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(StrikeOutTool.this);
				AppCore.getInstance().getReadModule().setReadMode(6);
			}
		});

		AppCore.getInstance().getReadModule().getHost().getMorePanel().registerListener(propertyActionListener);
	}

	public void removeFromBar()
	{
		AppCore.getInstance().getReadModule().getHost().getAnnotTypeBar().removeItemByTag(ToolbarIds.ACTION_ID_137);
		AppCore.getInstance().getReadModule().getHost().getMorePanel().unregisterListener(propertyActionListener);
	}

	/**
	 * Re-arms active so the next touch starts a selection, and refreshes the whole display so no
	 * stale selection drawing remains.
	 */
	@Override
	public void onActivate()
	{
		active = true;
		reset();

		AppCore.getInstance().getDisplay().refresh();
	}

	/**
	 * Empties lastRect so the first refreshRegion of the next drag does not merge with the
	 * previous drag's region. Clearing mode drops replace behaviour, while the replace colour and
	 * opacity fields stay as they were.
	 */
	private void reset()
	{
		textSelection.reset();
		lastRect.setEmpty();
		mode = "";
	}

	@Override
	public void onDeactivate()
	{
	}

	/**
	 * Begin a new selection at the given point.
	 * 
	 * @param pageView
	 *            Current page view containing the document
	 * @param pt
	 *            point to begin selection
	 * @param selector
	 *            Current TextSelector instance
	 * @return {@code false} if selector is null, otherwise true
	 */
	private boolean beginSelection(PageView pageView, PointF pt, TextSelector selector)
	{
		if (selector == null)
			return false;

		// Puts the tool's own color and opacity back on the paint and the color item, because
		// onDraw in replace mode overwrites the paint color.
		setColorAndOpacity(color, opacity);

		pageIndex = pageView.getPageIndex();
		// Replace mode is cleared on every press, so replace parameters only reach a commit if
		// they are set after the drag starts or when commitSelection is called directly.
		mode = "";
		startPoint.x = (int) pt.x;
		startPoint.y = (int) pt.y;
		// Only the start corner is meaningful here; for example, a press at (120,80) gives
		// (120,80,0,0) until updateSelection rebuilds the rect.
		selectionRect.set(startPoint.x, startPoint.y, 0, 0);

		maxX = pageView.getWidth();
		maxY = pageView.getHeight();

		pageView.isPointOnPage(pt);
		DM_Page page = pageView.getPage();

		DM_TextPage textPage = page.getTextPage();
		int charIndex = textPage.getCharIndexAtPoint(pt, 1000, 1000);

		// A negative index means no character was found near the point, and the selection is left
		// empty; commitSelection then returns false on release.
		if (charIndex >= 0)
		{
			tempRect.set(selectionRect);
			pageView.intersectsView(tempRect);
			// The selector argument is only null-checked; the selection is written into the
			// textSelection field, which is what onTouchEvent passes anyway.
			textSelection.selectChar(page, charIndex, tempRect);
		}
		return true;
	}

	/**
	 * Extend the selection to the given point.
	 * 
	 * @param pageView
	 *            Current page view containing the document
	 * @param pt
	 *            point to end selection
	 * @param selector
	 *            Current TextSelector instance
	 * @return true if handled this event.
	 */
	private boolean updateSelection(PageView pageView, PointF pt, TextSelector selector)
	{
		if (selector == null)
			return false;

		// Dragging onto another page view is ignored, so a selection stays on the page where it
		// started.
		if (pageIndex != pageView.getPageIndex())
			return false;

		int endPointX = (int) pt.x;
		int endPointY = (int) pt.y;

		// The end point is clamped to the range 0..maxX and 0..maxY. These bounds are the values
		// beginSelection read from getWidth and getHeight.
		if (endPointX < 0)
			endPointX = 0;
		if (endPointY < 0)
			endPointY = 0;
		if (endPointX > maxX)
			endPointX = maxX;
		if (endPointY > maxY)
			endPointY = maxY;

		// The four branches order the corners so that left <= right and top <= bottom. For a start
		// of (100,50) and an end of (40,90), the third branch gives (40,50,100,90). When the end
		// equals the start on one axis, two branches match but set the same rectangle.
		if (endPointX >= startPoint.x && endPointY >= startPoint.y)
			selectionRect.set(startPoint.x, startPoint.y, endPointX, endPointY);
		if (endPointX >= startPoint.x && endPointY <= startPoint.y)
			selectionRect.set(startPoint.x, endPointY, endPointX, startPoint.y);
		if (endPointX <= startPoint.x && endPointY >= startPoint.y)
			selectionRect.set(endPointX, startPoint.y, startPoint.x, endPointY);
		if (endPointX <= startPoint.x && endPointY <= startPoint.y)
			selectionRect.set(endPointX, endPointY, startPoint.x, startPoint.y);

		pageView.isPointOnPage(pt);

		DM_Page page = pageView.getPage();
		DM_TextPage textPage = page.getTextPage();

		// Only a point that lands near a character extends the selection; moving over empty space
		// keeps the last extent.
		int charIndex = textPage.getCharIndexAtPoint(pt, 1000, 1000);
		if (charIndex >= 0)
		{
			tempRect.set(selectionRect);
			pageView.intersectsView(tempRect);
			textSelection.extendSelection(page, charIndex, tempRect);
		}
		return true;
	}

	/**
	 * Commit the current selection of the given selector.
	 * 
	 * @param pageView
	 *            pageView to commit selection
	 * @param selector
	 *            Current TextSelector instance
	 * @param callback
	 *            call back when execute over async.
	 * @return {@code true} if handled this event
	 */
	public boolean commitSelection(PageView pageView, TextSelector selector, EventCallback callback)
	{
		// Returns false with nothing created when there is no selector or no selected rect; active
		// is left unchanged in that case.
		if (selector == null)
			return false;

		if (selector.getRects().size() == 0)
			return false;

		// The bounds are copied into a fresh RectF because the selection is reset before the
		// asynchronous add finishes, and bbox is still used afterwards.
		RectF bbox = new RectF();
		bbox.set(selector.getBounds());
		// While false, onTouchEvent swallows every touch; the add callback in createAnnot sets it
		// back to true on success or failure.
		active = false;
		String contents = selector.getSelectedText(pageView.getPage());
		// Stored on the selector because createAnnot reads the annotation contents back through
		// getText().
		selector.setText(contents);

		createAnnot(pageView, selector.getRects(), bbox, selector, callback);
		return true;
	}

	/**
	 * A mode equal to "Replace", ignoring case, makes createAnnot use the replace colour, opacity
	 * and intent, with mode as the subject. It also makes onDraw use the replace colour and
	 * opacity.
	 */
	public void setReplaceParams(String mode, String replyType, String replyTo, int color, int opacity, String intent)
	{
		this.mode = mode;
		this.replyType = replyType;
		this.replyTo = replyTo;
		this.replaceColor = color;
		this.replaceOpacity = opacity;
		this.intent = intent;
	}

	/**
	 * Handle a touch event for this page view.
	 * 
	 * @param pageView
	 *            Current pageview to handle the event
	 * @param motionEvent
	 *            MotionEvent from DocView
	 * @param motionEvent1
	 *            Last MotionEvent from DocView
	 * @param mAction
	 *            Current Action
	 * @param docPoint
	 *            document point corresponding with the event
	 * @return {@code true} if handled this event
	 */
	@Override
	public boolean onTouchEvent(PageView pageView, MotionEvent motionEvent, MotionEvent motionEvent1, int mAction, PointF docPoint)
	{
		// On a damaged page, a press shows a toast, clears the current tool and consumes the event
		// without starting a selection.
		if (pageView.getPage().isDamaged() && mAction == MotionEvent.ACTION_DOWN)
		{
			AppUtil.showDocumentDamagedToast(context);
			AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
			return true;
		}

		// Events are consumed but ignored while a commit is pending.
		if (!active)
		{
			return true;
		}

		switch (mAction)
		{
		case MotionEvent.ACTION_DOWN:
			beginSelection(pageView, docPoint, textSelection);
			break;

		case MotionEvent.ACTION_UP:
		// A cancelled gesture is committed like a release, so whatever was selected up to then
		// still becomes an annotation.
		case MotionEvent.ACTION_CANCEL:
			commitSelection(pageView, textSelection, null);
			break;

		case MotionEvent.ACTION_MOVE:
			// Extend the selection to the current touch point
			updateSelection(pageView, docPoint, textSelection);

			// This will cause onDraw() to get called, in which we can highlight the current selection.
			refreshRegion(pageView, textSelection);

			break;
		}
		return true;
	}

	/**
	 * Invalidates the union of the current selection bounds and the previous move's region, so
	 * parts dropped from a shrinking selection get repainted.
	 */
	private void refreshRegion(PageView pageView, TextSelector selector)
	{
		if (selector == null)
			return;

		// Reads the textSelection field; the selector argument is only null-checked.
		RectF bbox = new RectF();
		bbox.set(textSelection.getBounds());
		RectF inval = new RectF(bbox);
		pageView.intersects(inval);
		RectF merged = mergeRects(inval, lastRect);

		Rect invalRect = new Rect();
		// roundOut grows the rect to whole pixels so partly covered edge pixels are repainted too.
		merged.roundOut(invalRect);
		pageView.updateBounds(invalRect);

		// Only the region of this move is remembered, not the merged one, so the next merge
		// compares two consecutive moves.
		lastRect.set(inval);
	}

	/**
	 * Combines the new region with the previous one, depending on how many corners they share.
	 */
	private RectF mergeRects(RectF rect1, RectF rect2)
	{
		// An empty previous region, as on the first move after reset(), returns rect1 itself
		// rather than scratchRect.
		if (rect2.isEmpty())
			return rect1;

		// Counts corners where both rects meet exactly. For example, (0,0,100,40) and (0,0,100,20)
		// share top-left and top-right, giving 2 and a result of (0,0,100,40).
		int count = 0;
		if (rect1.left == rect2.left && rect1.top == rect2.top) // top-left
			count++;
		if (rect1.right == rect2.right && rect1.top == rect2.top) // top-right
			count++;
		if (rect1.left == rect2.left && rect1.bottom == rect2.bottom) // bottom-left
			count++;
		if (rect1.right == rect2.right && rect1.bottom == rect2.bottom) // bottom-right
			count++;

		scratchRect.set(rect1);
		// With exactly two shared corners, the rects share a full edge, and the union of both is
		// refreshed.
		if (count == 2)
		{
			// The intersection lies inside the union, so the returned rect covers both inputs.
			scratchRect.union(rect2);
			RectF union = new RectF();
			union.set(scratchRect);
			scratchRect.intersect(rect2);
			union.union(scratchRect);
			return union;
		}

		// Three shared corners means all four edges match, so rect1 alone already covers rect2, as
		// with four shared corners.
		if (count == 3)
		{
			return scratchRect;
		}

		if (count == 4)
		{
			return scratchRect;
		}

		// With zero or one shared corner, the plain union of the two rects is refreshed.
		scratchRect.union(rect2);
		return scratchRect;
	}

	/**
	 * Draw the annotation being created on page canvas.
	 * 
	 * @param pageView
	 *            pageView to draw
	 * @param canvas
	 *            canvas of the page view.
	 */
	@Override
	public void onDraw(PageView pageView, Canvas canvas)
	{
		// Draws only on the page where the selection began.
		if (pageIndex != pageView.getPageIndex())
			return;

		Rect clip = canvas.getClipBounds();
		int count = 0;
		PointF pt1 = new PointF();
		PointF pt2 = new PointF();
		RectF rectf = new RectF();
		// setAlpha has to follow setColor, because Paint.setColor also replaces the alpha.
		if (mode != null && mode.equalsIgnoreCase("Replace"))
		{
			int color = PdfUtil.swapRedBlueChannels(replaceColor);
			paint.setColor(color);
			paint.setAlpha(replaceOpacity);
		}

		// Rect i pairs with span i through count; rects beyond the number of spans are skipped.
		for (RectF rect : textSelection.getRects())
		{
			drawRect.set(rect);
			pageView.intersects(drawRect);

			Rect inval = new Rect();
			// round rather than roundOut is enough here, since the rounded rect is only tested
			// against the clip.
			drawRect.round(inval);

			if (inval.intersect(clip))
			{
				RectF r = new RectF();
				r.set(rect);
				pageView.intersects(r);

				if (count < textSelection.spans.size())
				{
					CharInfo charinfo = pageView.getPage().getTextPage().getCharInfo(textSelection.spans.get(count).getCharIndex());
					boolean vertical = charinfo.mTextObject.mVert;
					pageView.intersectsView(r);

					// rectf keeps the view-space rect before pageToTextRect changes r. Stroke
					// width comes from its top and bottom, unless top minus bottom exceeds right
					// minus left, in which case right and left are used.
					rectf.set(r);
					charinfo.pageToTextRect(r);
					if (rectf.top - rectf.bottom > rectf.right - rectf.left)
						PointMath.applyStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, paint, rectf.right, rectf.left);
					else
						PointMath.applyStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, paint, rectf.top, rectf.bottom);

					// draw
					if (vertical)
					{
						pt1.x = r.right - (r.right - r.left) / 2.0f;
						pt1.y = r.top;
						pt2.x = pt1.x;
						pt2.y = r.bottom;
					}
					else
					{
						pt1.x = r.left;
						pt1.y = r.bottom - (r.bottom - r.top) / 2.0f;
						pt2.x = r.right;
						pt2.y = pt1.y;
					}

					charinfo.textToPagePoint(pt1);
					charinfo.textToPagePoint(pt2);
					pageView.isPointInside(pt1);
					pageView.isPointInside(pt2);

					canvas.save();
					canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
					canvas.restore();
				}
			}

			// Incremented for clipped rects too, so the index stays in step with the spans.
			count++;
		}

		// Keeps the strike lines of the newly added annotation on screen until the re-render in
		// runWhenPageReady completes.
		if (currentAnnot != null)
		{
			STO_Annot sto = (STO_Annot) currentAnnot;
			for (RectF rect : sto.getRectFs())
			{
				RectF r = new RectF(rect);
				pageView.intersects(r);

				Rect inval = new Rect();
				r.round(inval);

				if (inval.intersect(clip))
				{
					if (count < textSelection.spans.size())
					{
						CharInfo charinfo = pageView.getPage().getTextPage().getCharInfo(textSelection.spans.get(count).getCharIndex());
						boolean vertical = charinfo.mTextObject.mVert;
						pageView.intersectsView(r);

						charinfo.pageToTextRect(r);
						if (rectf.top - rectf.bottom > rectf.right - rectf.left)
							PointMath.applyStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, paint, rectf.right, rectf.left);
						else
							PointMath.applyStrokeWidth(AppCore.getInstance().getReadModule().getReaderView(), pageView, paint, rectf.top, rectf.bottom);

						// draw
						if (vertical)
						{
							pt1.x = r.right - (r.right - r.left) / 2.0f;
							pt1.y = r.top;
							pt2.x = pt1.x;
							pt2.y = r.bottom;
						}
						else
						{
							pt1.x = r.left;
							pt1.y = r.bottom - (r.bottom - r.top) / 2.0f;
							pt2.x = r.right;
							pt2.y = pt1.y;
						}

						charinfo.textToPagePoint(pt1);
						charinfo.textToPagePoint(pt2);
						pageView.isPointInside(pt1);
						pageView.isPointInside(pt2);
						canvas.save();
						canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, paint);
						canvas.restore();
					}
				}

				count++;
			}
		}
	}

	/**
	 * Builds four corner points per rect with a matching span, in text space so rotated or
	 * vertical text is handled. Horizontal text is ordered top-left, top-right, bottom-left,
	 * bottom-right; vertical text puts both left corners first. The points are mapped back to page
	 * space, and the same ones go to both the undo item and the annotation, so undo can rebuild
	 * it.
	 */
	private void addQuadPointsToAnnot(DM_Page page, final STO_AddUndoItem undoItem, final STO_Annot annot, ArrayList<RectF> rects,
			TextSelector selector)
	{
		for (int i = 0; i < rects.size(); ++i)
		{
			if (i < selector.spans.size())
			{
				DM_TextPage textPage = page.getTextPage();
				CharInfo charinfo = textPage.getCharInfo(selector.spans.get(i).getCharIndex());

				RectF rect = new RectF(rects.get(i));
				charinfo.pageToTextRect(rect);

				PointF firstQuadPoint = new PointF();
				PointF secondQuadPoint = new PointF();
				PointF thirdQuadPoint = new PointF();
				PointF fourthQuadPoint = new PointF();
				if (charinfo.mTextObject.mVert)
				{
					firstQuadPoint.x = rect.left;
					firstQuadPoint.y = rect.top;
					secondQuadPoint.x = rect.left;
					secondQuadPoint.y = rect.bottom;
					thirdQuadPoint.x = rect.right;
					thirdQuadPoint.y = rect.top;
					fourthQuadPoint.x = rect.right;
					fourthQuadPoint.y = rect.bottom;
				}
				else
				{
					firstQuadPoint.x = rect.left;
					firstQuadPoint.y = rect.top;
					secondQuadPoint.x = rect.right;
					secondQuadPoint.y = rect.top;
					thirdQuadPoint.x = rect.left;
					thirdQuadPoint.y = rect.bottom;
					fourthQuadPoint.x = rect.right;
					fourthQuadPoint.y = rect.bottom;
				}

				charinfo.textToPagePoint(firstQuadPoint);
				charinfo.textToPagePoint(secondQuadPoint);
				charinfo.textToPagePoint(thirdQuadPoint);
				charinfo.textToPagePoint(fourthQuadPoint);

				undoItem.addQuadPoints(firstQuadPoint, secondQuadPoint, thirdQuadPoint, fourthQuadPoint);
				annot.addQuadPoints(firstQuadPoint, secondQuadPoint, thirdQuadPoint, fourthQuadPoint);
			}
		}
	}

	private void createAnnot(final PageView pageView, ArrayList<RectF> rects, final RectF bbox, TextSelector selector,
			final EventCallback extraCallback)
	{
		final DM_Page page = pageView.getPage();
		// Holds the page only during this synchronous setup; the callback retains and releases the
		// page it receives on its own.
		page.retain();

		// The tool's color is stored with red and blue swapped, while the replace colour is used
		// as given.
		int color = PdfUtil.swapRedBlueChannels(this.color);
		int opacity = this.opacity;
		String subject = "Strikeout";
		if (mode.equalsIgnoreCase("Replace"))
		{
			color = replaceColor;
			opacity = replaceOpacity;
			subject = mode;
		}

		DM_RectF dm_rect = new DM_RectF(bbox.left, bbox.top, bbox.right, bbox.bottom);
		final STO_Annot annot = new STO_Annot(page, "StrikeOut", dm_rect, color);
		annot.setRectFs(rects);

		String author = AnnotationUtil.getAuthorName(AppCore.getInstance().getReadModule().getReaderView().getDocument());
		String contents = selector.getText();
		String now = PdfUtil.currentPdfDate();
		// The same generated name goes on the undo item, so undo refers to this exact annotation;
		// now fills both the creation and the modified dates.
		String nm = PdfUtil.randomUuid(null);
		annot.setNM(nm);
		annot.setFlags(4);
		annot.setAuthor(author);
		annot.setContents(contents);
		annot.setModifiedDate(now);
		annot.setCreationDate(now);
		annot.setReplyType(replyType);
		annot.setReplyTo(replyTo);
		annot.setSubject(subject);
		annot.setOpacity(opacity);
		if (mode.equalsIgnoreCase("Replace"))
		{
			annot.setIntent(intent);
		}

		// The undo item mirrors the annotation's final values, read back from it after the setters
		// above.
		final STO_AddUndoItem undoItem = new STO_AddUndoItem();
		undoItem.mType = "StrikeOut";
		undoItem.mColor = annot.getColor();
		undoItem.mOpacity = annot.getOpacity();
		undoItem.mPageIndex = page.getPageIndex();
		undoItem.mAuthor = author;
		undoItem.mContents = contents;
		undoItem.mModifiedDate = now;
		undoItem.mNM = nm;
		undoItem.mFlags = 4;
		undoItem.mSubject = annot.getSubject();
		undoItem.mBBox = new DM_RectF(bbox.left, bbox.top, bbox.right, bbox.bottom);
		undoItem.setRectFs(rects);
		undoItem.mRectCount = rects.size();
		undoItem.mReplyType = annot.getReplyType();
		undoItem.mReplyTo = annot.getReplyTo();
		undoItem.mIntent = annot.getIntent();
		addQuadPointsToAnnot(pageView.getPage(), undoItem, annot, rects, selector);

		PdfUtil.fillMissingCuserId(readManager.getReaderView().getDocument(), annot);
		PdfUtil.fillUndoCuserId(readManager.getReaderView().getDocument(), undoItem, false);

		final STO_AddEvent event = new STO_AddEvent(undoItem);
		final DM_Document dmDoc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		// On success, the callback adds the annotation to the page and marks the document
		// modified. When the page view exists, it defers extraCallback until the re-render is
		// done. On failure, it only restores active and calls extraCallback, keeping the
		// selection.
		readManager.getToolManager().postEvent(2, "StrikeOut", event, dmDoc, new EventCallback() {

			@Override
			public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page1)
			{
				page1.retain();

				if (success)
				{
					page1.addedAnnot(annot, null);
					dmDoc.setModified(true);
					// group replies are not added to the undo stack
					if (!undoItem.mReplyType.equalsIgnoreCase("Group"))
						dmDoc.addUndoItem(undoItem);

					final PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(undoItem.mPageIndex);
					if (pageView != null)
					{
						currentAnnot = annot;
						runWhenPageReady(pageView, bbox, extraCallback);
					}
					else if (extraCallback != null)
						extraCallback.onEvent(event, success, errCode, page1);
					// Clears the selection after currentAnnot is set, so onDraw shows only the new
					// annotation until the page re-renders.
					reset();
					active = true;

					// Unless continuous mode or skipDeactivate is set, the tool is dropped after
					// one annotation and the button is deselected.
					if (!skipDeactivate && !continuous)
					{
						readManager.getToolManager().setCurrentTool((Tool) null);
						toolButton.setSelected(false);
						readManager.setReadMode(4);
					}
					skipDeactivate = false;
				}
				else
				{
					active = true;
					if (extraCallback != null)
						extraCallback.onEvent(event, success, errCode, page1);
				}

				page1.release();
			}
		});
		page.release();
	}

	/**
	 * Redraws the given page region and clears the annotation drawn in the meantime.
	 */
	private void runWhenPageReady(PageView pageView, RectF bbox, final EventCallback extraCallback)
	{
		// A null bbox reports success at once, with a null event and page, and does not render
		// anything.
		if (null == bbox)
		{
			if (extraCallback != null)
				extraCallback.onEvent(null, true, 0, null);
			return;
		}
		RectF inval = new RectF();
		inval.set(bbox);
		pageView.intersects(inval);

		Rect invalRect = new Rect();
		inval.roundOut(invalRect);
		pageView.renderRect(invalRect, true, false, new EventCallback() {

			@Override
			public void onEvent(DM_Event event, boolean success, int errCode, DM_Page dmPage)
			{
				// When the render gives no page, currentAnnot stays set and extraCallback is not
				// called.
				if (dmPage == null)
					return;
				dmPage.retain();
				currentAnnot = null;
				if (extraCallback != null)
					extraCallback.onEvent(event, success, errCode, dmPage);
				dmPage.release();
			}
		});
	}

	/**
	 * Paint color is set before alpha, since setColor would override an earlier setAlpha; the
	 * toolbar swatch is updated when it exists.
	 */
	public void setColorAndOpacity(int color, int opacity)
	{
		this.color = color;
		this.opacity = opacity;

		paint.setColor(color);
		paint.setAlpha(opacity);

		setItemColor(color);
	}

	/**
	 * A stored value of 0 counts as unset and falls back to the first default color, so a real
	 * custom colour of 0 cannot be kept.
	 */
	public int getCustomColor()
	{
		int default_int = AnnotationUtil.getAnnotIntDefault("Strikeout", "CUSTOMCOLOR");
		if (default_int == 0)
			default_int = PropertyBar.DEFAULT_COLORS[0];
		return default_int;
	}

	/**
	 * Works on the colorValues copy so PropertyBar.DEFAULT_COLORS is never changed. Opacity is
	 * converted to a percentage for the bar, and the listener is set last, after the values are in
	 * place.
	 */
	private void applyPropertyValues()
	{
		System.arraycopy(PropertyBar.DEFAULT_COLORS, 0, colorValues, 0, colorValues.length);
		colorValues[0] = getCustomColor();
		propertyBar.setColors(colorValues);
		propertyBar.setProperty(PropertyBar.PROPERTY_COLOR, color);
		propertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(opacity));
		propertyBar.reset(3L);
		propertyBar.setPropertyChangeListener(propertyListener);
	}

	/**
	 * Creates an annotation from saved properties instead of a touch selection. The undo item is
	 * filled from the annotation's own values and quad points. The undo entry is added only when
	 * addUndoItem is true. Unlike createAnnot, it leaves active, mode and the current tool
	 * unchanged.
	 */
	public void createAnnotFromProperties(final int mEventType, final boolean addUndoItem, AnnotProperties properties,
			ArrayList<RectF> quadList, final DM_RectF rectF, TextSelector selector, boolean finalEvent, final EventCallback extraCallback,
			final AppParams params)
	{
		final STO_Annot annot = new STO_Annot(null, "StrikeOut", rectF, properties.getColor());
		annot.setProperties(properties);

		final STO_AddUndoItem undoItem = new STO_AddUndoItem();
		undoItem.setCurrentValue(annot);
		undoItem.mPageIndex = properties.getPageIndex();
		undoItem.setQuadPoints(annot.getQuadPoints());
		undoItem.setRectFs(annot.getRectFs());

		final STO_AddEvent event = new STO_AddEvent(undoItem);
		final DM_Document dmDoc = AppCore.getInstance().getReadModule().getReaderView().getDocument();
		readManager.getToolManager().postEvent(2, "StrikeOut", event, dmDoc, finalEvent, new EventCallback() {

			@Override
			public void onEvent(DM_Event event, boolean success, int errCode, DM_Page page1)
			{
				page1.retain();

				if (success)
				{
					page1.addedAnnot(annot, params);
					dmDoc.setModified(true);
					if (addUndoItem)
					{
						dmDoc.addUndoItem(undoItem);
					}

					PageView pageView = AppCore.getInstance().getReadModule().getReaderView().getPageView(undoItem.mPageIndex);
					if (pageView != null)
					{
						currentAnnot = annot;
						runWhenPageReady(pageView, rectF.toRectF(), extraCallback);
					}
					else if (extraCallback != null)
						extraCallback.onEvent(event, success, errCode, page1);
				}
				else if (extraCallback != null)
					extraCallback.onEvent(event, success, errCode, page1);

				page1.release();
			}
		});

	}

	/**
	 * Also serves as the settings key for the continuous flag.
	 */
	@Override
	public String getName()
	{
		return "StrikeOutTool";
	}

	@Override
	public int correspondingReadState()
	{
		return 0;
	}

	/**
	 * Back closes the tool only while it is current; otherwise false lets other handlers see the
	 * key.
	 */
	public boolean handleKeyEvent(int keyCode, KeyEvent event)
	{
		if (AppCore.getInstance().getReadModule().getToolManager().getDocument() == this && keyCode == KeyEvent.KEYCODE_BACK)
		{
			AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
			return true;
		}

		return false;
	}

	public boolean isInactive()
	{
		Tool doc = AppCore.getInstance().getReadModule().getToolManager().getDocument();

		if (doc != this)
			return true;
		return false;
	}

	@Override
	public int handleEventFromJni(int eventCode, AppParams arg1, AppParams arg2)
	{
		return 0;
	}

	private ITB_BaseItem toolButton;

	/**
	 * The button is disabled when no document is open or it does not allow adding annotations.
	 */
	public void updateEnabled()
	{
		DM_Document doc = AppCore.getInstance().getReadModule().getReaderView().getDocument();

		if (doc == null || !doc.canAddAnnot())
			toolButton.setEnable(false);
		else
			toolButton.setEnable(true);
	}

	/**
	 * Besides the enable state, a current tool gets its button selected, the property bar refilled
	 * and the tool set bar rebuilt.
	 */
	public void refreshForPages(Tool oldDocument, Tool newDocument)
	{
		DM_Document doc = readManager.getReaderView().getDocument();
		if (doc == null || !doc.canAddAnnot())
			toolButton.setEnable(false);
		else
			toolButton.setEnable(true);
		if (readManager.getToolManager().getDocument() == this)
		{
			toolButton.setSelected(true);
			applyPropertyValues();
			createToolbarItems();
		}
		else
			toolButton.setSelected(false);
	}

	private ITB_BaseItem moreItem;

	/**
	 * Empties the tool set bar, then adds the more, color, ok and continuous items in that order;
	 * it runs on each refreshForPages while the tool is current.
	 */
	private void createToolbarItems()
	{
		//1. clear
		readManager.getHost().getToolSetBar().removeAllItems();
		//2. create call back and add button.

		ToolBarImageItem okItem = null;

		{
			moreItem = new ToolBarImageItem(AppCore.getInstance().getAppContext()) {

				@Override
				public void onItemLayout(int l, int t, int r, int b)
				{
					// Moves the More panel along with the button on layout, but only while this
					// tool is current.
					if (AppCore.getInstance().getReadModule().getToolManager().getDocument() == StrikeOutTool.this)
					{
						Rect rect = new Rect();
						moreItem.getContentView().getGlobalVisibleRect(rect);
						AppCore.getInstance().getReadModule().getHost().getMorePanel().update(new RectF(rect));
					}
				}
			};
			moreItem.setTag(ToolbarIds.ACTION_ID_108);
			moreItem.setImageResource(AppResource.resolveResourceId(R2.drawable,
					"mt_more_selector", R.drawable._30500_mt_more_selector));
			moreItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					Rect rect = new Rect();
					moreItem.getContentView().getGlobalVisibleRect(rect);
					readManager.getHost().getMorePanel().show(new RectF(rect), true);

				}
			});
		}

		{
			okItem = new ToolBarImageItem(context);
			okItem.setTag(ToolbarIds.ACTION_ID_100);
			okItem.setImageResource(AppResource.resolveResourceId(R2.drawable, "rd_annot_create_ok_selector",
					R.drawable._30500_rd_annot_create_ok_selector));
			okItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// Leaves the tool, switching the read mode before clearing the current tool.
					readManager.setReadMode(4);
					readManager.getToolManager().setCurrentTool((Tool) null);
				}
			});
		}

		color_item = new CirclePropertyItem(AppCore.getInstance().getAppContext()) {

			@Override
			public void onItemLayout(int l, int t, int r, int b)
			{
				// Keeps an open property bar anchored to the color item when the toolbar is laid
				// out again.
				if (AppCore.getInstance().getReadModule().getToolManager().getDocument() == StrikeOutTool.this && propertyBar.isShowing())
				{
					Rect rect = new Rect();
					color_item.getContentView().getGlobalVisibleRect(rect);
					propertyBar.update(new RectF(rect));
				}
			}
		};
		color_item.setTag(ToolbarIds.ACTION_ID_102);
		color_item.setPriority(color);

		{
			// One Rect is shared by every click, filled with the item's current screen bounds each
			// time.
			final Rect rect = new Rect();
			color_item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					readManager.getHost().getPropertyBar().setArrowVisible(true);
					color_item.getContentView().getGlobalVisibleRect(rect);
					readManager.getHost().getPropertyBar().show(new RectF(rect), true);
				}
			});
		}

		// continuously button.
		{
			continuousItem = new ToolBarImageItem(context);
			continuousItem.setTag(ToolbarIds.ACTION_ID_104);
			// Read from settings on every rebuild, so the flag and its icon match what was last
			// saved.
			continuous = AppCore.getInstance().getSettings().getBoolean(this.getName(), false);
			if (continuous)
				continuousItem.setImageResource(AppResource.resolveResourceId(R2.drawable,
						"rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
			else
				continuousItem.setImageResource(AppResource.resolveResourceId(R2.drawable,
						"rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
			continuousItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// Rapid repeated clicks are ignored so the flag does not flip twice.
					if (AppUtil.isRepeatedClick())
						return;

					if (continuous)
					{
						continuous = false;
						AppCore.getInstance().getSettings().putBoolean(getName(), continuous);
						continuousItem.setImageResource(AppResource.resolveResourceId(R2.drawable,
								"rd_annot_create_continuously_false_selector",
								R.drawable._30500_rd_annot_create_continuously_false_selector));
					}
					else
					{
						continuous = true;
						AppCore.getInstance().getSettings().putBoolean(getName(), continuous);
						continuousItem.setImageResource(AppResource.resolveResourceId(R2.drawable,
								"rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
					}
					AnnotationUtil.setSettingFlag(continuous);
				}
			});
		}
		//3. add buttons.
		readManager.getHost().getToolSetBar().addItem(moreItem, TB_Position.Position_CENTER);
		readManager.getHost().getToolSetBar().addItem(color_item, TB_Position.Position_CENTER);
		readManager.getHost().getToolSetBar().addItem(okItem, TB_Position.Position_CENTER);
		readManager.getHost().getToolSetBar().addItem(continuousItem, TB_Position.Position_CENTER);
	}

	private PropertyBar propertyBar;

	/**
	 * color_item exists only after createToolbarItems, but setColorAndOpacity can run before that,
	 * hence the null check.
	 */
	private void setItemColor(int color)
	{
		if (color_item == null)
			return;
		color_item.setPriority(color);
	}

	@Override
	public void onDraw(DocView docView, Canvas canvas)
	{
	}

	/**
	 * Returns false, so document-level touches are not handled by this tool.
	 */
	@Override
	public boolean onTouchEvent(DocView docView, MotionEvent motionEvent, MotionEvent motionEvent1, int i, PointF pointF)
	{
		return false;
	}

	public void handleConfigChange(Configuration newConfig)
	{
	}

	/**
	 * After this, applyPropertyValues gives the property bar a null listener.
	 */
	public void clearPropertyListener() {
		propertyListener = null;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ArrayList<Integer> getDisplayIcons() {
		return displayIcons;
	}
}
