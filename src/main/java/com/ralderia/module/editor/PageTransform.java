/*
 * Holds one bitmap item tied to a page: its page index, a type code, a rectangle and three
 * matrices. updateTransform maps bitmap pixels onto the page area that the DocView reports, turned
 * to follow the page, and then applies a caller-supplied affine matrix. transform stays null until
 * updateTransform runs. applyRectMatrix clips and maps the rectangle and adds matrices onto
 * contentMatrix and baseMatrix.
 */
package com.ralderia.module.editor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralderia.app.AppCore;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_RectF;

public class PageTransform {
	public int mPageIndex;
	public String label;
	public int mType; 
	public DM_RectF rect; 
	public Bitmap bitmap;
	public boolean enabled;
	public Matrix baseMatrix; 
	public Matrix transform; 
	public Matrix contentMatrix; 
	
	PageTransform(int pIndex, int type, DM_RectF rct) {
		mPageIndex = pIndex;
		
		this.mType = type;
		rect = new DM_RectF(rct); 
		baseMatrix = new Matrix(); 
		contentMatrix = new Matrix();
	}
	
	void setLabel(String label) {
		this.label = label;
	}
	
	void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	void updateTransform(float scaleX, float skewY, float skewX, float scaleY, float transX, float transY) {
		DocView docView = AppCore.getInstance().getReadModule().getDocView();

		PointF lt = new PointF(0, 0);
		PointF rb = new PointF(1, 1);
		docView.hitTestPagePoint(mPageIndex, lt);
		docView.hitTestPagePoint(mPageIndex, rb);

		Matrix p2dm = docView.getPageMatrix(mPageIndex);
		Matrix d2pm = new Matrix();
		p2dm.invert(d2pm);

		// map the bitmap onto the unit square, turned to follow the page's orientation
		Matrix transform = new Matrix();
		transform.preScale(1f / bitmap.getWidth(), 1f / bitmap.getHeight()); 
		// The corners (0,0) and (1,1), as hitTestPagePoint leaves them, pick the rotation: x
		// growing while y shrinks needs none, both shrinking takes -90, both growing takes 90, and
		// x shrinking while y grows takes 180. Equal coordinates match no branch.
		if (lt.x < rb.x && lt.y > rb.y) {
			transform.postScale(Math.abs(rb.x - lt.x), Math.abs(rb.y - lt.y));
			transform.postTranslate(lt.x, rb.y);
		}
		else if (lt.x > rb.x && lt.y > rb.y) {
			transform.postRotate(-90, 0.5f, 0.5f);
			transform.postScale(Math.abs(rb.x - lt.x), Math.abs(rb.y - lt.y));
			transform.postTranslate(rb.x, rb.y);
		}
		else if (lt.x < rb.x && lt.y < rb.y) {
			transform.postRotate(90, 0.5f, 0.5f);
			transform.postScale(Math.abs(rb.x - lt.x), Math.abs(rb.y - lt.y));
			transform.postTranslate(lt.x, lt.y);
		}
		else if (lt.x > rb.x && lt.y < rb.y) {
			transform.postRotate(180, 0.5f, 0.5f);
			transform.postScale(Math.abs(rb.x - lt.x), Math.abs(rb.y - lt.y));
			transform.postTranslate(rb.x, lt.y);
		}
		transform.postConcat(d2pm);
		this.transform = transform;

		Matrix userTransform = new Matrix();
		// Matrix.setValues reads row-major, so skewX goes in the first row and skewY in the
		// second, unlike the parameter order.
		float[] values = { scaleX, skewX, transX, skewY, scaleY, transY,
				0, 0, 1 };
		userTransform.setValues(values);

		this.transform.postConcat(userTransform);
	}
	
	Matrix getTransform() {
		return transform;
	}
	
	DM_RectF getBBox() {
		return rect;
	}
	
	void applyRectMatrix(PageView pv, Matrix applyMatrix, Matrix baseMapping) {
		// Type 2 items keep their rect and matrices unchanged.
		if (mType == 2) 
			return;
		
		RectF cover = rect.toRectF();
		pv.intersects(cover); 
		applyMatrix.mapRect(cover); 
		pv.intersectsView(cover); 
		rect.set(cover.left, cover.top, cover.right, cover.bottom);
		// postConcat makes each new matrix act after earlier ones, so repeated calls compose in
		// call order.
		contentMatrix.postConcat(applyMatrix); 
		
		baseMatrix.postConcat(baseMapping); 
	}
	
	Matrix getContentMatrix() { 
		return contentMatrix;
	}
}
