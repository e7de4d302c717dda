/*
 * Holds the shared logic for annotation handlers of one type string: selection, dragging to move
 * or resize, drawing, property edits, and add, modify and remove. Subclasses supply path building,
 * path transforms, the property editor and view restoration. A touch down on the selected
 * annotation records a handle or body hit. Moves then repaint a preview, which drawOnPage draws by
 * transforming the paths with a matrix built from the down-to-last drag delta, and the up event
 * applies that matrix through transformPaths. addAnnot2, modifyAnnot and removeAnnot post an event
 * to the tool manager, and its callback updates the page, the undo list and the screen before
 * notifying the listener.
 */
package com.ralderia.doc.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.annot.AnnotRectUtil;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.PropertyBarHelper;

import java.util.ArrayList;

/**
 * Serves as both the annotation handler and the property bar's listener, so edits made in the bar
 * come back through onPropertyChanged into the setters below.
 */
public abstract class BaseAnnotHandler implements AnnotHandler, PropertyBar.PropertyListener {
	protected AppCore mApp;
	protected ReaderCore mReader;
	protected Context mContext;
	protected DocView mDocManager;
	protected PropertyBarHelper mPropertyBarHelper;
	protected PropertyBar mPropertyBar;

	/**
	 * Type string that isAnnotSupported and drawOnPage compare against, also returned by getName
	 * and passed to postEvent.
	 */
	protected String mType;
	protected Paint mPaint;

	/**
	 * Handler-level style values returned by the getters and written into the property bar by
	 * fillPropertyBar; the setters also copy them onto mEditAnnot while one is being edited.
	 */
	protected int mColor;
	protected int mOpacity;
	protected float mLineWidth;

	/**
	 * mEditAnnot is the annotation being edited and mAnnotSnapshot is a clone taken when it was
	 * selected; both are assigned together in setAnnotSelected.
	 */
	protected DM_Annot mEditAnnot;
	protected DM_Annot mAnnotSnapshot;
	/**
	 * Set by the style setters and by a completed drag; cleared at the start of setAnnotSelected.
	 */
	protected boolean mModified;
	protected boolean mTouching;

	/**
	 * mHitMode is 1 for a handle drag, 0 for a body drag and -1 after a gesture ends; mHitIndex is
	 * the handle from hitTestHandle, or -1. Before the first gesture mHitMode keeps Java's default
	 * of 0.
	 */
	protected int mHitMode;
	protected int mHitIndex;

	/**
	 * The drag delta is mLastPoint minus mDownPoint. Both are zeroed when a gesture ends, so
	 * drawOnPage then applies a zero delta and draws the annotation in place.
	 */
	protected PointF mDownPoint;
	protected PointF mLastPoint;

    /**
     * Scratch rect reused by addAnnot2, modifyAnnot and removeAnnot to round out repaint areas
     * before renderRect.
     */
    private Rect mTempRect = new Rect();

	/**
	 * Reads the app, reader, host and views through AppCore.getInstance() at construction, so the
	 * read module and its host must already exist when a handler is created.
	 */
	public BaseAnnotHandler(String type) {
		mApp = AppCore.getInstance();
		mReader = mApp.getReadModule();
		mContext = mReader.getHost().getContext();
		mDocManager = mReader.getReaderView();
		mPropertyBarHelper = mReader.getHost().getPropertyBarHelper();
		mPropertyBar = mReader.getHost().getPropertyBar();

		mType = type;
		mPaint = new Paint();
		// Paths are stroked, not filled; setPaintStyle fills in color, alpha and width before each
		// draw.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		mDownPoint = new PointF();
		mLastPoint = new PointF();
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;

		if (mEditAnnot != null) {
			// The annotation stores the color with red and blue swapped relative to the Android
			// int, so it is swapped on the way in; drawOnPage and setPaintStyle swap it back.
			mEditAnnot.setColor(PdfUtil.swapRedBlueChannels(color));
			mModified = true;
			refreshAnnotRect(mEditAnnot, 0, 0);
		}

		// With property sync on, the new value also goes to the subclass's property editor,
		// whether or not an annotation is being edited.
		if (mApp.getSettings().isPropertySyncEnabled()) {
			getPropertyListener().setColor(color);
		}
	}

	public int getOpacity() {
		return mOpacity;
	}	

