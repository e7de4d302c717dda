/*
 * Shows a page as plain reflowed text in a popup. bindTo takes the page's lines from the document,
 * measures their total height with the paint's font metrics, and derives zoom and content size
 * from the host width. draw fills the visible part of the page rectangle and draws only the lines
 * near that window.
 */
package com.ralderia.doc.task;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import com.ralderia.app.AppCore;
import com.ralderia.doc.model.DM_Event;

import java.util.ArrayList;
import java.util.Iterator;

class TextPopupView extends PageViewImpl
{
	private ArrayList<String> lines;
	private float lineHeight;
	
	/**
	 * The text size in pixels is a tenth of the screen width, for example 108 on a 1080-pixel-wide
	 * screen; TextLayoutTask sizes its paint with the same value.
	 */
	static float getTextScale()
	{
		return 0.1f * AppCore.getInstance().getDisplay().getScreenSize().x;
	}
	
	protected TextPopupView(DocViewImpl context, DocumentEngine docManager, PageContainer container, RenderDocument document)
	{
		super(context, docManager, container, document);
		layoutMode = 3;
		
		// paint
		paint.setAntiAlias(true);
	    paint.setTextSize(getTextScale() * pageViewHost.resetView().zoom);
	}
	
	/**
     * 重绘内容View
     */
	@Override
    protected void invalidateView()
    {
		pageViewHost.invalidate();
    }
	
	//-- 计算布局
	@Override
	protected void computeLayout()
	{
		if (blank) return;
		
		//-- 计算大小、缩放
		zoom = getFitScale();
		pageSize = getContentSize();
		scale = 1;
	}
	
	@Override
	protected float getFitScale()
	{
		// bindTo sets pageOffset.x to the host width less 20, so this gives 1 until the host width
		// changes.
		return (pageViewHost.getWidth() - 20) / (pageOffset.x);
	}
	
	@Override
	protected Point getContentSize()
	{
		// The height is the text height at this zoom plus 40, never less than the view: 30 lines
		// with a lineHeight of 24 at zoom 1 give 720 + 40 = 760.
		Point size = new Point(pageViewHost.getWidth(),
				(int)(pageOffset.y * zoom + 40));
		if (size.y < pageViewHost.getHeight()) size.y = pageViewHost.getHeight();
		return size;
	}
	
	/** the reflowed lines run across the view less the margins (the display's width before layout) */
	@Override
	protected Point getViewSize()
	{
		int width = pageViewHost.getWidth() > 0 ? pageViewHost.getWidth() : docView.getDisplaySize().x;
		return new Point(width - 20, pageViewHost.getHeight());
	}

	@Override
	protected Point getAnchorPoint()
	{
		Point anchor = new Point(0, 0);
		anchor.x = pageViewHost.getWidth() - 20;
		anchor.y = 0;
		return anchor;
	}
	
	@Override
	protected void setSize(int width, int height)
	{
		// Scale is recomputed only on the first call or when the size changes; it is the rectangle
		// width over the content width.
		if (!loaded || 
			pageRect.width() != width || pageRect.height() != height)
		{
			pageRect.right = pageRect.left + width;
			pageRect.bottom = pageRect.top + height;
			scale = ((float)pageRect.width()) / (pageSize.x);
			loaded = true;
		}
	}
	
	@Override
	protected void bindTo(RenderDocument document, int pageIndex, PointF offset, PointF size)
	{
		//-- 文档级变量
		this.document = document;
		blank = false;
		
		//-- 文档页面级变量 
		this.lines = this.document.getPageStrings(pageIndex);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Line spacing is 1.2 times the font's full top-to-bottom height, so it follows the text
		// size set in the constructor.
		lineHeight = (fm.bottom - fm.top) * 1.2f;
		
		// 父亲级变量
		pageOrigin.set(offset);
		pageOffset.x = pageViewHost.getWidth() - 20;
		pageOffset.y = (int)(this.lines.size() * lineHeight);
		
		//-- 计算布局 再次布局
		zoom = getFitScale();
		pageSize = getContentSize();
		
		// A page index that differs from the stored one is only recorded; the host is told of the
		// change rather than refreshed directly.
		if (this.pageIndex == pageIndex)
			pageViewHost.refreshPage(this, true);
		else
			this.pageIndex = pageIndex;
		pageViewHost.notifyPageChanged(this.pageIndex);
	}
	
	@Override
	protected void setBounds(int left, int top, int right, int bottom, 
			boolean offsetOnly, boolean centerVertical, final DM_Event.EventCallback callback)
	{
		pageRect.set(left, top, right, bottom);
	}

	@Override
	protected void draw(Canvas canvas)
	{
		//-- 可见视图
		viewRect.set(0, 0, pageViewHost.getWidth(), pageViewHost.getHeight());
		// viewRect is first the host area clipped to the page and shifted into page coordinates,
		// then narrowed to the canvas clip; nothing is drawn when either intersection is empty.
		if (!viewRect.intersect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom))
			return;
		else
		    viewRect.offset(-pageRect.left, -pageRect.top);
		
		//-- 可画视图
		canvas.getClipBounds(clipRect);
		if (!viewRect.intersect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom))
			return;
		
		//-- 背景颜色
		paint.setColor(ViewConfig.defaultMode);
		canvas.drawRect(viewRect, paint);

		// The background is painted even when blank, so a blank popup shows as an empty panel.
		if (blank) return;

		paint.setColor(ViewConfig.backgroundColor);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The first baseline sits one ascent-plus-descent below a 20-pixel top margin, and every
		// line is drawn 10 pixels from the left.
		float y = fm.descent - fm.ascent + 20;
		
		Iterator<String> it = lines.iterator();
		while (it.hasNext())
		{
			String line = it.next();
			// Lines more than one lineHeight above the window only advance y, and drawing stops
			// once y passes one lineHeight below it; null entries are skipped without taking
			// space.
			if (y < viewRect.top - lineHeight)
			{
				if (line == null) continue;
				y += lineHeight;
				continue;
			}
			if (y > viewRect.bottom + lineHeight)
				break;
			if (line == null) continue;
			
			canvas.drawText(line, 10, y, paint);
			
			y += lineHeight;
		}

	}
	
	@Override
	protected boolean hasNoContent()
	{
		return false;
	}
}
