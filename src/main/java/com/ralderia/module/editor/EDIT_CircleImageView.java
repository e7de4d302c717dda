package com.ralderia.module.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The colour button of the text edit bar: a round swatch of the current text colour with a thin
 * grey ring, so white stays visible.
 */
public class EDIT_CircleImageView extends ImageView {
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public EDIT_CircleImageView(Context context) {
		this(context, null);
	}

	public EDIT_CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLACK);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.GRAY);
		ringPaint.setStrokeWidth(2);
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(width, height) / 2.0f - ringPaint.getStrokeWidth();
		if (radius <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2.0f;
		float cy = getPaddingTop() + height / 2.0f;
		canvas.drawCircle(cx, cy, radius, fillPaint);
		canvas.drawCircle(cx, cy, radius, ringPaint);
	}
}