	public void setOpacity(int opacity) {
		mOpacity = opacity;

		if (mEditAnnot != null) {
			// The UI value is a percentage and is converted to an alpha before it is stored on the
			// annotation.
			mEditAnnot.setOpacity(PdfUtil.percentToAlpha(opacity));
			mModified = true;
			refreshAnnotRect(mEditAnnot, 0, 0);
		}

		if (mApp.getSettings().isPropertySyncEnabled()) {
			getPropertyListener().setOpacity(opacity);
		}
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;

		if (mEditAnnot != null) {
			// Half the width change, because a stroke grows on both sides of its path. Example:
			// old width 2, new 6 gives delta 2, and inset(-2, -2) widens the box by 2 on each
			// side.
			float delta = (lineWidth - mEditAnnot.getLineWidth()) / 2;
			
            DM_RectF bbox = mEditAnnot.getBBox();
            bbox.inset(-delta, -delta);
            mEditAnnot.setLineWidth(lineWidth);

			mModified = true;

			// When the line grows, the enlarged box already covers the old stroke. When it shrinks
			// (old 6, new 2, delta -2), the repaint is padded by -delta + 1 = 3 so the wider old
			// stroke is erased.
			if (delta > 0) {
				refreshAnnotRect(mEditAnnot, 0, 0);
			} else {
				refreshAnnotRect(mEditAnnot, -delta + 1, -delta + 1);
			}
		}

		if (mApp.getSettings().isPropertySyncEnabled()) {
			getPropertyListener().setLineWidth(lineWidth);
		}
	}

	/**
	 * Integer properties: key 1 is routed to setColor, 128 to setColor after also sending the
	 * display color to the editor when sync is on, and 2 to setOpacity. Any other key is ignored.
	 */
	@Override
	public void onPropertyChanged(long property, int value) {
		if (property == 1L) {
			setColor(value);
		} else if (property == 128L) {
			if (mApp.getSettings().isPropertySyncEnabled()) {
				getPropertyListener().setDisplayColor(value);
			}
			setColor(value);
		} else if (property == 2L) {
			setOpacity(value);
		}
	}

	/**
	 * Only float key 4 is handled and becomes the line width; the keys match those written by
	 * fillPropertyBar.
	 */
	@Override
	public void onPropertyChanged(long property, float value) {
		if (property == 4L) {
			setLineWidth(value);
		}
	}

	@Override
	public void onPropertyChanged(long property, String value) {
	}

	@Override
	public String getName() {
		return mType;
	}

	@Override
	public boolean isAnnotSupported(DM_Annot annot) {
		if (annot.getType().equals(mType)) {
			return true;
		}
		return false;
	}
	
	@Override
	public DM_RectF getBounds(DM_Annot annot) {
		return annot.getBBox();
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF p) {
		return getBounds(annot).contains(p.x, p.y);
	}

