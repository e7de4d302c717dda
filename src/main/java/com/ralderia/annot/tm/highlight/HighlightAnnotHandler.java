/*
 * Lets the user select, restyle, copy, annotate and delete an existing highlight annotation.
 * setAnnotSelected records the annotation's original color, opacity and contents and builds the
 * popup menu from document permissions. Once the page area has re-rendered, it marks the
 * annotation as mHandledAnnot, so drawOnPage paints a dashed outline and multiplied fill
 * rectangles. Color and opacity changes from the property bar arrive through applyColor and
 * applyOpacity, which change the annotation in place and set mColorChanged; setAnnotVisible later
 * commits them as an undoable modify or reverts them. Creating highlights goes to the
 * AreaHighlightHandler delegate through onDocEvent, while modifyAnnot and deleteAnnot post events
 * to the tool manager and finish their work in the event callbacks.
 */
package com.ralderia.annot.tm.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.ClipboardManager;
import android.view.MotionEvent;

import com.ralderia.annot.tm.QuadPointsProvider;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.view.annot.AnnotPopupHelper;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.ralderia.view.propertybar.imp.PropertyBarImp;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Iterator;

public class HighlightAnnotHandler implements AnnotHandler
{
	/**
	 * Popup menu panel shown beside the selected annotation; its items are rebuilt on every
	 * selection.
	 */
	private PropertyBarImp mColorPanel;

	private Paint mStrokePaint;
	private Paint mFillPaint;
	/**
	 * Scratch rectangles reused by drawOnPage and drawOnView to avoid allocating while drawing;
	 * their contents are overwritten on each draw.
	 */
	private Rect mBoundsBuffer = new Rect();
	private RectF mRectFBuffer = new RectF();
	private PropertyBar mPropertyBar;
	/**
	 * Annotation whose selection is drawn. It is set only after the selection re-render finishes
	 * and cleared after deselection or delete, so drawing follows the rendered state rather than
	 * the current-annot setting.
	 */
	private DM_Annot mHandledAnnot;
	private boolean mPropertyBarShown;
	/**
	 * Pixels added on each side of the bounding box for the dashed outline and for the area
	 * refreshed after a style change.
	 */
	private int mPaintboxOutset = AppResource.getDimensionPixelSize("annot_highlisht_paintbox_outset",
			AppResource.getIdentifier(AppResource.R2.dimen, "annot_highlisht_paintbox_outset", R.dimen.annot_highlisht_paintbox_outset));
	private ArrayList<Integer> mMenuItems;
	/**
	 * Copy of the preset palette whose first slot is replaced by the stored custom color when the
	 * property bar opens.
	 */
	private int[] mPresetColors = new int[PropertyBar.presetColors.length];
	private Context mContext;
	private int mInset;
	private PropertyBar.PropertyBarListener mColorListener;
	/**
	 * Values captured on selection and in onAnnotEvent; they are used to revert uncommitted
	 * changes and become the undo values of a modify.
	 */
	private int mOriginalColor;
	private int mOriginalOpacity;
	private String mOriginalContents;
	/**
	 * Pending style change: mColorRgb is the 24-bit color in stored channel order, mOpacity the
	 * alpha, mArgbColor both packed together, and mColorChanged tells setAnnotVisible that
	 * something must be committed or reverted.
	 */
	private int mArgbColor;
	private int mOpacity;
	private int mColorRgb;
	private boolean mColorChanged;

	private AreaHighlightHandler mDelegate;

	/**
	 * Requires the read module's main frame to exist, since the context is taken from it. The fill
	 * paint uses MULTIPLY so the highlight tints the page content under it instead of covering it.
	 */
	public HighlightAnnotHandler()
	{
		super();
		mContext = AppCore.getInstance().getReadModule().getMainFrame().getContext();
		mInset = AnnotationUtil.getSelectionInset();
		mStrokePaint = new Paint();
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(AnnotationUtil.getScale());
		mStrokePaint.setPathEffect(AnnotationUtil.newDashEffect());
		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		mColorPanel = PropertyBarImp.getInstance();
		mMenuItems = new ArrayList<Integer>();
	}

