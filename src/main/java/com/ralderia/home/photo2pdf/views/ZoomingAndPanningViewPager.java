/*
 * ViewPager whose current page can be zoomed with a pinch or a double tap and panned with one
 * finger while zoomed. On each touch event it finds the current page view by its tag and reads
 * that view's scale and translation. zoom and panning change this position, clamp it with
 * adjustPosition, and write the translation and scale back onto the page view. The page view's
 * properties are therefore the state that persists between events. Pinch zooming is handled only
 * while the pager is settled on a page, and swipeEnabled decides whether events also reach the
 * ViewPager for paging.
 */
package com.ralderia.home.photo2pdf.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.readdle.PDFExpert5.R;

public class ZoomingAndPanningViewPager extends ViewPager implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * These fields copy the current page view's translation and scale while one event is being
     * handled.
     */
    PointF mImageLeftTop=new PointF();
    float mScale=1.0f;
    PointF mScaleCenter = new PointF();
    PointF mDownPt = new PointF();
    private ImageView imageView;
    private ScaleGestureDetector gestureDetector;
    private GestureDetector doubleClickGestureListener;
	private float minZoom;
	private float maxZoom;
    /**
     * A page offset below this value counts as settled on a page rather than partway through a
     * swipe.
     */
    private static final float SWIPE_THRESHOLD = 0.01f;
    private float swipeOffset;
	private boolean swipeEnabled;
	private boolean stopPanning;
	private View convertView;

    public ZoomingAndPanningViewPager(Context context) {
        super(context);
        init(context);
    }

    public ZoomingAndPanningViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

	private void init(Context context) {
		gestureDetector = new ScaleGestureDetector(context, this);
		doubleClickGestureListener = new GestureDetector(context, new DoubleClickGestureListener());
		minZoom = getResources().getInteger(R.integer.photo2pdf_viewer_min_zoom);
		maxZoom = getResources().getInteger(R.integer.photo2pdf_viewer_max_zoom);
		swipeEnabled = true;
	}

	public void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Each page must be tagged with its position index and contain R.id.PDFPage; otherwise
		// convertView is null and the next line throws.
		convertView = findViewWithTag(getCurrentItem());
		imageView = (ImageView) convertView.findViewById(R.id.PDFPage);
		mScale = convertView.getScaleX();
		mImageLeftTop.set(convertView.getTranslationX(), convertView.getTranslationY());
		
		// The double-tap detector gets every event so that it can see complete tap sequences.
		doubleClickGestureListener.onTouchEvent(event);

		// While the pager is partway between pages, pinch events are not passed on, so zooming
		// does not compete with the swipe.
		if (swipeOffset < SWIPE_THRESHOLD) {
			gestureDetector.onTouchEvent(event);
		}
        switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
            float curX = event.getX();
            float curY = event.getY();
            // Move deltas are measured from this point, and each move resets it, so every delta
            // covers only the time since the previous event.
            mDownPt.set(curX, curY);
            stopPanning = false;
            break;
        case MotionEvent.ACTION_UP:
        	// After a single-finger lift, panning stays off until the next ACTION_DOWN.
        	stopPanning = event.getPointerCount() == 1;
        	break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() == 1) {
            	
            	float moveX = event.getX() - mDownPt.x;
            	float moveY = event.getY() - mDownPt.y;

            	float cBoost = gestureDetector.getScaleFactor();
            	cBoost = getScaleFactor(cBoost);
            	mDownPt.set(event.getX(), event.getY());

				if (swipeOffset < SWIPE_THRESHOLD && !stopPanning) {
    				if(!panning(moveX, moveY, cBoost)) {
						convertView = null;
						imageView = null;
						return true;
    				}
            	}
            }
        }

		// The cached views are cleared so they are valid only while an event is being handled.
		convertView = null;
		imageView = null;
		// When swiping is disabled, the event is consumed without reaching the ViewPager, so
		// dragging cannot change pages.
		if (swipeEnabled) {
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The detector's factor is relative to the previous scale event; getScaleFactor turns it
        // into an absolute scale within the allowed range.
        float cBoost = detector.getScaleFactor();
        cBoost = getScaleFactor(cBoost);
        
        mScaleCenter.set(detector.getFocusX(), detector.getFocusY());
            
        zoom(cBoost);
        
        return true;
    }
    
	@Override
	protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The offset is 0 when a page is fully settled, which is what the threshold checks in
		// onTouchEvent rely on.
		this.swipeOffset = positionOffset;
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        
        // Once a pinch starts, one-finger moves do not pan until a new touch begins.
        stopPanning = true;
        
        return true;
        
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        
    }

	/**
	 * Multiplies the page view's current scale by the relative factor and clamps the result. For
	 * example, a scale of 2 and a factor of 1.1 give 2.2, which is then limited to [minZoom,
	 * maxZoom].
	 */
	private float getScaleFactor(float cBoost) {
		cBoost = convertView.getScaleX() * cBoost;
		cBoost = Math.min(getMaxZoom(), Math.max(cBoost, getMinZoom()));
		cBoost = Math.min(getMaxZoom(), Math.max(cBoost, getMinZoom()));
		return cBoost;
	}

	private float getMinZoom() {
		return minZoom;
	}

	private float getMaxZoom() {
		return maxZoom;
	}

    PointF containerToImageViewPoint(PointF ptAtContainer) {

        Matrix canvasTrans = new Matrix();

        canvasTrans.preTranslate(mImageLeftTop.x, mImageLeftTop.y);
        canvasTrans.preScale(mScale, mScale);

        float[] fs = new float[] { ptAtContainer.x, ptAtContainer.y };

        PointF pt = new PointF(fs[0], fs[1]);
        return pt;
    }

    /**
     * Displayed drawable size: the drawable's bounds multiplied by the image matrix's x and y
     * scale entries (indices 0 and 4); the size is 0x0 when there is no drawable.
     */
    Point getImgDisplaySize(ImageView imgView) {

        Point pt = new Point();
        Drawable d = imgView.getDrawable();
        if (d != null) {
            int w = d.getBounds().width();
            int h = d.getBounds().height();

            Matrix m = imgView.getImageMatrix();
            float[] values = new float[10];
            m.getValues(values);
            pt.set((int) (w * values[0]), (int) (h * values[4]));
        }

        return pt;
    }

    /**
     * Clamps the top-left corner so the scaled page still covers the image view: x stays within [w
     * - w*scale, 0]. For example, with a width of 1000 and a scale of 2, x stays within [-1000,
     * 0]; at a scale of 1 only 0 is allowed, so the page cannot be panned unless it is zoomed.
     */
    void adjustPosition() {

        Point imgvSize = new Point(imageView.getWidth(), imageView.getHeight());

        getImgDisplaySize(imageView);

        if (mImageLeftTop.x > 0)
            mImageLeftTop.x = 0;
        if (mImageLeftTop.x < imgvSize.x - (int) (imgvSize.x * mScale))
            mImageLeftTop.x = imgvSize.x - (int) (imgvSize.x * mScale);

        if (mImageLeftTop.y > 0)
            mImageLeftTop.y = 0;
        if (mImageLeftTop.y < imgvSize.y - (int) (imgvSize.y * mScale))
            mImageLeftTop.y = imgvSize.y - (int) (imgvSize.y * mScale);
    }
	
    private boolean panning(float moveX, float moveY, float cBoost) {
        	
        mImageLeftTop.x += moveX;
    	mImageLeftTop.y += moveY;
    	
    	adjustPosition();
    	
    	convertView.setTranslationX(mImageLeftTop.x);
    	convertView.setTranslationY(mImageLeftTop.y);
    			
    	return true;

	}

	private void zoom(float cBoost) {
    	
    	// With the pivot at 0,0, the view's translation is exactly the top-left corner held in
    	// mImageLeftTop.
    	convertView.setPivotX(0);
    	convertView.setPivotY(0);
		
		float lastScale = mScale;

		mScale = cBoost;
		
		// Keeps the focus point fixed on screen. For example, with the focus at x 300, left 0 and
		// scale going from 1 to 2, x becomes -300, and the content that was at 300 is drawn at
		// -300 + 2*300 = 300.
		float oldCenterX = mScaleCenter.x - mImageLeftTop.x;
		float oldCenterY = mScaleCenter.y - mImageLeftTop.y;

		mImageLeftTop.x += oldCenterX - (cBoost / lastScale) * oldCenterX;
		mImageLeftTop.y += oldCenterY - (cBoost / lastScale) * oldCenterY;
        
        adjustPosition();

    	convertView.setTranslationX(mImageLeftTop.x);
    	convertView.setTranslationY(mImageLeftTop.y);
    	convertView.setScaleX(mScale);
    	convertView.setScaleY(mScale);
    	
		invalidate();
    }
	
	private float getPanningBound(int dimension, float scale) {

		float bound = (dimension / scale) - dimension;

		return bound;
	}

	private class DoubleClickGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
		    
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			mScaleCenter.set(e.getX(), e.getY());
			
			// Double tap toggles zoom: only a scale exactly equal to maxZoom zooms out to minZoom,
			// and any other scale zooms in to maxZoom.
			boolean doubleTapZoomedIn = convertView.getScaleX() == getMaxZoom();
			if (doubleTapZoomedIn) {
				zoom(getMinZoom());
			} else {
				zoom(getMaxZoom());
			}
			
			return true;
		}
	}
}
