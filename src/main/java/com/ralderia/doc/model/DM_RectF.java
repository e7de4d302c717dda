package com.ralderia.doc.model;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * notice: 
 * as a page box, the lower left is the (left, bottom), the upper right is the (right, top) 
 */
public class DM_RectF implements Serializable {

	private static final long serialVersionUID = 0x1l;
	public float left;		//left is the left x-axis
	public float top;		//top is the top y-axis
	public float right; 	//right is the right x-axis
	public float bottom;	//bottom is the buttom y-axis
	
	public DM_RectF(){
		bottom = 0;
		right = 0;
		top = 0;
		left = 0;
	}
	
	public DM_RectF(RectF rect){
		if(rect != null)
			this.set( rect.left, rect.top, rect.right, rect.bottom);
	}
	
	public DM_RectF(DM_RectF rect){
		if(rect != null)
			this.set( rect.left, rect.top, rect.right, rect.bottom);
	}
	
	public DM_RectF(float left1, float top1, float right1, float bottom1){
		this.set(left1, top1, right1, bottom1);
	}
	
	public void set(float left, float top, float right, float bottom){
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	public void set(DM_RectF r){
		this.set(r.left, r.top, r.right, r.bottom);
	}
	
	public boolean equals(DM_RectF itemBox) {
		return ((this.left ==  itemBox.left) 
				&& (this.top == itemBox.top) 
				&& (this.right == itemBox.right) 
				&& (this.bottom == itemBox.bottom));
	}
	
	/** return the result equasl right - left**/
	public float width(){
		return right - left;
	}
	
	/** return the result equasl top - bottom**/
	public float height(){
		return top - bottom;
	}
	
	/**
	 * return true if the point's (x,y) inside the page box,
	 * why here opposite the Annot.Rect is that the two coordinate are changed.
	 */
	public boolean contains(float x, float y){
		// The page box has y growing upward, so bottom and top are swapped for RectF, which needs
		// top <= bottom; e.g. (0,100,50,0) becomes RectF(0,0,50,100).
		RectF r = new RectF(left, bottom, right, top);	
		return r.contains(x, y);
	}
	
	/**
	 * return true if (and only if) the four coordinate (left, top, right, bottom) all contains 
	 * in the page box，
	 * why here opposite the Annot.Rect is that the two coordinate are changed.
	 */
	public boolean contains(float left, float top, float right, float bottom){
		// Only two corners are tested; for a box this is enough, since containing both corners
		// means containing all of it.
		return contains(left, top) && contains(right, bottom);
	}
	
	/**
	 *  return true if (and only if) the four coordinate (left, top, right, bottom) all contains 
	 *  in the page box，
	 */
	public boolean contains(DM_RectF r){
		// A null rect counts as not contained.
		if(r == null) return false;
		return contains(r.left, r.top) && contains(r.right, r.bottom);
	}
	
	public void offset(float dx, float dy){
		left += dx;
		top += dy;
		right += dx;
		bottom += dy;
	}
	
	/**
	 * Moves the rect so its lower left corner lands on the given point while width and height stay
	 * the same; e.g. (0,10,5,0) to (3,4) gives (3,14,8,4).
	 */
	public void offsetTo(float newLeft, float newBottom){
		right += newLeft - left;
		top += newBottom - bottom;
		left = newLeft;
		bottom = newBottom;
	}
	
	public boolean intercts(DM_RectF r){
		// A strict test in y-up coordinates: rects that only share an edge do not intersect.
		return left < r.right && r.left < right && top > r.bottom && r.top > bottom;
	}
	
	public boolean intercts(RectF r){
		// The RectF is read with the same y-up meaning, its top above its bottom, not Android's
		// y-down order.
		return left < r.right && r.left < right && top > r.bottom && r.top > bottom;
	}
	
	/**
	 * Clips this rect to r only when the two overlap, and leaves it untouched otherwise.
	 */
	public boolean intersect(DM_RectF r){
		boolean result = this.intercts(r);
		if( result ){
			if(this.left < r.left) this.left = r.left;
			if(this.bottom < r.bottom) this.bottom = r.bottom;
			if(this.right > r.right) this.right = r.right;
			if(this.top > r.top) this.top = r.top;
		}
		return result;
	}
	
	public boolean intersect(RectF r){
		boolean result = this.intercts(r);
		if( result ){
			if(this.left < r.left) this.left = r.left;
			if(this.bottom < r.bottom) this.bottom = r.bottom;
			if(this.right > r.right) this.right = r.right;
			if(this.top > r.top) this.top = r.top;
		}
		return result;
	}
	
	public RectF toRectF(){
		// The fields are passed as they are, so the RectF's top holds the larger y value and is
		// not normalized.
		return new RectF(left, top, right, bottom);
	}
	
	public Rect toRect(){
		return new Rect((int)left, (int)top, (int)right, (int)bottom);
	}
	
	/**
	 * Positive dx and dy shrink the rect on every side in y-up coordinates; e.g. (0,10,10,0) inset
	 * by 1,1 becomes (1,9,9,1).
	 */
	public void inset(float dx, float dy){
		left += dx;
		bottom += dy;
		right -= dx;
		top -= dy;
	}
	
	public void union(float l, float t, float r, float b){
		// An empty or inverted rect to add is ignored; if this rect is itself empty it is simply
		// replaced.
		if(l < r && b < t){
			if(this.left < this.right && this.bottom < this.top){
				if(this.left > l) this.left = l;
				if(this.top < t) this.top = t;
				if(this.right < r) this.right = r;
				if(this.bottom > b) this.bottom = b;
			}else{
				this.left = l;
				this.top = t;
				this.right = r;
				this.bottom = b;
			}
		}
	}
	
	public void union(DM_RectF r){
		union(r.left, r.top, r.right, r.bottom);
	}
}