	/**
	 * Listener handed to the property bar when the properties item is chosen; the module sets it
	 * at load and clears it at unload.
	 */
	void setColorListener(PropertyBar.PropertyBarListener listener)
	{
		this.mColorListener = listener;
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot)
	{
		return annot.getBBox();
	}

	/**
	 * Tests the bounding box only, so a point in a gap between lines of a multi-line highlight
	 * still counts as a hit.
	 */
	@Override
	public boolean hitTest(DM_Annot annot, PointF point)
	{
		return annot.getBBox().contains(point.x, point.y);
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent event, MotionEvent motionEvent, int action, PointF point)
	{
		return false;
	}

	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent event, MotionEvent motionEvent, int action, PointF point,
			DM_Annot annot)
	{
		// Raw down, move and up events are never consumed; only the codes in the inner switch are
		// acted on.
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				return false;
			case MotionEvent.ACTION_MOVE:
				return false;
			case MotionEvent.ACTION_UP:
				return false;
			default:
				switch (action)
				{
					// single tap
					case 100:
						// Tapping the current annotation inside its box on its own page keeps it
						// selected, and a tap elsewhere deselects it. Tapping another annotation
						// selects that one. Every path consumes the tap.
						if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot())
						{
							if (pageView.getPageIndex() == annot.getPage().getPageIndex() && hitTest(annot, point))
							{
								return true;
							} else
							{
								AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, true);
							}
						} else
						{
							AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(annot, true);
						}
						return true;
					case 101:
						return false;
				}
		}
		return false;
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot)
	{
		if (pageView == null || annot == null)
		{
			return;
		}

		// Each page view draws only annotations that lie on its own page.
		if (pageView.getPageIndex() != annot.getPage().getPageIndex())
		{
			return;
		}

		if (mHandledAnnot == annot)
		{
			final Rect bounds = mBoundsBuffer;
			final RectF rectF = mRectFBuffer;
			DM_RectF r = annot.getBBox();
			rectF.set(r.left, r.top, r.right, r.bottom);
			pageView.pdfRectToPageViewRect(rectF);
			rectF.roundOut(bounds);
			// The negative inset grows the outline box by mPaintboxOutset on every side.
			bounds.inset(-mPaintboxOutset, -mPaintboxOutset);

			canvas.save();
			canvas.drawRect(bounds, mStrokePaint);
			final Rect clip = canvas.getClipBounds();
			// Each stored rectangle of the highlight is refilled with the multiply paint.
			// intersect trims it to the canvas clip, and rectangles wholly outside the clip are
			// skipped. The cast requires the annotation to be an HLT_Annot.
			Iterator<RectF> it = ((HLT_Annot) mHandledAnnot).getRectFs().iterator();
			while (it.hasNext())
			{
				rectF.set(it.next());
				pageView.pdfRectToPageViewRect(rectF);
				rectF.round(bounds);
				if (bounds.intersect(clip))
				{
					canvas.drawRect(bounds, mFillPaint);
				}
			}
			canvas.restore();
		}
	}

	/**
	 * A stored custom color of 0 is treated as unset and replaced by the first preset color.
	 */
	private int getCustomColor()
	{
		int color = AnnotationUtil.getAnnotIntDefault("Highlight", "CUSTOMCOLOR");
		if ( color == 0 )
		{
			color = PropertyBar.presetColors[0];
		}
		return color;
	}

	@Override
	public void setAnnotSelected(final DM_Annot annot, boolean selected)
	{
		// The originals are captured before any edit, so later applyColor or applyOpacity changes
		// can be reverted or recorded as undo values.
		mOriginalColor = annot.getColor();
		mOriginalOpacity = annot.getOpacity();
		mOriginalContents = annot.getContents();
		// The outline is always opaque. The stored color has red and blue swapped relative to the
		// paint's ARGB order, so it is swapped back here.
		mStrokePaint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()) | 0xff000000);
		mFillPaint.setColor(applyAlpha(annot.getColor(), annot.getOpacity()));

		mMenuItems.clear();
		// The copy item 1 appears only when copying is allowed and the annotation has text;
		// contents must not be null here.
		if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().canCopy() && annot.getContents().length() > 0)
		{
			mMenuItems.add(1);
		}
		mPropertyBar = AppCore.getInstance().getReadModule().getMainFrame().getPropertyBar();
		mPropertyBar.setArrowVisible(false);
		// Without permission to add annotations only item 3 is offered, and not when the file
		// descriptor's page field is 3. With permission, annotations passing isAnnotNotOwnedByUser
		// get only items 3 and 4 under that same condition, while all others also get 6 and 2.
		if (!AppCore.getInstance().getReadModule().getDocViewer().getDocument().canAddAnnot())
		{
			if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor().page != 3)
				mMenuItems.add(3);
		} else
		{
			// annots that fail this check get no property or delete items
			if (PdfUtil.isAnnotNotOwnedByUser(AppCore.getInstance().getReadModule().getDocViewer().getDocument(), annot))
			{
				if ( AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor().page != 3 )
				{
					mMenuItems.add(3);
					mMenuItems.add(4);
				}
				
			}else
			{
				mMenuItems.add(6);
				if ( AppCore.getInstance().getReadModule().getDocViewer().getDocument().getFileDescriptor().page != 3 )
				{
					mMenuItems.add(3);
					mMenuItems.add(4);
				}
				mMenuItems.add(2);
			}
		}

		mColorPanel.setMenuItems(mMenuItems);
		mColorPanel.setMenuItemListener(new PropertyBarHelper.PropertyItemListener()
		{
			@Override
			public void onItemClicked(int item)
			{
				// 1: copy text, 2: delete, 6: properties
				if (1 == item)
				{
					ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(annot.getContents());
					AnnotationUtil.showCopyToast(mContext);
					AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, true);
				} else if (2 == item)
				{
					// Deleting from the menu always records an undo item.
					deleteAnnot(annot, true, false, null, null);
				} else if (6 == item)
				{
					mColorPanel.dismiss();
					mPropertyBarShown = true;

					// Copying keeps PropertyBar.presetColors itself unchanged while slot 0 shows
					// the custom color.
					System.arraycopy(PropertyBar.presetColors, 0, mPresetColors, 0, mPresetColors.length);
					mPresetColors[0] = getCustomColor();
					mPropertyBar.setColors(mPresetColors);
					// The color is swapped back to display order and the opacity converted from
					// alpha to percent before the bar shows them.
					mPropertyBar.setProperty(PropertyBar.PROPERTY_COLOR, PdfUtil.swapRedBlueChannels(annot.getColor()));
					mPropertyBar.setProperty(PropertyBar.PROPERTY_OPACITY, PdfUtil.alphaToPercent(annot.getOpacity()));
					mPropertyBar.reset(3L);
					// The bar is anchored at the annotation's box in display coordinates; with no
					// page view the unconverted PDF box is used.
					RectF bbox = annot.getBBox().toRectF();
					PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(annot.getPage().getPageIndex());
					if (pageView != null)
					{
						pageView.pdfRectToPageViewRect(bbox);
						AppCore.getInstance().getReadModule().getDocViewer().convertPageViewRectToDisplayRect(pageView.getPageIndex(), bbox);
					}
					mPropertyBar.show(bbox, false);
					mPropertyBar.setPropertyChangeListener(mColorListener);
				} else if (3 == item) {
					// Items 3 and 4 deselect the annotation before opening the reply or note
					// popup.
					AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, true);
					
					AnnotPopupHelper.openReply(annot);
				} else if (4 == item) {
					AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, true);
					
					AnnotPopupHelper.openNote(annot);
				}
			}
		});

		// toInsetRect copies the box before it is converted in place to display coordinates for
		// the panel. mHandledAnnot is set only once the re-render completes, so the selection is
		// drawn over a fresh rendering; without a page view it is set at once.
		RectF bbox = annot.getBBox().toRectF();
		PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(annot.getPage().getPageIndex());
		if (pageView != null)
		{
			pageView.pdfRectToPageViewRect(bbox);
			Rect bounds = toInsetRect(bbox, 0);
			AppCore.getInstance().getReadModule().getDocViewer().convertPageViewRectToDisplayRect(pageView.getPageIndex(), bbox);
			pageView.renderRect(bounds, selected, false, new DM_Event.EventCallback()
			{
				@Override
				public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page)
				{
					mHandledAnnot = annot;
				}
			});
		} else
		{
			mHandledAnnot = annot;
		}
		mColorPanel.show(bbox);
	}

	@Override
	public void setAnnotVisible(DM_Annot annot, boolean needInvalid)
	{
		// Runs on deselection: both panels are dismissed before the pending change is handled.
		mColorPanel.dismiss();
		mMenuItems.clear();
		if (mPropertyBarShown)
		{
			mPropertyBarShown = false;
			mPropertyBar.dismiss();
		}
		mPropertyBar = null;
		DM_Page page = annot.getPage();
		// On an expired page nothing is committed, reverted or re-rendered; only the handled annot
		// and the pending change flag are cleared.
		if (page.isExpiried())
		{
			mColorChanged = false;
			mHandledAnnot = null;
			return;
		}

		// With needInvalid, a changed color or opacity is committed as an undoable modify; when
		// both still equal the originals nothing is posted. Without needInvalid, any pending
		// change is reverted to the originals.
		if (mColorChanged && needInvalid)
		{
			if (mOriginalColor != mArgbColor || mOriginalOpacity != mOpacity)
			{
				modifyAnnot(annot, mColorRgb, mOpacity, null, true, false, null, null);
			}
		} else if (mColorChanged)
		{
			annot.setColor(mOriginalColor);
			annot.setOpacity(mOriginalOpacity);
		}
		mColorChanged = false;

		// mHandledAnnot is cleared only after the area, grown by 2 pixels, is rendered again, so
		// the outline stays until the clean rendering replaces it.
		if (needInvalid)
		{
			PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(page.getPageIndex());
			if (pageView != null)
			{
				RectF bbox = annot.getBBox().toRectF();
				pageView.pdfRectToPageViewRect(bbox);
				pageView.renderRect(toInsetRect(bbox, 2), true, false, new DM_Event.EventCallback()
				{
					@Override
					public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page)
					{
						mHandledAnnot = null;
					}
				});
			}
		} else
		{
			mHandledAnnot = null;
		}
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean forUndo, boolean noRedo, DM_Event.EventCallback callback, AppParams params)
	{
		deleteAnnot(annot, forUndo, noRedo, callback, params);
	}

	@Override
	public int handleEvent(int eventType, AppParams inParams, AppParams outParams)
	{
		return 1;
	}

	@Override
	public String getName()
	{
		return "Highlight";
	}

	/**
	 * The bar sends display-order color, which is swapped to stored order with its top byte
	 * dropped. The annotation's current opacity is then packed on top; for example, stored rgb
	 * 0x00FF00 with opacity 128 gives 0x8000FF00. Nothing happens when that equals the stored
	 * color. Otherwise the change is applied in place and left pending for setAnnotVisible.
	 */
	public void applyColor(int color)
	{
		DM_Annot annot = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot();
		if (annot == null)
			return;
		mColorRgb = PdfUtil.swapRedBlueChannels(color) & 0x00ffffff;
		mOpacity = annot.getOpacity();
		mArgbColor = mColorRgb | (mOpacity << 24);
		if (annot.getColor() != mArgbColor)
		{
			mColorChanged = true;
			annot.setColor(mArgbColor);
			annot.setOpacity(mOpacity);
			mStrokePaint.setColor(PdfUtil.swapRedBlueChannels(mArgbColor) | 0xff000000);
			mFillPaint.setColor(applyAlpha(mArgbColor, mOpacity));
			refreshAnnot(annot);
		}
	}

	/**
	 * Keeps the stored rgb and packs the new alpha on top. Only an opacity that differs from the
	 * stored one is applied, and it is left pending like a color change.
	 */
	public void applyOpacity(int opacity)
	{
		AppLog.debug("lorin", "Opacity: " + opacity );
		DM_Annot annot = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot();
		if (annot == null)
			return;
		mColorRgb = annot.getColor() & 0x00ffffff;
		mOpacity = opacity;
		mArgbColor = mColorRgb | (mOpacity << 24);
		if (annot.getOpacity() != mOpacity)
		{
			mColorChanged = true;
			annot.setColor(mArgbColor);
			annot.setOpacity(mOpacity);
			mStrokePaint.setColor(PdfUtil.swapRedBlueChannels(mArgbColor) | 0xff000000);
			mFillPaint.setColor(applyAlpha(mArgbColor, mOpacity));
			refreshAnnot(annot);
		}
	}

	// blends the color with white according to the alpha, result is opaque
	private int applyAlpha(int color, int alpha)
	{
		// Callers pass the stored color, which is swapped to display order first. Each channel
		// becomes c*a/255 + 255*(1-a/255): alpha 255 leaves it unchanged and alpha 0 gives 255.
		// Since multiplying by white changes nothing, the opaque multiply fill then looks like a
		// translucent highlight.
		color = PdfUtil.swapRedBlueChannels(color) | 0xff000000;
		float fraction = alpha / 255f;
		float multiplier = 255f * (1 - fraction);
		return (color & 0xff000000) | //
				(int) (((color & 0xff0000) >> 16) * fraction + multiplier) << 16 | //
				(int) (((color & 0xff00) >> 8) * fraction + multiplier) << 8 | //
				(int) ((color & 0xff) * fraction + multiplier);
	}

	/**
	 * Sets the new values on the annotation at once, then posts an undoable modify event. The undo
	 * side uses mOriginalColor, mOriginalOpacity and mOriginalContents, so these must hold the
	 * values from before the change when this is called.
	 */
	private void modifyAnnot(final DM_Annot annot, final int color, final int opacity, String modifiedDate, final boolean forUndo,
			final boolean noRedo, final DM_Event.EventCallback callback, final AppParams params)
	{
		DM_Page page = annot.getPage();
		// An annotation without a page changes nothing and reports failure through the callback.
		if (page == null)
		{
			if (callback != null)
			{
				callback.onEvent(null, false, 0, null);
			}
			return;
		}

		annot.setColor(color);
		annot.setOpacity(opacity);
		// A null date stamps the current time; a given date, such as one from supplied properties,
		// is kept as it is.
		if (modifiedDate == null)
		{
			annot.setModifiedDate(PdfUtil.currentPdfDate());
		} else
		{
			annot.setModifiedDate(modifiedDate);
		}

		final HLT_ModifyUndoItem undoItem = new HLT_ModifyUndoItem();
		undoItem.setCurrentValue(annot);
		undoItem.mPageIndex = page.getPageIndex();
		undoItem.mRedoColor = color;
		undoItem.mRedoOpacity = opacity;
		undoItem.mRedoContents = annot.getContents();
		undoItem.mUndoColor = mOriginalColor;
		undoItem.mUndoOpacity = mOriginalOpacity;
		undoItem.mUndoContents = mOriginalContents;
		final HLT_ModifyEvent event = new HLT_ModifyEvent(undoItem);
		AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "Highlight", event,
				AppCore.getInstance().getReadModule().getDocViewer().getDocument(), noRedo, new DM_Event.EventCallback()
				{
					@Override
					public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page)
					{
						if (success)
						{
							// The page is retained around the notification and undo bookkeeping
							// and released afterwards.
							page.retain();
							AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);
							page.modifiedAnnot(annot, params);
							// When an undo item is recorded the area is not rendered again here;
							// otherwise the annotation's box is re-rendered.
							if (forUndo)
							{
								AppCore.getInstance().getReadModule().getDocViewer().getDocument().addUndoItem(undoItem);
							} else
							{
								PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(page.getPageIndex());
								if (pageView != null)
								{
									RectF bbox = annot.getBBox().toRectF();
									pageView.pdfRectToPageViewRect(bbox);
									pageView.renderRect(PdfUtil.rectFToRect(bbox), true, false, null);
								}
							}
							page.release();
						}
						// The caller's callback runs on failure as well, carrying the event's
						// success flag.
						if (callback != null)
						{
							callback.onEvent(event, success, pageIndex, page);
						}
					}
				});
	}

	/**
	 * Deselects the annotation first if it is current, then posts an undoable delete event. The
	 * undo item keeps the highlight's rectangles so the highlight can be rebuilt; the cast
	 * requires an HLT_Annot.
	 */
	private void deleteAnnot(final DM_Annot annot, final boolean forUndo, final boolean noRedo, final DM_Event.EventCallback callback, final AppParams params)
	{
		if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot())
		{
			AppCore.getInstance().getReadModule().getDocViewer().getDocument().setCurrentAnnot(null, false);
		}

		DM_Page page = annot.getPage();
		if (page == null)
		{
			if (callback != null)
			{
				callback.onEvent(null, false, 0, null);
			}
			return;
		}

		final HLT_DeleteUndoItem undoItem = new HLT_DeleteUndoItem();
		undoItem.setCurrentValue(annot);
		undoItem.mPageIndex = page.getPageIndex();
		undoItem.setRectFs(((HLT_Annot) annot).getRectFs());
		final HLT_DeleteEvent event = new HLT_DeleteEvent(undoItem);
		AppCore.getInstance().getReadModule().getToolManager().postEvent(2, "Highlight", event,
				AppCore.getInstance().getReadModule().getDocViewer().getDocument(), noRedo, new DM_Event.EventCallback()
				{
					@Override
					public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page)
					{
						if (success)
						{
							page.retain();
							page.removedAnnot(annot, params);
							AppCore.getInstance().getReadModule().getDocViewer().getDocument().setModified(true);
							if (forUndo)
							{
								AppCore.getInstance().getReadModule().getDocViewer().getDocument().addUndoItem(undoItem);
							}
							PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(page.getPageIndex());
							
							if (pageView != null)
							{
								RectF bbox = annot.getBBox().toRectF();
								pageView.pdfRectToPageViewRect(bbox);
								pageView.renderRect(PdfUtil.rectFToRect(bbox), true, false, new DM_Event.EventCallback()
								{
									@Override
									public void onEvent(DM_Event event, boolean success, int pageIndex, DM_Page page)
									{
										// mHandledAnnot is cleared only if the deleted annotation
										// is still the current one when rendering ends.
										if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot())
										{
											mHandledAnnot = null;
										}
									}
								});
							} else if (annot == AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot())
							{
								mHandledAnnot = null;
							}
							page.release();
						}
						if (callback != null)
						{
							callback.onEvent(event, success, pageIndex, page);
						}
					}
				});
	}

	/**
	 * Asks the page view to redraw the box grown by the selection inset and the outline outset, so
	 * the dashed outline drawn outside the box is repainted too. With no page view nothing is
	 * refreshed.
	 */
	private void refreshAnnot(DM_Annot annot)
	{
		PageView pageView = AppCore.getInstance().getReadModule().getDocViewer().getPageView(annot.getPage().getPageIndex());
		if (pageView == null)
		{
			return;
		}
		RectF bbox = annot.getBBox().toRectF();
		pageView.pdfRectToPageViewRect(bbox);
		Rect bounds = toInsetRect(bbox, mInset);
		bounds.inset(-mPaintboxOutset, -mPaintboxOutset);
		pageView.updateBounds(bounds);
	}

	/**
	 * Rounds outward, then grows by inset on each side: (10.2, 5.7, 20.1, 8.0) rounds to (10, 5,
	 * 21, 8), and inset 2 gives (8, 3, 23, 10).
	 */
	private Rect toInsetRect(RectF rectF, int inset)
	{
		Rect rect = new Rect();
		rectF.roundOut(rect);
		rect.inset(-inset, -inset);
		return rect;
	}

	@Override
	public void onDocEvent(int docEvent, AnnotProperties properties, boolean bIgnoreSameAnnot, boolean noRedo, DM_Event.EventCallback callback, AppParams params)
	{
		// Properties that provide quad points switch the delegate to text mode and any others to
		// area mode. Without a delegate the callback is told of failure.
		if (mDelegate != null)
		{
			if (!(properties instanceof QuadPointsProvider))
			{
				mDelegate.setAreaMode(true);
			} else
			{
				mDelegate.setTextMode(true);
			}
			mDelegate.onDocEvent(docEvent, bIgnoreSameAnnot, properties, noRedo, callback, params);
		} else if (callback != null)
		{
			callback.onEvent(null, false, 0, null);
		}
	}

	public void setDelegate(AreaHighlightHandler areaHandler)
	{
		mDelegate = areaHandler;
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean forUndo, boolean noRedo, DM_Event.EventCallback callback, AppParams params)
	{
		// Null properties change nothing and report failure.
		if (properties == null)
		{
			if (callback != null)
			{
				callback.onEvent(null, false, 0, null);
			}
			return;
		}

		// The originals are captured here so the undo item built in modifyAnnot restores the
		// values from before this event, not those from the last selection.
		mOriginalColor = annot.getColor();
		mOriginalOpacity = annot.getOpacity();
		mOriginalContents = annot.getContents();
		annot.setContents(properties.getContents());
		annot.setAuthor(properties.getAuthor());
		// Paints are updated only while this annotation's selection is being drawn.
		if (mHandledAnnot == annot)
		{
			mStrokePaint.setColor(PdfUtil.swapRedBlueChannels(properties.getColor()) | 0xff000000);
			mFillPaint.setColor(applyAlpha(properties.getColor(), properties.getOpacity()));
		}

		modifyAnnot(annot, properties.getColor(), properties.getOpacity(), properties.getModifiedDate(), forUndo, noRedo, callback, params);
	}

	/**
	 * Runs on each view draw to keep the menu panel, and the property bar when open, positioned at
	 * the selected annotation's box in display coordinates. It acts only when the current
	 * annotation belongs to this handler and its selection has been rendered.
	 */
	@Override
	public void drawOnView(DocView docView, Canvas canvas)
	{
		DM_Annot annot = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getCurrentAnnot();
		if (annot == null)
		{
			return;
		}
		if (annot.getAnnotHandler() != this)
		{
			return;
		}

		PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
		if (pageView == null || mHandledAnnot == null )
		{
			return;
		}
		mRectFBuffer.set(mHandledAnnot.getBBox().toRectF());
		pageView.pdfRectToPageViewRect(mRectFBuffer);
		AppCore.getInstance().getReadModule().getDocViewer().convertPageViewRectToDisplayRect(pageView.getPageIndex(), mRectFBuffer);
		if (mPropertyBarShown )
		{
			mPropertyBar.update(mRectFBuffer);
		}
		mColorPanel.update(mRectFBuffer);
	}

	public void clearColorListener()
	{
		this.mColorListener = null;
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		return true;
	}
}
