/*
 * In-memory strikeout annotation that keeps its geometry in three parallel lists: quads, one
 * bounding RectF per quad, and a flat coordinate list holding four points per quad in the order
 * topLeft, topRight, bottomLeft, bottomRight. addPoints and setCoords rebuild all three lists from
 * a flat list, and addQuadPoints appends one quad with its rect. setRectFs and setQuadPoints each
 * replace only their own list, and getCoords regenerates the flat list from the quads. mRectCount
 * follows the rect list only where setRectFs or clone sets it.
 */
package com.ralderia.annot.tm.strikeout;

import com.ralderia.annot.tm.Quad;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.annot.tm.QuadPointsProvider;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;

import java.util.ArrayList;

public class STO_Annot extends DM_Annot {

	private ArrayList<RectF> mRectFs;
	private ArrayList<Quad> mQuadPoints;
	private ArrayList<PointF> mCoords;
	public  int mRectCount;

	/**
	 * This constructor starts with empty rect, quad and coord lists.
	 */
	public STO_Annot(DM_Page page, String subType){
		super(page, subType);
		mRectFs = new ArrayList<RectF>();
		mQuadPoints = new ArrayList<Quad>();
		mCoords = new ArrayList<PointF>();
	}
	
	@Override
	public void setProperties(AnnotProperties properties) {
		// The properties must also implement QuadPointsProvider or the cast throws; the points
		// from getQuadPoints2 replace the whole geometry.
		super.setProperties(properties);
		addPoints(QuadPointsProvider.class.cast(properties).getQuadPoints2());
	}
	
	/**
	 * Sets bbox and color, and uses the subtype as the subject.
	 */
	public STO_Annot(DM_Page page, String subType, DM_RectF bbox, int color){
		super(page, subType);
		setBBox(bbox);
		setColor(color);
		super.setSubject(subType);
		
		mRectFs = new ArrayList<RectF>();
		mQuadPoints = new ArrayList<Quad>();
		mCoords = new ArrayList<PointF>();
		
	}
	
	//mRectFs
	public void setRectFs(ArrayList<RectF> rectFs){
		// Each rect is copied, so the caller's list and this annotation share no RectF.
		mRectFs.clear();
		int cnt = rectFs.size();
		
		for(int i = 0; i < cnt; i++){
			RectF rect_f = new RectF();
			rect_f.set(rectFs.get(i));
			mRectFs.add(rect_f);
		}
		
		mRectCount = mRectFs.size();
	}

	@Override
	public DM_Annot clone() {
		// The clone gets copied rects and the same page and handler; its quad and coord lists
		// start empty.
		STO_Annot annot = new STO_Annot(mPage, mType, mRect, mColor);
		annot.mRectFs = cloneRectFs(mRectFs);
		annot.mRectCount = annot.mRectFs.size();
		annot.setAnnotHandler(mAnnotHandler);
		return annot;
	}

	public ArrayList<RectF> cloneRectFs( ArrayList<RectF> src)
	{
		ArrayList<RectF> ret = new ArrayList<RectF>();
		int cnt = src.size();
		for (int i = 0; i < cnt; i++)
		{
			RectF new_rf = new RectF();
			new_rf.set(src.get(i));
			ret.add(new_rf);
		}
		return ret;
	}
	
	public ArrayList<RectF> getRectFs(){
		return mRectFs;
	}
	
	public RectF getRectFByIndex(int i){
		// Out-of-range indexes at or past the end return null; the stored RectF is returned, not a
		// copy.
		if(i >= mRectFs.size())
			return null;
		else
			return mRectFs.get(i);
	}	
	
	//mQuadPoints
	public void addQuadPoints(PointF p1, PointF p2, PointF p3, PointF p4){
		Quad new_qp = new Quad();
		new_qp.topLeft = p1;
		new_qp.topRight = p2;
		new_qp.bottomLeft = p3;
		new_qp.bottomRight = p4;
		
		float left,top,right,bottom;
		
		// The rect bounds the four corners. For example, p1(10,20), p2(50,22), p3(11,30) and
		// p4(51,31) give left 10, top 20, right 51 and bottom 31.
		left = p1.x < p3.x ? p1.x : p3.x;
		top = p1.y < p2.y ? p1.y : p2.y;
		right = p2.x > p4.x ? p2.x : p4.x;
		bottom = p3.y > p4.y ? p3.y : p4.y;
		
		RectF new_rf = new RectF(left,top,right,bottom);
		
		mRectFs.add(new_rf);
		mQuadPoints.add(new_qp);
		
	}
	
