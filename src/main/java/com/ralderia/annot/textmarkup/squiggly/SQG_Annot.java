/*
 * Squiggly annotation that keeps its marked area both as quads of four corner points and as one
 * axis-aligned RectF per quad, plus a flat list of corner points. Flat points come in groups of
 * four: top-left, top-right, bottom-left, bottom-right. addPoints and setCoords turn each group
 * into a Quad and derive its RectF from the outer corners. setProperties feeds a
 * QuadPointsProvider's points into addPoints, while setRectFs and setQuadPoints each replace only
 * their own list. mRectCount matches the rect list size after setRectFs, addPoints, setCoords and
 * clone.
 */
package com.ralderia.annot.textmarkup.squiggly;

import com.ralderia.annot.tm.Quad;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.annot.tm.QuadPointsProvider;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.AnnotProperties;

import java.util.ArrayList;

public class SQG_Annot extends DM_Annot {
	private ArrayList<RectF> mRectFs;
	private ArrayList<Quad> mQuadPoints;
	/**
	 * getRectFByIndex treats any index at or above this count as absent and returns null.
	 */
	public int mRectCount;
	
	/**
	 * Flat corner list; getCoords rebuilds it from the quads, so its contents follow the last call
	 * that touched it.
	 */
	private ArrayList<PointF> mCoords;
	
	/**
	 * This constructor starts with empty rect, quad and coord lists.
	 */
	public SQG_Annot(DM_Page parent, String type) {
		super(parent, type);
		mRectFs = new ArrayList<RectF>();
		mQuadPoints = new ArrayList<Quad>();
		mCoords = new ArrayList<PointF>();
	}

	@Override
	public void setProperties(AnnotProperties properties) {
		super.setProperties(properties);
		
		// Class.cast throws ClassCastException when the properties do not implement
		// QuadPointsProvider; addPoints then replaces all quads and rects.
		QuadPointsProvider provider = QuadPointsProvider.class.cast(properties);
		addPoints(provider.getQuadPoints2());
	}
	
	public SQG_Annot(DM_Page parent, String moduleName, DM_RectF dmRectF, int color) {
		super(parent, moduleName);
		setBBox(dmRectF);
		setColor(color);
		// The module name doubles as the subject.
		setSubject(moduleName);
		mRectFs = new ArrayList<RectF>();
		mQuadPoints = new ArrayList<Quad>();
		mCoords = new ArrayList<PointF>();
	}

	/**
	 * Each rect is copied into a new RectF, so the caller's list can change afterwards; quads are
	 * not touched here.
	 */
	public void setRectFs(ArrayList<RectF> rectFs) {
		mRectFs.clear();
		int count = rectFs.size();
		for (int i = 0; i < count; i++) {
			RectF dmRectF = new RectF();
			dmRectF.set(rectFs.get(i));
			mRectFs.add(dmRectF);
		}
		mRectCount = mRectFs.size();
	}

	@Override
	public DM_Annot clone() {
		// Passing mType through this constructor also makes it the clone's subject. Rects go
		// through cloneRectFs, so the two annots never share RectF objects.
		SQG_Annot squiggly = new SQG_Annot(mPage, mType, mRect, mColor);
		squiggly.mRectFs = cloneRectFs(mRectFs);
		squiggly.mRectCount = squiggly.mRectFs.size();
		squiggly.setAnnotHandler(mAnnotHandler);
		return squiggly;
	}

	public ArrayList<RectF> cloneRectFs(ArrayList<RectF> rectFs) {
		ArrayList<RectF> rectFs_new = new ArrayList<RectF>();
		int rectCount = rectFs.size();
		for (int i = 0; i < rectCount; i++) {
			RectF dmRectF = new RectF();
			dmRectF.set(rectFs.get(i));
			rectFs_new.add(dmRectF);
		}
		return rectFs_new;
	}

	public ArrayList<RectF> getRectFs() {
		return mRectFs;
	}

	public RectF getRectFByIndex(int index) {
		if (index >= mRectCount) {
			return null;
		}
		// Returns the stored RectF itself, not a copy; a negative index still reaches
		// ArrayList.get and throws.
		return mRectFs.get(index);
	}
	
	/**
	 * Appends the quad, which keeps the caller's points, together with its bounding RectF, but
	 * leaves mRectCount as it was; addPoints refreshes the count after its loop.
	 */
	public void addQuadPoints(PointF topLeft,PointF topRight,PointF bottomLeft,PointF bottomRight){
		Quad quad = new Quad();
		quad.topLeft = topLeft;
		quad.topRight =  topRight;
		quad.bottomLeft = bottomLeft;
		quad.bottomRight = bottomRight;
		float left =0;
		float top = 0;
		float right = 0;
		float bottom = 0;
		// Each side takes the outer of its two corners. For topLeft (10,20), topRight (50,18),
		// bottomLeft (12,30) and bottomRight (52,32), this gives left 10, top 18, right 52 and
		// bottom 32.
		if(topLeft.x<bottomLeft.x){
			left = topLeft.x;
		}else{
			left = bottomLeft.x;
		}
		
		if(topLeft.y<topRight.y){
			top = topLeft.y;
		}else{
			top = topRight.y;
		}
		if(topRight.x>bottomRight.x){
			right = topRight.x;
		}else{
			right  = bottomRight.x;
		}
		if(bottomLeft.y>bottomRight.y){
			bottom = bottomLeft.y;
		}else{
			bottom = bottomRight.y;
		}
		RectF rect = new RectF(left, top, right, bottom);
		mRectFs.add(rect);
		mQuadPoints.add(quad);
	}