	/**
	 * Back only acts while this handler is the tool manager's current handler: it clears the
	 * current annotation and consumes the key. Otherwise the key is left to others.
	 */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		if (mReader.getToolManager().getCurrentHandler()== this) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mDocManager.getDocument().setCurrentAnnot(null, true);
				return true;
			}
		}
		return false;
	}

	@Override
	public void setAnnotSelected(DM_Annot annot, boolean selected) {
        // A new selection starts unmodified; the snapshot and the edit target are set below.
        mModified = false;

        PageView pageView = mDocManager.getPageView(annot.getPage().getPageIndex());
        // If the page is not on screen, the snapshot is taken at once; otherwise it waits for the
        // render callback.
        if (pageView == null) {
            mAnnotSnapshot = annot.clone();
            mEditAnnot = annot;
        } else {
            RectF rectF = annot.getBBox().toRectF();
            pageView.intersects(rectF);

            Rect boundRect = PdfUtil.rectFToRect(rectF);
            pageView.renderRect(boundRect, selected, false, new DM_Event.EventCallback() {

                @Override
                public void onEvent(DM_Event event, boolean success, int arg, DM_Page page) {
                    // The render finishes later, so the snapshot is only taken if this annotation
                    // is still the current one by then; a selection that changed meanwhile is not
                    // overwritten.
                    if (annot == mDocManager.getDocument().getCurrentAnnot()) {
                        mAnnotSnapshot = annot.clone();
                        mEditAnnot = annot;
                    }
                }
            });
        }

        invalidateView();
	}

	@Override
	public void setAnnotVisible(DM_Annot annot, boolean visible) {
        PageView pageView = mDocManager.getPageView(annot.getPage().getPageIndex());

        // Whatever branch runs, the edit ends and the property bar closes at the bottom of this
        // method.
        if (pageView == null) {
            restoreAnnotView();
        } else {
            RectF rectF = AnnotRectUtil.getAnnotRect(pageView, annot);
            Rect boundRect = new Rect();
            rectF.roundOut(boundRect);

            // Hiding updates the page bounds and restores the view at once. Showing re-renders
            // first and restores only if, by the callback, the edited annotation is no longer the
            // current one.
            if (!visible) {
                pageView.updateBounds(boundRect);

                restoreAnnotView();
            } else {
                pageView.renderRect(boundRect, visible, false, new DM_Event.EventCallback() {

                    @Override
                    public void onEvent(DM_Event event, boolean success, int arg, DM_Page page) {
                        if (mEditAnnot != mDocManager.getDocument().getCurrentAnnot()) {
                            restoreAnnotView();
                        }
                    }
                });
            }
        }

        endAnnotEdit();
        hidePropertyBar();
	}

	@Override
	public boolean onTouchPage(PageView pageView, MotionEvent motionEvent, MotionEvent mappedEvent, int action, PointF point, DM_Annot annot) {
        switch (action) {
            // A press is only taken when it lands on the page of the annotation that is already
            // current. Touches on other annotations fall through and return false.
            case MotionEvent.ACTION_DOWN: {
                if (pageView.getPageIndex() == annot.getPage().getPageIndex()) {
                    if (annot == mDocManager.getDocument().getCurrentAnnot()) {
                        RectF annotRect = AnnotRectUtil.getAnnotRect(pageView, annot);

                        // -1 means no handle of the selection frame was hit
                        mHitIndex = AnnotRectUtil.hitTestHandle(annotRect, point);
                        if (mHitIndex != -1) {
                            mTouching = true;
                            mHitMode = 1;
                            mDownPoint.set(point);
                            mLastPoint.set(point);
                            
                            return true;
                        }
                        
                        // The body test uses a copy so the point passed in is not changed by
                        // isPointOnPage. A handle hit is checked first and wins over a body hit.
                        PointF pt = new PointF(point.x, point.y);
                        pageView.isPointOnPage(pt);
                        if (hitTest(annot, pt)) {
                            mTouching = true;
                            mHitMode = 0;
                            mDownPoint.set(point);
                            mLastPoint.set(point);
                            return true;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
            	// Only continues a gesture that this handler accepted on ACTION_DOWN.
            	if (mTouching) {
                    if (pageView.getPageIndex() == annot.getPage().getPageIndex()) {
                        if (annot == mDocManager.getDocument().getCurrentAnnot()) {
                            // If the annotation is not the user's own, or the document does not
                            // allow adding annotations, the drag is swallowed without moving
                            // anything. Up or cancel still resets the gesture and shows the
                            // property bar again.
                            if (PdfUtil.isAnnotNotOwnedByUser(mDocManager.getDocument(), annot) || !mDocManager.getDocument().canAddAnnot()) {
                            	if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            		mTouching = false;
                            		mDownPoint.set(0, 0);
                            		mLastPoint.set(0, 0);
                            		mHitMode = -1;
                            		mHitIndex = -1;
                            
                            		if (mEditAnnot == mDocManager.getDocument().getCurrentAnnot()) {
                            			RectF rectF = annot.getBBox().toRectF();
                            			mDocManager.hitTestPageRect(annot.getPage().getPageIndex(), rectF);
                            			mDocManager.isRectInPage(annot.getPage().getPageIndex(), rectF);
                            			mPropertyBarHelper.show(rectF);
                            		}
                            	}
                            	
                                return true;
                            }
                            // Repeated events at the same point are skipped. Both rects are
                            // computed relative to the down point, so the old preview area is
                            // erased and the new one drawn.
                            if (point.x != mLastPoint.x || point.y != mLastPoint.y) {
                                if (mPropertyBarHelper.isShowing()) {
                                    mPropertyBarHelper.dismiss();
                                }

                                RectF oldRect = AnnotRectUtil.getTransformedAnnotRect(pageView, annot, mHitMode, mHitIndex, mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);
                                RectF newRect = AnnotRectUtil.getTransformedAnnotRect(pageView, annot, mHitMode, mHitIndex, point.x - mDownPoint.x, point.y - mDownPoint.y);

                                // The offset is added to both the dragged rect and mLastPoint, so
                                // the recorded drag stays in line with the adjusted rect.
                                PointF offset = AnnotRectUtil.getOffsetForHandle(pageView, newRect, mHitMode, mHitIndex);
                                AnnotRectUtil.applyHandleDrag(newRect, mHitMode, mHitIndex, offset);
                                mLastPoint.set(point.x + offset.x, point.y + offset.y);

                                // Union plus margin covers the previous and current preview
                                // together with the selection frame drawn around them.
                                newRect.union(oldRect);
                                AnnotRectUtil.inflateByMargin(newRect);

                                pageView.invalidateRect(newRect);
                            }

                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                                // A gesture that ended where it started changes nothing. Otherwise
                                // the total delta from down to last point is turned into the same
                                // matrix drawOnPage used for the preview and applied through
                                // transformPaths.
                                if (!mLastPoint.equals(mDownPoint)) {
                                    RectF rectF = annot.getBBox().toRectF();
                                    pageView.intersects(rectF);

                                    Matrix matrix = AnnotRectUtil.getTransformMatrix(rectF, mHitMode, mHitIndex, mLastPoint.x - mDownPoint.x, mLastPoint.y - mDownPoint.y);
                                    transformPaths(pageView, annot, matrix);

                                    mModified = true;
                                }

                                mTouching = false;
                                
                                mDownPoint.set(0, 0);
                                mLastPoint.set(0, 0);
                                mHitMode = -1;
                                mHitIndex = -1;

                                // The property bar, dismissed during the drag, is shown again at
                                // the final bounds if the annotation is still the one being
                                // edited.
                                if (mEditAnnot == mDocManager.getDocument().getCurrentAnnot()) {
                                	RectF rectF = annot.getBBox().toRectF();
                                    mDocManager.hitTestPageRect(annot.getPage().getPageIndex(), rectF);
                                    mDocManager.isRectInPage(annot.getPage().getPageIndex(), rectF);
                                    mPropertyBarHelper.show(rectF);
                                }
                            }
                        	return true;
                        }
                    }
                }
                break;
            }
            // page gesture events that select or deselect the annotation
            case 100:
            case 101: {
                // The gesture selects an annotation that is not current. On the current one it
                // deselects when the point is on another page or outside the bounds. It always
                // consumes the event.
                if (annot != mDocManager.getDocument().getCurrentAnnot()) {
                    mDocManager.getDocument().setCurrentAnnot(annot, true);
                } else {
                    PointF pt = new PointF(point.x, point.y);
                    pageView.isPointOnPage(pt);

                    if (pageView.getPageIndex() != annot.getPage().getPageIndex() || !hitTest(annot, pt)) {
                        mDocManager.getDocument().setCurrentAnnot(null, true);
                    }
                }
                return true;
            }
        }

        return false;
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent motionEvent, MotionEvent mappedEvent, int action, PointF point) {
		return false;
	}

	@Override
	public void drawOnPage(PageView pageView, Canvas canvas, DM_Annot annot) {
        // Draws only the edited annotation and only on its own page. Other annotations of this
        // type are left to the page's normal rendering.
        if (annot == null || !annot.getType().equals(mType)) return;

        if (mEditAnnot == annot && annot.getPage().getPageIndex() == pageView.getPageIndex()) {
            RectF rectF = annot.getBBox().toRectF();
            pageView.intersects(rectF);

            // During a drag this is the live offset; when idle both points are zero, so the matrix
            // applies no change.
            float originDeltaX = mLastPoint.x - mDownPoint.x;
            float originDeltaY = mLastPoint.y - mDownPoint.y;
            Matrix matrix = AnnotRectUtil.getTransformMatrix(rectF, mHitMode, mHitIndex, originDeltaX, originDeltaY);

            RectF annotRect = AnnotRectUtil.getTransformedAnnotRect(pageView, annot, mHitMode, mHitIndex, originDeltaX, originDeltaY);

            // Paths are rebuilt on every draw and transformed in place. Paint style comes from the
            // annotation, not from the handler's fields.
            ArrayList<Path> paths = createPaths(pageView, mEditAnnot);
            for (int i = 0; i < paths.size(); i++) {
                paths.get(i).transform(matrix);

                setPaintStyle(pageView, mPaint, mEditAnnot);
                canvas.drawPath(paths.get(i), mPaint);
            }

            if (annot == mDocManager.getDocument().getCurrentAnnot()) {
                // The alpha byte is forced to full before the channel swap so the frame color is
                // opaque, and opacity is passed on separately. Example: stored 0x0000FF becomes
                // 0xFF0000FF, then has red and blue swapped.
                int color = PdfUtil.swapRedBlueChannels(annot.getColor() | 0xff000000);
                int opacity = annot.getOpacity();
                
                // Annotations not owned by the user get only an outline; the rest get the
                // selection frame drawn by drawSelection.
                if (PdfUtil.isAnnotNotOwnedByUser(mDocManager.getDocument(), annot)) {
                    AnnotRectUtil.drawOutline(canvas, annotRect, color, opacity);
                } else {
                    AnnotRectUtil.drawSelection(canvas, annotRect, color, opacity);
                }
            }
        }
	}

	@Override
	public void drawOnView(DocView docView, Canvas canvas) {
		DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
		if (annot != null && annot.getAnnotHandler() == this) {
			if (docView.getPageView(annot.getPage().getPageIndex()) != null) {
			    RectF rectF = annot.getBBox().toRectF();
			    mDocManager.hitTestPageRect(annot.getPage().getPageIndex(), rectF);
			    mDocManager.isRectInPage(annot.getPage().getPageIndex(), rectF);
			    mPropertyBarHelper.update(rectF);

			    if (mPropertyBar.isShowing()) {
			        mPropertyBar.update(rectF);
			    }
			}
		}
	}

	protected RectF getViewRect(PageView pageView, DM_Annot annot) {
		// Shared by addAnnot2 and removeAnnot to get the page-view area to render after a change.
		RectF rectF = annot.getBBox().toRectF();
		pageView.intersects(rectF);
		return rectF;
	}

	/**
	 * Repaints the edited annotation's area, grown by the margin, by the scaled deltas and by 5
	 * more on each side. With zero deltas it grows only by the margin plus 5. Nothing happens if
	 * its page is not on screen.
	 */
	public void refreshAnnotRect(DM_Annot annot, float deltaX, float deltaY) {
	    PageView pageView = mDocManager.getPageView(mEditAnnot.getPage().getPageIndex());
		if (pageView != null) {
			RectF annotRect = AnnotRectUtil.getAnnotRect(pageView, mEditAnnot);
			AnnotRectUtil.inflateByMargin(annotRect);
			annotRect.inset(-pageView.convertScale(deltaX) - 5, -pageView.convertScale(deltaY) - 5);
			pageView.invalidateRect(annotRect);
		}
	}

	/**
	 * Returns the given annotation at once; page insertion, undo recording and the listener happen
	 * later in the event callback. On failure the listener gets false and nulls.
	 */
	public DM_Annot addAnnot2(int pageIndex, final DM_Annot annot, DM_Event event, final boolean recordUndo, boolean isDocEvent, final TaggedResultListener<DM_Page, DM_Annot, Void> listener, final AppParams params) {
	    // The document is flagged as modified before the event is posted, and again once it
	    // succeeds.
	    mDocManager.getDocument().setModified(true);
		mReader.getToolManager().postEvent(2, getName(), event, mDocManager.getDocument(), isDocEvent, new DM_Event.EventCallback() {

			@Override
			public void onEvent(DM_Event event, boolean success, int arg, DM_Page page) {
				if (!success) {
                    if (listener != null) {
                        listener.onResult(false, null, null, null);
                    }
                    return;
				}
				
				DM_UndoItem undoItem = event.mUndoItem;
				page.addedAnnot(annot, params);

				if (recordUndo) {
					mDocManager.getDocument().addUndoItem(undoItem);
				}

				mDocManager.getDocument().setModified(true);

				final DM_Page page2 = page;
				final DM_Annot annot2 = annot;
				final TaggedResultListener<DM_Page, DM_Annot, Void> listener2 = listener;
				int pindex = event.mPageIndex;
				PageView pageView = mDocManager.getPageView(pindex);
				// With the page off screen the listener is told at once; otherwise it is told
				// after the new area renders.
				if (pageView == null) {
                    if (listener2 != null) {
                        listener2.onResult(true, page2, annot2, null);
                    }
					return;
				}
				// The page is retained across the asynchronous render and released in its
				// callback, after the listener runs.
				page.retain();
				RectF annotRect = getViewRect(pageView, annot);
				annotRect.roundOut(mTempRect);
				pageView.renderRect(mTempRect, true, false, new DM_Event.EventCallback() {
					@Override
					public void onEvent(DM_Event event, boolean success, int arg, DM_Page page) {
                        if (listener2 != null) {
                            listener2.onResult(true, page2, annot2, null);
                        }
                        page2.release();
					}
				});
			}
		});
		return annot;
	}

	/**
	 * Applies an edit event. The annotation is looked up on the page by the event's name, the undo
	 * item's values are written onto it, and the area it covered before and after is re-rendered
	 * when refreshRect is set.
	 */
	protected void modifyAnnot(DM_Event event, final boolean refreshRect, final boolean recordUndo, boolean isDocEvent, final TaggedResultListener<DM_Page, DM_Annot, Void> listener, final AppParams params) {
	    mDocManager.getDocument().setModified(true);
		mReader.getToolManager().postEvent(2, getName(), event, mDocManager.getDocument(), isDocEvent, new DM_Event.EventCallback() {

			@Override
			public void onEvent(DM_Event event2, boolean success, int arg, DM_Page page) {
				if (!success) {
                    if (listener != null) {
                        listener.onResult(false, null, null, null);
                    }
                    return;
				}

				DM_UndoItem undoItem = event2.mUndoItem;
				DM_Annot annot = page.getAnnot(event2.mNM);
				if (recordUndo) {
					mDocManager.getDocument().addUndoItem(undoItem);
				}

				// Old bounds and line width are captured before setProperties changes them, so the
				// repaint area also covers where the annotation used to be.
				RectF oldRect = annot.getBBox().toRectF();
				float oldLineWidth = annot.getLineWidth();
				annot.setProperties(undoItem, event2.mUseOldValue);
				mDocManager.getDocument().setModified(true);
				page.modifiedAnnot(annot, params);

				final DM_Page page2 = page;
				final DM_Annot annot2 = annot;
				final TaggedResultListener<DM_Page, DM_Annot, Void> listener2 = listener;
				int pindex = event2.mPageIndex;
				PageView pageView = mDocManager.getPageView(pindex);

				// Without a redraw, or with the page off screen, the listener gets true at once;
				// after a redraw it gets the render's success flag instead.
				if (refreshRect && pageView != null) {
					page.retain();
					RectF oldAnnotRect = AnnotRectUtil.getLineRect(pageView, oldRect, oldLineWidth);
					RectF annotRect = AnnotRectUtil.getAnnotRect(pageView, annot);
					annotRect.union(oldAnnotRect);
					annotRect.roundOut(mTempRect);
					pageView.renderRect(mTempRect, true, false, new DM_Event.EventCallback() {
						@Override
						public void onEvent(DM_Event event, boolean success, int arg, DM_Page page) {
                            if (listener2 != null) {
                                // The listener gets the page and annotation whether or not a
                                // redraw is done.
                                listener2.onResult(success, page2, annot2, null);
                            }
                            page2.release();
						}
					});
				} else {
                    if (listener2 != null) {
                        listener2.onResult(true, page2, annot2, null);
                    }
				}
			}
		});
	}

	/**
	 * If the annotation to remove is the current one, it is deselected first, passing false as
	 * setCurrentAnnot's second argument. The removal itself is posted as an event.
	 */
	protected void removeAnnot(DM_Event event, final boolean recordUndo, boolean isDocEvent, final TaggedResultListener<DM_Page, Void, Void> listener, final AppParams params) {
		if (event.mNM != null && event.mNM.length() > 0) {
			if (mDocManager.getDocument().getCurrentAnnot() != null) {
				if (event.mNM.equals(mDocManager.getDocument().getCurrentAnnot().getNM())) {
					mDocManager.getDocument().setCurrentAnnot(null, false);
				}
			}
		}

		mReader.getToolManager().postEvent(2, getName(), event, mDocManager.getDocument(), isDocEvent, new DM_Event.EventCallback() {

			@Override
			public void onEvent(DM_Event event, boolean success, int arg, DM_Page page) {
				if (!success) {
                    if (listener != null) {
                        listener.onResult(success, page, null, null);
                    }
                    return;
				}
				
				DM_UndoItem undoItem = event.mUndoItem;
				// The annotation is fetched before removedAnnot so its bounds can still be used
				// for the repaint below.
				DM_Annot annot = page.getAnnot(event.mNM);
				page.removedAnnot(annot, params);

				if (recordUndo) {
				    mDocManager.getDocument().addUndoItem(undoItem);
				}

				mDocManager.getDocument().setModified(true);

				PageView pageView = mDocManager.getPageView(event.mPageIndex);
				if (pageView != null) {
				    RectF annotRect = getViewRect(pageView, annot);
				    annotRect.roundOut(mTempRect);
					// The render is started without a callback, so the listener below is called
					// without waiting for the repaint.
					pageView.renderRect(mTempRect, true, false, null);
				}

                if (listener != null) {
                    listener.onResult(success, page, null, null);
                }
			}
		});
	}

	/**
	 * Alpha is set after the color because Paint.setColor also replaces the alpha with the color's
	 * own. Width is scaled from page units to the page view's scale.
	 */
	public void setPaintStyle(PageView pageView, Paint paint, DM_Annot annot) {
		paint.setColor(PdfUtil.swapRedBlueChannels(annot.getColor()));
		paint.setAlpha(annot.getOpacity());
		paint.setStrokeWidth(pageView.convertScale(annot.getLineWidth()));
	}

    /**
     * Subclasses build the paths in page-view coordinates; drawOnPage transforms them with the
     * drag matrix before stroking.
     */
    protected abstract ArrayList<Path> createPaths(PageView pageView, DM_Annot annot);

    /**
     * Called once when a drag ends, with the matrix of the full drag, to write the move or resize
     * into the annotation.
     */
    protected abstract void transformPaths(PageView pageView, DM_Annot annot, Matrix matrix);

    protected abstract AnnotPropertyEditor getPropertyListener();

	protected abstract void restoreAnnotView();
	protected abstract void invalidateView();
	protected abstract void endAnnotEdit();
	
    /**
     * Sets this handler as the listener, fills the current values and the subclass's mask, then
     * shows the bar at the current annotation's bounds. It does nothing when no annotation is
     * current.
     */
    protected void showPropertyBar(long property) {
        DM_Annot annot = mDocManager.getDocument().getCurrentAnnot();
        if (annot != null) {
            mPropertyBar.setPropertyChangeListener(this);
            fillPropertyBar(mPropertyBar);
            mPropertyBar.setPropertyMask(getPropertyMask());
			RectF rectF = annot.getBBox().toRectF();
			mDocManager.hitTestPageRect(annot.getPage().getPageIndex(), rectF);
			mDocManager.isRectInPage(annot.getPage().getPageIndex(), rectF);
			mPropertyBar.show(rectF, false);     
        }
    }
    

    protected void hidePropertyBar() {
        if (mPropertyBar.isShowing()) {
            mPropertyBar.dismiss();
        }
    }

    protected abstract long getPropertyMask();

    /**
     * Writes the handler's values, not the annotation's, under the same keys 1, 2 and 4 that
     * onPropertyChanged reads back.
     */
    protected void fillPropertyBar(PropertyBar propertyBar) {
        propertyBar.setProperty(1L, getColor());
        propertyBar.setProperty(2L, getOpacity());
        propertyBar.setProperty(4L, getLineWidth());
        propertyBar.setArrowVisible(false);
    }

	@Override
	public int handleEvent(int type, AppParams params, AppParams retValues) {
		return 10;
	}

	@Override
	public void onDocEvent(int type, AnnotProperties properties, boolean useValue, boolean displayDlg, DM_Event.EventCallback callback, AppParams params) {
	}
	
    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotProperties properties, boolean useValue, boolean displayDlg, DM_Event.EventCallback deferredCallback, AppParams params) {
    }
}
