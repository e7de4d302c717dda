/*
 * Reflows one page's text into lines that fit maxWidth pixels at the popup's text size. It reads
 * the page size, rotation and content text from the native core and normalizes line breaks. It
 * then cuts the text with Paint.breakText, backing up to avoid splitting a word or a number across
 * lines.
 */
package com.ralderia.doc.task;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.ralderia.app.common.AppResult;

import java.util.ArrayList;

class TextLayoutTask extends ViewTask
{
	protected String fileId;
	protected int pageIndex;
	protected int maxWidth;
	protected float zoom;
	protected PointF pageMin;
	protected PointF pageMax;
	protected int rotation;
	protected Matrix matrix;
	protected ArrayList<String> lines;
	
	protected TextLayoutTask(DocumentEngine context, RenderDocument document, int pageIndex, int maxWidth, float zoom, TaskListener listener)
	{
		super(context, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.maxWidth = maxWidth;
		this.zoom = zoom;
	}
	
	private boolean isNumberChar(char c)
	{
		return '0' <= c && c <= '9' || c == '.';
	}
	
	private boolean isWordChar(char c)
	{
		return 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || c == '-' || c == '_';
	}
	
	/**
	 * Only digits and dots pair up, so a cut inside "3.14" counts as splitting a number.
	 */
	private boolean isWordPair(char c1, char c2)
	{
		return isNumberChar(c1) && isNumberChar(c2);
	}
	
	@Override
	protected void execute()
	{		
		if (state != 1)
		{
			return;
		}
		
		state = 2;
		pageMin = new PointF();
		pageMax = new PointF();
		matrix = new Matrix();
		lines = new ArrayList<String>();
		Matrix pageMatrix = new Matrix();
		result = core.getPageSize(fileId, pageIndex, pageMin, pageMax, pageMatrix);
        AppResult rotate = new AppResult();
        core.getPageRotate(fileId, pageIndex, rotate);
        this.rotation = (Integer) rotate.mResult;
        
        StringBuffer text = new StringBuffer();
        result = core.getContentText(fileId, pageIndex, text);
        
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(TextPopupView.getTextScale() * zoom);

		//-- 预处理换行
		String m = text.toString();
		// CRLF and lone CR become LF, and runs of three or more LFs shrink to two; the loop
		// repeats because one replace pass turns four LFs into three.
		while (m.contains("\r\n")) 
			m = m.replace("\r\n", "\n");
		while (m.contains("\r")) 
			m = m.replace("\r", "\n");
		while (m.contains("\n\n\n")) 
			m = m.replace("\n\n\n", "\n\n");

		//-- 切割文本
		int offset = 0;
		int n = m.length();
		while (offset < n)
		{
			int count = paint.breakText(m, offset, n, true, maxWidth, null);
			
			//-- 找换行符
			int pos = m.substring(offset, offset + count).indexOf('\n');
			String line = m.substring(offset, offset + count);
				
			// A chunk starting with LF yields a one-space line for the empty line; an LF later in
			// the chunk ends the line there, and the LF itself is skipped.
			if (pos == 0)
			{
				lines.add(" ");
				offset += pos + 1;
			}
			else if (pos > 0)
			{
				lines.add(m.substring(offset, offset + pos));
				offset += pos + 1;
			}
			else
			{
				//-- 按词为单位换行
				char c0 = m.charAt(offset + count - 1);
				char c1 = ' ';
				if (offset + count < n) c1 = m.charAt(offset + count);
				
				// When the chunk ends inside a word or number and holds an earlier space, the cut
				// backs up to the start of that word: at offset 0, "hello world" with count 8 ends
				// at 'o' before 'r', j walks back from 7 to the space at 5, the line is "hello "
				// and offset moves to 6.
				int i = line.lastIndexOf(' ');
				if (i > 0 && i != count - 1 && offset + count - 1 != n &&
						(isWordChar(c1) || isWordPair(c0, c1)) && 
						(isWordChar(c0) || isWordPair(c0, c1)))
				{
					int j = offset + count - 1;
					if (isWordChar(c0))
					{
						while (j >= i && isWordChar(m.charAt(j))) j--;
					}
					else
					{
						while (j >= i && isWordPair(m.charAt(j), m.charAt(j+1))) j--;
					}
					lines.add(m.substring(offset, j + 1));
					offset = j + 1;
				}
				else
				{
					lines.add(m.substring(offset, offset + count));
					offset += count;
				}
			}
		}
		
		state = 3;
	}
	
	@Override
	public String toString()
	{
		return "DV_TextPageSizeTask";
	}
}