	public void addPoints(ArrayList<PointF> pJFloatPoints){
		
		// The quads and rects are cleared, so calling this again replaces the old ones.
		mQuadPoints.clear();
		mRectFs.clear();
			
		mCoords.clear();
		// mCoords holds the caller's PointF objects, while the quads built below get copies.
		mCoords.addAll(pJFloatPoints);

		// add currently created squiggly
		int nCount=pJFloatPoints.size();
		// Each pass reads four points, so the size must be a multiple of four; one to three
		// leftover points make get read past the end and throw IndexOutOfBoundsException. For 8
		// points, i takes 0 and 4 and two quads result.
		for (int i=0; i<nCount;){

			PointF topLeft = new PointF();
			topLeft.set(pJFloatPoints.get(i));
			i++;

			PointF topRight = new PointF();
			topRight.set(pJFloatPoints.get(i));
			i++;

			PointF bottomLeft = new PointF();
			bottomLeft.set(pJFloatPoints.get(i));
			i++;
			
			PointF bottomRight = new PointF();
			bottomRight.set(pJFloatPoints.get(i));
			i++;
			
			addQuadPoints(topLeft, topRight, bottomLeft, bottomRight);
		}
		mRectCount = mRectFs.size();
	}
	
	/**
	 * Copies every corner into fresh PointF objects; the rect list and mRectCount are left as they
	 * are.
	 */
	public void setQuadPoints(final ArrayList<Quad> quadPointsArrayList){
		int count = quadPointsArrayList.size();
		mQuadPoints.clear();
		for (int i = 0; i < count; i++) {
			PointF topLeft = new PointF();
			PointF topRight = new PointF();
			PointF bottomLeft = new PointF();
			PointF bottomRight = new PointF();
			topLeft.set(quadPointsArrayList.get(i).topLeft);
			topRight.set(quadPointsArrayList.get(i).topRight);
			bottomLeft.set(quadPointsArrayList.get(i).bottomLeft);
			bottomRight.set(quadPointsArrayList.get(i).bottomRight);
			
			Quad quad = new Quad();
			quad.topLeft = topLeft;
			quad.topRight =  topRight;
			quad.bottomLeft = bottomLeft;
			quad.bottomRight = bottomRight;
			mQuadPoints.add(quad);
		}
	}
	public ArrayList<Quad> getQuadPoints() {
		return mQuadPoints;
	}

	/**
	 * Rebuilds the flat list in quad corner order and returns the live list, whose points are the
	 * quads' own objects.
	 */
	public ArrayList<PointF> getCoords() {
		mCoords.clear();
		for(Quad pPoint : mQuadPoints)
		{
			mCoords.add(pPoint.topLeft);
			mCoords.add(pPoint.topRight);
			mCoords.add(pPoint.bottomLeft);
			mCoords.add(pPoint.bottomRight);
		}
		return mCoords;
	}
	
	public void setCoords(ArrayList<PointF> pCoords) {

		mCoords.clear();
		mCoords.addAll(pCoords);
		
		mRectFs.clear();
		mQuadPoints.clear();
		// every four points form one quad, converted to its bounding RectF
		int nCoordSize = mCoords.size();
		
		// Integer division drops any leftover one to three points.
		for (int i=0; i<nCoordSize/4; i++){

			// Unlike addPoints, these quads reuse the PointF objects in mCoords. With 10 points,
			// two quads come from indices 0 to 7, and points 8 and 9 stay only in mCoords.
			PointF topLeft = mCoords.get(i*4);
			PointF topRight = mCoords.get(i*4+1);
			PointF bottomLeft = mCoords.get(i*4+2);
			PointF bottomRight = mCoords.get(i*4+3);
			
			Quad quad = new Quad();
			quad.topLeft = topLeft;
			quad.topRight = topRight;
			quad.bottomLeft = bottomLeft;
			quad.bottomRight = bottomRight;
			mQuadPoints.add(quad);
			
			float left =0;
			float top = 0;
			float right = 0;
			float bottom = 0;
			// Same bounding rule as addQuadPoints: the outer x of each vertical side and the outer
			// y of each horizontal side.
			if(topLeft.x<bottomLeft.x){
				left = topLeft.x;
			}else{
				left = bottomLeft.x;
			}
			
			if(topLeft.y<topRight.y){
				top = topLeft.y;
			}else{
				top = topRight.y;
			}
			if(topRight.x>bottomRight.x){
				right = topRight.x;
			}else{
				right  = bottomRight.x;
			}
			if(bottomLeft.y>bottomRight.y){
				bottom = bottomLeft.y;
			}else{
				bottom = bottomRight.y;
			}
			
			RectF rect = new RectF(left, top, right, bottom);
			mRectFs.add(rect);
		}
		mRectCount = mRectFs.size();
	}

}