	public void addPoints(ArrayList<PointF> list){
		// All three lists are cleared first, so the result replaces the old geometry. The list
		// size must be a multiple of 4 or get(i+1..i+3) throws; the quads receive copies of the
		// points, while mCoords keeps the originals.
		mQuadPoints.clear();
		mRectFs.clear();
		mCoords.clear();
		mCoords.addAll(list);
		
		int cnt = list.size();
		
		for(int i = 0; i < cnt; i += 4){
			PointF p1 = new PointF();
			p1.set(list.get(i));
			PointF p2 = new PointF();
			p2.set(list.get(i+1));
			PointF p3 = new PointF();
			p3.set(list.get(i+2));
			PointF p4 = new PointF();
			p4.set(list.get(i+3));
			
			addQuadPoints(p1, p2, p3, p4);
		}
		
	}
	
	/**
	 * Only the quads are replaced, each with copied corners; rects and mRectCount keep their old
	 * values.
	 */
	public void setQuadPoints(ArrayList<Quad> quadPoints) {
		int cnt = quadPoints.size();
		mQuadPoints.clear();
		for(int i = 0; i < cnt; i++){
			PointF topLeft = new PointF();
			PointF topRight = new PointF();
			PointF bottomLeft = new PointF();
			PointF bottomRight = new PointF();
			topLeft.set(quadPoints.get(i).topLeft);
			topRight.set(quadPoints.get(i).topRight);
			bottomLeft.set(quadPoints.get(i).bottomLeft);
			bottomRight.set(quadPoints.get(i).bottomRight);
			Quad new_qp = new Quad();
			new_qp.topLeft = topLeft;
			new_qp.topRight = topRight;
			new_qp.bottomLeft = bottomLeft;
			new_qp.bottomRight = bottomRight;
			mQuadPoints.add(new_qp);
		}
	}
	
	public ArrayList<Quad> getQuadPoints() {
		return mQuadPoints;
	}	
	
	public ArrayList<PointF> getCoords(){
		// Rebuilt from the quads on each call; the returned list is the internal field, so the
		// next call rewrites what the caller holds.
		mCoords.clear();
		for (Quad qp : mQuadPoints){
			mCoords.add(qp.topLeft);
			mCoords.add(qp.topRight);
			mCoords.add(qp.bottomLeft);
			mCoords.add(qp.bottomRight);
		}
		return mCoords;
	}
	
	/**
	 * Replaces the rects and mQuadPoints but not mRectCount. Trailing points beyond a multiple of 4
	 * are ignored.
	 */
	public void setCoords(ArrayList<PointF> list){
		mCoords.clear();
		mCoords.addAll(list);
		
		mRectFs.clear();
		mQuadPoints.clear();
		
		int cnt = mCoords.size();
		// Integer division drops any trailing points: 10 points make 2 quads and leave the last 2
		// unused. The quads and mCoords share these PointF objects.
		for(int i = 0; i < cnt/4; i++){
			PointF p1 = mCoords.get(i*4);
			PointF p2 = mCoords.get(i*4+1);
			PointF p3 = mCoords.get(i*4+2);
			PointF p4 = mCoords.get(i*4+3);
			
			Quad new_qp = new Quad();
			new_qp.topLeft = p1;
			new_qp.topRight = p2;
			new_qp.bottomLeft = p3;
			new_qp.bottomRight = p4;
			mQuadPoints.add(new_qp);
			
			float left,top,right,bottom;
			
			left = p1.x < p3.x ? p1.x : p3.x;
			top = p1.y < p2.y ? p1.y : p2.y;
			right = p2.x > p4.x ? p2.x : p4.x;
			bottom = p3.y > p4.y ? p3.y : p4.y;
			
			RectF new_rf = new RectF(left,top,right,bottom);
			
			mRectFs.add(new_rf);
		}
		
	}

}
