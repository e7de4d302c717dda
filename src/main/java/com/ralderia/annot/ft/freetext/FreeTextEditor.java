/*
 * Lays out, draws and scrolls free text being typed onto a PDF page, and tracks a caret within it;
 * it also offers a static filter that drops listed code points from strings. A caller sets the
 * page, text, origin, box size, font, colour and caret through the setters, then calls layout.
 * layout wraps the text into lines, places the caret from a tap point or a character index,
 * reports text extent and caret moves to the EditCallback, and scrolls the reader so the text
 * stays above the soft keyboard. draw then paints the lines and caret and records the drawn text,
 * so the next layout can tell whether it changed. CursorBlinker toggles caret visibility every 500
 * ms and asks the page to redraw the area around the caret.
 */
package com.ralderia.annot.ft.freetext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;

/**
 * 文本编辑器
 */
public class FreeTextEditor
{
    /**
     * Slack added to the wrap limit in wrapLines, in the 100-times measuring scale, so a line may
     * run slightly past the box before breaking.
     */
    private final float padding = 10f;

    /**
     * Called during layout without a null check, so it must be set before layout runs on non-empty
     * text.
     */
    private EditCallback listener;
    private PageView pageContext;
    private String text = "";
    private boolean autoScroll;
    private String fontName;
    /**
     * Font size in points; layout maps it through the page view for drawing, while the wrap and
     * width helpers measure at 100 times this value.
     */
    private float fontSize;
    /** 内容框宽度 */
    private float boxWidth = 0;
    /** 内容框高度 */
    private float boxHeight = 0;
    /** 基线位置 */
    private float originX = 0;
    private float originY = 0;
    /**
     * Caret position in view units; as a tap point it drives placement, and (0,0) is treated by
     * draw and the blinker as "no caret placed", which puts the caret after the last line.
     */
    private float caretX = 0;
    private float caretY = 0;
    /**
     * Width of the last, unbroken line segment from wrapLines, mapped to view units; draw uses it
     * as the x of the caret at the end of the text.
     */
    private float caretOffset;
    /**
     * Rounded-up height of one line from measureLineHeight; row i spans originY + i*lineHeight to
     * originY + (i+1)*lineHeight.
     */
    private float lineHeight = 0;
    private int textColor;
    private int textAlpha;
    /**
     * Index into text of the caret; newlines count as one character each, even though they are
     * removed from the line strings when measuring.
     */
    private int caretIndex;
    /**
     * Written by measureLineHeight as a side effect; draw reads it to centre each baseline, so
     * layout must run before draw.
     */
    private FontMetrics fontMetrics;
    /**
     * Number of whole rows that fit in the box height.
     */
    private int maxLines = 0;
    private int lineCount = 0;
    /**
     * Stays 0 in this class, so drawing always starts at the first wrapped line.
     */
    private int firstLine = 0;

    /**
     * Wrapped lines from wrapLines; a line that ended at a break keeps its trailing newline or
     * return character.
     */
    private ArrayList<String> lines = new ArrayList<String>();

    /**
     * Shared paint for drawing; measureLineHeight overwrites its typeface and size, so layout
     * re-applies size, colour and alpha after any measurement.
     */
    private Paint textPaint = new Paint();
    private Paint cursorPaint;
    /**
     * Toggled by CursorBlinker; draw paints the caret only while this is true.
     */
    private boolean cursorVisible = true;

    /** 光标闪烁 */
    private CursorBlinker blinker;
    /**
     * Text as of the last draw with non-empty text; layout and hitTestCaret compare against it to
     * tell whether the text changed since it was drawn.
     */
    private String lastText = "";
    AppCore app;

    /**
     * Margin around the caret in the redraw region the blinker requests; layout sets it to five
     * line heights.
     */
    private int cursorPadding;
    /**
     * Accumulated vertical scroll applied so the text stays above the keyboard; it is reset to 0
     * when the keyboard closes on the last page or in layout mode 1.
     */
    private float scrollOffset;
    /**
     * False means the next layout snaps the caret to the tap point from setCaretPoint; true means
     * the caret follows caretIndex as the text changes.
     */
    private boolean caretPlaced;
    /**
     * Room between the origin's on-screen position and the right edge of the screen;
     * adjustHorizontalScroll scrolls when the text grows wider than this.
     */
    private float rightMargin;
    /**
     * Room below the origin's on-screen position, widened by scrollOffset on the last page or in
     * layout mode 1; adjustVerticalScroll compares it with the keyboard height.
     */
    private float bottomMargin;

    /**
     * Receives the text extent (onScrollY gets the total line height, onScrollX the widest line
     * width), the new caret position and the new caret index, all from layout.
     */
    public interface EditCallback
    {
        public void onScrollY(float offset);
        public void onScrollX(float offset);
        public void onCaretMoved(float x, float y);
        public void onCaretIndexChanged(int idx);
    }

    /**
     * The caret is a 2 dp stroke; text is left-aligned so drawText at originX starts each line at
     * the origin.
     */
    public FreeTextEditor()
    {
        app = AppCore.getInstance();
        cursorPaint = new Paint();
        cursorPaint.setColor(Color.BLACK);
        cursorPaint.setStyle(Style.STROKE);
        cursorPaint.setAntiAlias(true);

        cursorPaint.setDither(true);
        cursorPaint.setStrokeWidth(AppCore.getInstance().getDisplay().dpToPx(2f));
        textPaint.setTextAlign(Paint.Align.LEFT);

        // 打开抗锯齿
        textPaint.setAntiAlias(true);
    }

    /**
     * 注册监听
     */
    public void setListener(EditCallback listener)
    {
        // Keeps the first non-null listener; once one is stored, later calls are ignored.
        if (this.listener == null)
        {
            this.listener = listener;
        }
    }

    /**
     * 设置内容
     *
     * @param pv
     *            页面
     * @param text
     *            内容
     * @param autoScroll
     *            是否要自动滚屏
     */
    public void setContent(PageView pv, String text, boolean autoScroll)
    {
        // Only stores the values; nothing is re-wrapped until layout is called.
        pageContext = pv;
        this.text = text;
        this.autoScroll = autoScroll;
    }

    /**
     * 基线原点
     *
     * @param po
     *            原点（相对于文档区域）
     */
    public void setOrigin(PointF po)
    {
        originX = po.x;
        originY = po.y;
    }

    /**
     * Sets the tap point that hitTestCaret snaps to the nearest character boundary while
     * caretPlaced is false.
     */
    public void setCaretPoint(PointF po)
    {
        caretX = po.x;
        caretY = po.y;
    }

    /**
     * 设置内容框的尺寸
     *
     * @param width
     *            宽度
     * @param height
     *            高度
     */
    public void setBoxSize(float width, float height)
    {
        boxWidth = width;
        boxHeight = height;
    }

    /**
     * 设置文本颜色和透明度
     *
     * @param textColor
     *            颜色
     * @param textAlpha
     *            透明度
     */
    public void setTextStyle(int textColor, int textAlpha)
    {
        this.textColor = textColor;
        this.textAlpha = textAlpha;
    }

    /**
     * 设置字体和字号
     *
     * @param fontName
     *            字体名称
     * @param fontPT
     *            字号（单位：pt）
     */
    public void setFont(String fontName, float fontPT)
    {
        this.fontName = fontName;
        this.fontSize = fontPT;
    }

    /**
     * 设置光标位置
     *
     * @param idx
     *            字符索引
     */
    public void setCaretIndex(int idx)
    {
        // Used to reposition the caret on the next layout, once a caret has been placed and the
        // text length has changed.
        caretIndex = idx;
    }

    /**
     * 排版
     */
    public void layout()
    {
        // Layout resets the wrap state, sizes the paints, wraps the text, scrolls for the keyboard
        // and places the caret, then reports extent and updates the margins and scroll.
        lines.clear();
        lineCount = 0;
        caretOffset = 0f;

        // 计算字体特征
        applyFont(textPaint, fontName);
        textPaint.setTextSize(mapLength(pageContext, fontSize));
        textPaint.setColor(textColor);
        textPaint.setAlpha(textAlpha);

        lineHeight = measureLineHeight(pageContext, fontName, fontSize);
        // Truncates to whole rows: a 100-unit box with 24-unit lines gives maxLines = 4.
        maxLines = (int) (boxHeight / lineHeight);
        // The cast applies to lineHeight before the multiply, so a line height of 24 gives a
        // padding of 120.
        cursorPadding = (int) lineHeight * 5;

        // With null or empty text, lines stays empty and lineCount stays 0, so draw puts the caret
        // on row 0.
        if (text != null && !"".equals(text))
        {
            // 执行自动换行
            lines = wrapLines(pageContext, new RectF(0, 0, boxWidth, boxHeight), text, fontName, fontSize);
        }
        // Runs before lineCount is updated, which is why it re-wraps the text itself to count the
        // lines.
        adjustScrollForCaret();
        if (text != null && !"".equals(text))
        {
            lineCount = lines.size();
            hitTestCaret(pageContext, lines, fontName, fontSize);
            // Despite the helper's name, this is the width of the widest line, never less than
            // caretOffset.
            float w = measureLinesHeight(pageContext, lines, fontName, fontSize);

            listener.onScrollY(lineHeight * lineCount);
            listener.onScrollX(w);
            PointF po = new PointF(originX, originY);
            // isPointInPage updates po in place; its coordinates are then subtracted from the
            // screen size to give the room left to the right and below.
            app.getReadModule().getReaderView().isPointInPage(pageContext.getPageIndex(), po);

            // viewMode 1: 同最后一页一样处理底部偏移
            if (pageContext.getPageIndex() != app.getReadModule().getReaderView().getDocument().getPageCount() - 1
                    && app.getReadModule().getReaderView().getViewState().layoutMode != 1)
            {
                rightMargin = app.getDisplay().getScreenWidth() - po.x;
                bottomMargin = app.getDisplay().getScreenHeight() - po.y;
            }
            else
            {
                rightMargin = app.getDisplay().getScreenWidth() - po.x;
                // On the last page or in layout mode 1, the room below also counts the scroll
                // already applied.
                bottomMargin = app.getDisplay().getScreenHeight() - po.y + scrollOffset;
            }

            // Scrolls only when the text differs from what was last drawn, so a re-layout without
            // typing does not move the view.
            if (!text.equals(lastText))
            {
                adjustHorizontalScroll(w);
                adjustVerticalScroll(w);
            }
        }
    }

    /**
     * 自动换行
     *
     * @param rect
     *            内容框
     * @param textLine
     *            待换行的文本
     * @param fontName
     *            字体名称
     * @param fontPT
     *            字号（单位：pt）
     */
    public ArrayList<String> wrapLines(PageView pageContext, RectF rect, String textLine, String fontName,
            float fontPT)
    {
        // Breaks text into lines that fit the box width (or the box height when the page is
        // rotated 90 or 270), using the same 100-times measuring scale as the other width helpers.
        ArrayList<String> lines = new ArrayList<String>();
        Paint p = new Paint();
        // 采用系统字体
        applyFont(p, fontName);
        // Measuring at 100 times the point size keeps fractional widths; the limit below is scaled
        // by 100 to match.
        float fontSize = fontPT * 100f;
        p.setTextSize(fontSize);

        RectF rf = new RectF(rect);

        int direction = 0;
        DM_Page page = pageContext.getPage();
        // An expired page is retained only while its rotation is read, then released again.
        if (page != null)
        {
            if (page.isExpiried())
            {
                page.retain();

                direction = page.getRotate();

                page.release();
            }
            else
            {
                direction = page.getRotate();
            }
        }

        // intersectsView updates rf in place; its width or height becomes the wrap limit.
        pageContext.intersectsView(rf);

        int length = textLine.length();
        int start = 0;
        float width = 0;
        float drawedWidth;
        // Sums per-character widths; a line break is placed before the first character that pushes
        // the running width past the limit.
        for (int j = 0; j < length; j++)
        {
            char c = textLine.charAt(j);
            drawedWidth = p.measureText(String.valueOf(c));

            if (c != '\n' && c != '\r')
            {
                width += drawedWidth;
                // Example: with a limit of 50, the bound is 5010; with 300-unit characters, the
                // 17th makes 5100, so characters 0 to 15 form a line. The second test skips the
                // break when one character alone is wider than the limit, which would otherwise
                // loop forever.
                if (width > ((direction != 90 && direction != 270) ? Math.abs(rf.width()) : Math.abs(rf.height()))
                        * 100f + padding && ((direction != 90 && direction != 270) ? Math.abs(rf.width()) : Math.abs(rf.height())) * 100f + padding > drawedWidth)
                {
                    lines.add(textLine.substring(start, j));
                    // Restarting at j and stepping j back makes the loop re-measure the character
                    // that overflowed as the first character of the new line.
                    start = j; 
                    width = 0;
                    j--; 
                }
                else if (j == length - 1)
                {
                    lines.add(textLine.substring(start, length));
                }
            }
            else
            {
                // A newline or return ends the line and is kept at its end; hitTestCaret and draw
                // remove it later.
                lines.add(textLine.substring(start, j + 1));
                if (j == length - 1)
                {
                    // Text ending in a break gets an empty last line, so the caret can sit on the
                    // new row.
                    lines.add("");
                }
                start = j + 1;
                width = 0;
            }
        }
        // width now holds only the last unbroken segment; dividing by 100 undoes the measuring
        // scale after mapping.
        caretOffset = mapLength(pageContext, width) / 100f;

        return lines;
    }

    /**
     * @param lines
     *            lines 为换行之后的文本内容
     */
    public void fitRectHeight(PageView pageContext, String fontName, float fontPT, RectF rect, ArrayList<String> lines)
    {
        float height = 0;

        // Grows rect downward to fit all lines at one line height each; it never shrinks a rect
        // that is already tall enough.
        float lheight = measureLineHeight(pageContext, fontName, fontPT);
        height = lheight * lines.size();
        if (height > rect.height())
        {
            rect.bottom = rect.top + height;
        }
    }

    private float measureLinesHeight(PageView pageContext, ArrayList<String> lines,
            String fontName, float fontPT)
    {
        // Returns the mapped width of the widest line, not a height, floored at caretOffset.
        Paint p = new Paint();
        applyFont(p, fontName);
        float fontSize = fontPT * 100f;
        p.setTextSize(fontSize);

        float width = 0;
        float mw;
        for (int i = 0; i < lines.size(); i++)
        {
            mw = p.measureText(lines.get(i));
            width = Math.max(width, mw);
        }

        return Math.max(mapLength(pageContext, width) / 100f, caretOffset);
    }

    /**
     * 光标捕捉
     */
    private void hitTestCaret(PageView pageContext, ArrayList<String> ls, String fontName, float fontPT)
    {
        // Works in two modes: it snaps the caret to a tap when none is placed, and otherwise
        // re-derives the caret position from caretIndex after the text length changes.
        Paint p = new Paint();
        applyFont(p, fontName);
        float fontSize = fontPT * 100f;
        p.setTextSize(fontSize);
        // index tracks the offset in text of the current line's first character.
        if (!caretPlaced)
        {
            int index = 0;
            for (int i = 0; i < ls.size(); i++)
            {
                String str = ls.get(i);
                // Adds one for each line that begins after a break, so the index stays in step
                // with the characters in text.
                if (i > 0 && ls.get(i - 1).contains("\n"))
                {
                    index += 1;
                }

                // Newlines are removed before measuring, so the index adds them back separately,
                // as above.
                str = str.replace("\n", "");
                float right = mapLength(pageContext, p.measureText(str)) / 100f;

                // The row's hit box spans from the origin to the end of its text, one line height
                // tall.
                RectF rect = new RectF(originX, originY + measureLineHeight(pageContext, fontName, fontPT) * i,
                        originX + right, originY + measureLineHeight(pageContext, fontName, fontPT) * (i + 1));

                if (rect.contains(caretX, caretY))
                {
                    float dis = 0;
                    for (int j = 0; j < str.length(); j++)
                    {
                        float dif = p.measureText(String.valueOf(str.charAt(j)));
                        dis += dif;
                        float mDis = mapLength(pageContext, dis) / 100f;
                        float mDif = mapLength(pageContext, dif) / 100f;

                        // Left half of a character snaps before it. Example: for a character from
                        // originX+20 to originX+30, a tap at +24 lands at +20 with index j, and a
                        // tap at +27 lands at +30 with index j+1.
                        if (caretX >= originX + mDis - mDif && caretX < originX + mDis - mDif / 2)
                        {
                            caretX = originX + mDis - mDif;
                            caretY = originY + lineHeight * i;
                            
                            caretIndex = index + j;
                            listener.onCaretIndexChanged(caretIndex);
                            caretPlaced = true;
                            
                            listener.onCaretMoved(caretX, caretY);
                            break;
                        }
                        else if (caretX >= originX + mDis - mDif / 2 && caretX < originX + mDis)
                        {
                            caretX = originX + mDis;
                            caretY = originY + lineHeight * i;

                            caretIndex = index + j + 1;
                            listener.onCaretIndexChanged(caretIndex);
                            listener.onCaretMoved(caretX, caretY);
                            caretPlaced = true;
                            break;
                        }
                    }
                    // Stops at the first row whose box holds the tap, even if no character
                    // boundary matched.
                    break;
                }
                else if (caretY >= originY + measureLineHeight(pageContext, fontName, fontPT) * i
                        && caretY < originY + measureLineHeight(pageContext, fontName, fontPT) * (i + 1))
                {
                    // A tap in this row's height but right of its text puts the caret at the end
                    // of the line.
                    caretX = originX + right;
                    caretY = originY + lineHeight * i;

                    caretIndex = index + str.length();
                    // Clamps the index, since the newline count added to index can carry it past
                    // the end of the text.
                    if(caretIndex > text.length()){
                    	caretIndex = text.length();
                    }
                    listener.onCaretIndexChanged(caretIndex);
                    listener.onCaretMoved(caretX, caretY);
                    caretPlaced = true;
                    break;
                }

                // Only runs for rows before the tapped one; the breaks above return once a row
                // matches.
                index += str.length();
            }
        }
        else
        {
            // Skipped when the length is unchanged, so the caret stays where it was drawn.
            if (lastText.length() != text.length())
            {
                int rowIndexY;
                rowIndexY = 0;
                for (int a = 0; a < ls.size(); a++)
                {
                    // 得到每行字符串
                    String strline = ls.get(a);
                    if (a > 0 && ls.get(a - 1).contains("\n"))
                    {
                        rowIndexY += 1;
                    }

                    // 去掉每行之后的\n
                    strline = strline.replace("\n", "");
                    // Both ends are inclusive, so at a soft wrap the index at the end of one row
                    // is also the start of the next; the loop continues and the later row wins,
                    // putting the caret at the start of the next row.
                    if (caretIndex >= rowIndexY && caretIndex <= strline.length() + rowIndexY)
                    {
                        if (strline.length() > 0)
                        {
                            float width = 0;
                            for (int i = 0; i < strline.length(); i++)
                            {
                                width += p.measureText(String.valueOf(strline.charAt(i)));
                                float textwidth = mapLength(pageContext, width) / 100f;
                                // Index at the row start puts the caret at the origin before
                                // anything is measured.
                                if (caretIndex == rowIndexY)
                                {
                                    caretX = originX;
                                    caretY = originY + lineHeight * a;
                                    listener.onCaretMoved(caretX, caretY);
                                    break;
                                }
                                else if (caretIndex == rowIndexY + i + 1)
                                {
                                    caretX = originX + textwidth;
                                    caretY = originY + lineHeight * a;
                                    listener.onCaretMoved(caretX, caretY);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // An empty row (such as the one after a trailing newline) puts the
                            // caret at its left edge.
                            caretX = originX;
                            caretY = originY + lineHeight * a;
                            listener.onCaretMoved(caretX, caretY);
                        }
                    }
                    rowIndexY += strline.length();
                }
            }
        }
    }

    private void adjustHorizontalScroll(float w)
    {
        // Block of w by total line height, mapped through isRectInPage to compare with the room to
        // the right.
        RectF rect = new RectF(0, 0, w, lineHeight * lineCount);
        app.getReadModule().getReaderView().isRectInPage(pageContext.getPageIndex(), rect);
        // Scrolls only while autoscroll is on and a keyboard (any visible-frame shortfall) is
        // shown.
        if (rect.width() > rightMargin && autoScroll
                && getKeyboardHeight() > 0)
        {
            PointF ppf = convertPoint(pageContext, originX, originY);
            // Shifts right by the overflow plus 2 so the last character clears the edge.
            app.getReadModule().getReaderView().scrollToPoint(pageContext.getPageIndex(), ppf.x + rect.width() - rightMargin + 2, ppf.y, false);
        }
    }

    private void adjustVerticalScroll(float w)
    {
        // Scrolls down when the text block grows taller than the room left above the keyboard.
        RectF rect = new RectF(0, 0, w, lineHeight * lineCount);
        app.getReadModule().getReaderView().isRectInPage(pageContext.getPageIndex(), rect);
        // The keyboard counts as open only above a fifth of the screen: on a 1920-high screen,
        // more than 384.
        if (autoScroll && rect.height() > bottomMargin - getKeyboardHeight()
                && getKeyboardHeight() > app.getDisplay().getScreenHeight() / 5)
        {
            // Overflow plus 2; it is added to scrollOffset, so repeated growth keeps accumulating.
            float delta = rect.height() - (bottomMargin - getKeyboardHeight()) + 2;
            scrollOffset += delta;
            if ((pageContext.getPageIndex() == app.getReadModule().getReaderView().getDocument().getPageCount() - 1 ||
                    app.getReadModule().getReaderView().getViewState().layoutMode == 1)
                    && scrollOffset < getKeyboardHeight())
            {
                app.getReadModule().getReaderView().setCurrentPage((int) (scrollOffset));
            }
            PointF ppf = convertPoint(pageContext, originX, originY);
            app.getReadModule().getReaderView().scrollToPoint(pageContext.getPageIndex(), ppf.x, ppf.y + delta, false);
        }
    }

    private void adjustScrollForCaret()
    {
        // Scrolls when the text bottom would fall behind an open keyboard, and undoes the scroll
        // when the keyboard closes.
        PointF po = new PointF(originX, originY);
        app.getReadModule().getReaderView().isPointInPage(pageContext.getPageIndex(), po);
        // Example: screen 1920, keyboard 820, origin at y=1500, 3 lines of 24: the gap under the
        // text is 1920 - (1500 + 72) = 348, which is below 820, so it scrolls.
        if (autoScroll && getKeyboardHeight() > app.getDisplay().getScreenHeight() / 5 && app.getDisplay().getScreenHeight() - (po.y - scrollOffset + lineHeight * (lines.size() == 0 ? 1 : lines.size())) < getKeyboardHeight())
        {
            if(text != null && !"".equals(text)){
            	ArrayList<String> lines = wrapLines(pageContext, new RectF(0, 0, boxWidth, boxHeight), text, fontName, fontSize);
                int line = lines.size();
                // Same example: 820 + 72 - 420 + 2 = 474, just enough to lift the last line above
                // the keyboard.
                scrollOffset = getKeyboardHeight() + lineHeight * line - (app.getDisplay().getScreenHeight() - po.y) + 2;
            }
            else{
                // Empty text counts as one line, so the caret row is kept visible.
                scrollOffset = getKeyboardHeight() + lineHeight - (app.getDisplay().getScreenHeight() - po.y) + 2;
            }

            if (pageContext.getPageIndex() == app.getReadModule().getReaderView().getDocument().getPageCount() - 1 ||
                    app.getReadModule().getReaderView().getViewState().layoutMode == 1)
            {
                app.getReadModule().getReaderView().setCurrentPage((int) (scrollOffset));
            }
            PointF ppf = convertPoint(pageContext, originX, originY);
            app.getReadModule().getReaderView().scrollToPoint(pageContext.getPageIndex(), ppf.x, ppf.y + scrollOffset, false);
        }

        // Keyboard closed (under a fifth of the screen) on the last page or in layout mode 1:
        // clears the offset and scrolls back to the origin.
        if (autoScroll && getKeyboardHeight() < app.getDisplay().getScreenHeight() / 5 &&
                (pageContext.getPageIndex() == app.getReadModule().getReaderView().getDocument().getPageCount() - 1 ||
                        app.getReadModule().getReaderView().getViewState().layoutMode == 1) && scrollOffset > 0)
        {
            app.getReadModule().getReaderView().setCurrentPage(0);
            scrollOffset = 0;
            PointF ppf = convertPoint(pageContext, originX, originY);
            app.getReadModule().getReaderView().scrollToPoint(pageContext.getPageIndex(), ppf.x, ppf.y, false);
        }
    }

    /**
     * Makes the next layout snap the caret to the point from setCaretPoint again.
     */
    public void resetCaretPlaced()
    {
        caretPlaced = false;
    }

    /**
     * 画出输入的文本
     *
     * @param canvas
     */
    public void draw(Canvas canvas)
    {
        // Expects layout to have run, since it reads fontMetrics, lines and lineCount set there.
        if (text == null || "".equals(text))
        {
            if (autoScroll && cursorVisible)
            {
                canvas.drawLine(originX + caretOffset, originY + lineHeight * (lineCount),
                        originX + caretOffset, originY + lineHeight * (lineCount + 1), cursorPaint);
            }
        }

        else
        {
            // Recorded only when text is drawn, so layout's change check compares against the text
            // last seen on screen.
            lastText = text;
            if (autoScroll && cursorVisible)
            {
                // An unset caret is drawn after the last line's text, at caretOffset on row
                // lineCount - 1.
                if (caretX == 0 && caretY == 0)
                {
                    canvas.drawLine(originX + caretOffset, originY + lineHeight * (lineCount - 1),
                            originX + caretOffset, originY + lineHeight * lineCount, cursorPaint);
                }
                else
                {
                    canvas.drawLine(caretX, caretY, caretX, caretY + lineHeight,
                            cursorPaint);
                }
            }

            float ascent;
            int drawnLines = 0;
            int j;
            // Each baseline centres the glyphs in their row: with lineHeight 24, ascent -18.5 and
            // descent 5.2, the baseline sits 12 + 6.65 = 18.65 below the row top.
            for (int i = firstLine; i < lineCount; i++)
            {
                // The count is tested before increment, so up to maxLines + 1 lines are drawn.
                if(drawnLines <= maxLines){
                	j = i;
                }
                else{
                	break;
                }
                // The text will be drawn on the baseLine
                ascent = originY + lineHeight * j + lineHeight / 2f
                        - (fontMetrics.ascent + fontMetrics.descent) / 2f;

                String line = lines.get(j);
                int len = line.length();
                // The kept line-break character is removed before drawing.
                if (len > 0 && line.charAt(len - 1) == '\n')
                {
                    StringBuffer sb = new StringBuffer(line);
                    // Delete the last character
                    sb.deleteCharAt(sb.length() - 1);
                    line = sb.toString();

                }
                canvas.drawText(line, originX, ascent, textPaint);
                drawnLines ++;
            }
        }
    }

    /**
     * Maps the point into the page, maps the span from 0,0 to it onto the screen, and subtracts
     * that span's size from the input; the scroll helpers add their offsets to the result.
     */
    public PointF convertPoint(PageView pageView, float x, float y)
    {
        PointF po = new PointF(x, y);
        app.getReadModule().getReaderView().isPointInPage(pageView.getPageIndex(), po);
        RectF rf = new RectF(0, 0, po.x, po.y);
        app.getReadModule().getReaderView().isRectOnScreen(pageView.getPageIndex(), rf);
        return new PointF(x - rf.width(), y - rf.height());
    }

    /**
     * Screen height minus the bottom of the visible window frame; 0 when nothing covers the
     * bottom, e.g. 1920 - 1100 = 820 with a keyboard shown.
     */
    private int getKeyboardHeight()
    {
        Rect r = new Rect();
        app.getReadModule().getHost().getActivity().getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(r);
        return app.getDisplay().getScreenHeight() - r.bottom;
    }

    /**
     * 闪烁光标时间间隔
     *
     */
    private class CursorBlinker extends Handler implements Runnable
    {
        @Override
        public void run()
        {
            // Each tick flips visibility and asks the page to redraw a box around the caret, using
            // the same three placements as draw.
            cursorVisible = !cursorVisible;
            if (pageContext != null)
            {
                RectF rf = new RectF();
                if (text == null || "".equals(text))
                {
                    rf.set(originX - cursorPadding + caretOffset,
                            originY + lineHeight * lineCount - cursorPadding,
                            originX + caretOffset + cursorPadding,
                            originY + lineHeight * (lineCount + 1) + cursorPadding);
                }
                else
                {

                    if (caretX == 0 && caretY == 0)
                    {
                        rf.set(originX - cursorPadding + caretOffset,
                                originY + lineHeight * (lineCount - 1) - cursorPadding,
                                originX + caretOffset + cursorPadding,
                                originY + lineHeight * lineCount + cursorPadding);
                    }
                    else
                    {
                        rf.set(caretX
                                        - cursorPadding,
                                caretY
                                        - cursorPadding,
                                caretX
                                        + cursorPadding,
                                caretY
                                        + lineHeight
                                        + cursorPadding);
                    }

                }
                pageContext.updateBounds(PdfUtil.rectFToRect(rf));
            }
            // Reposts itself, so blinking continues every 500 ms until its callbacks are removed
            // from this handler.
            postDelayed(this, 500);
        }
    }

    /**
     * Created lazily once per editor; new Handler() binds to the looper of the thread that first
     * calls this.
     */
    public Handler getBlinkHandler()
    {
        if (blinker == null)
        {
            blinker = new CursorBlinker();
        }
        return blinker;
    }

    /**
     * Returns the same instance as getBlinkHandler.
     */
    public Handler getCaretBlinker()
    {
        return getBlinkHandler();
    }

    /**
     * Only the three names shown change the typeface; any other name leaves the paint's current
     * typeface, which for textPaint is whatever was applied last.
     */
    private void applyFont(Paint p, String font)
    {
        if ("Courier".equals(font))
        {
            p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        }
        else if ("Helvetica".equals(font))
        {
            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
        else if ("Times".equals(font))
        {
            p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        }
    }

    /**
     * 获取行高
     *
     * @param pageContext
     *            当前页面
     * @param fontName
     *            字体
     * @param fontPT
     *            字号（单位：pt）
     * @return 行高
     */
    public float measureLineHeight(PageView pageContext, String fontName, float fontPT)
    {
        // Also resets textPaint's typeface and size and stores fontMetrics for draw.
        applyFont(textPaint, fontName);
        float fontSize = mapLength(pageContext, fontPT);
        textPaint.setTextSize(fontSize);

        fontMetrics = textPaint.getFontMetrics();
        // 此处上取整, 来保证会有足够的高度来容纳文本
        int lineHeight = (int) Math.ceil((fontMetrics.descent - fontMetrics.ascent));

        // Rounded up: descent 5.2 and ascent -18.5 give 23.7, stored as 24.
        return lineHeight;
    }

    public float getLineHeight(PageView pageContext, String fontName, float fontPT)
    {
        return measureLineHeight(pageContext, fontName, fontPT);
    }

    /**
     * Converts a length by passing a square of that size through the page view's intersects and
     * reading the resulting width.
     */
    private float mapLength(PageView pageView, float length)
    {
        RectF rf = new RectF(0, 0, length, length);
        pageView.intersects(rf);
        return rf.width();
    }

    /**
     * Lets a caller restore or reset the accumulated scroll that the layout helpers apply.
     */
    public void setScrollOffset(int i)
    {
        scrollOffset = i;
    }

    public float getScrollOffset()
    {
        return scrollOffset;
    }

    /**
     * Remove all emojis from a {@link String}
     *
     * @param input {@link String} with potential emojis
     * @return input with all emojis removed
     */
    public static String stripEmoji(final String input)
    {
        // Returns the input string itself when nothing matches, without copying it.
        if (!containsEmoji(input))
        {
            return input;
        }

        // Builder is created only once a kept code point is found.
        StringBuilder sb = null;
        int len = input.length();
        for (int i = 0; i < len; i++)
        {
            // Steps by code point, so a surrogate pair is tested and copied as one unit.
            int codePoint = input.codePointAt(i);
            if (!isEmojiCodePoint(codePoint))
            {
                if (sb == null)
                {
                    sb = new StringBuilder(input.length());
                }
                sb.appendCodePoint(codePoint);
            }
            // Skips the second char of a surrogate pair, since codePointAt already read both.
            i += Character.charCount(codePoint) - 1;
        }

        // Every code point matched, so the result is the empty string.
        if (sb == null)
        {
            return "";
        }

        // No code point was dropped, so the original string is returned.
        if (sb.length() == len)
        {
            return input;
        }

        return sb.toString();
    }

    private static boolean containsEmoji(final String input)
    {
        // Steps one char at a time, so each half of a surrogate pair is also tested alone.
        int len = input.length();
        for (int i = 0; i < len; i++)
        {
            int codePoint = input.codePointAt(i);
            if (isEmojiCodePoint(codePoint))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Is code point in the emoji range?
     *
     * @param codePoint an integer value
     * @return true if this codePoint is in the emoji range
     */
    private static boolean isEmojiCodePoint(final int codePoint)
    {
        // Membership test against fixed single values and inclusive ranges; whatever it lists,
        // stripEmoji removes and containsEmoji reports.
        return
                codePoint == 0x0 ||
                        codePoint == 0x9 ||
                        codePoint == 0xA9 ||
                        codePoint == 0xAE ||
                        codePoint == 0x303D ||
                        codePoint == 0x3030 ||
                        codePoint == 0x2B55 ||
                        codePoint == 0x2B1C ||
                        codePoint == 0x2B1B ||
                        codePoint == 0x2B50 ||
                        codePoint >= 0x1F0CF && codePoint <= 0x1F6B8 ||
                        codePoint == 0xD ||
                        codePoint == 0xDE0D ||
                        codePoint >= 0x2100 && codePoint <= 0x27FF ||
                        codePoint >= 0x2B05 && codePoint <= 0x2B07 ||
                        codePoint >= 0x2934 && codePoint <= 0x2935 ||
                        codePoint >= 0x203C && codePoint <= 0x2049 ||
                        codePoint >= 0x3297 && codePoint <= 0x3299 ||
                        codePoint >= 0x1F600 && codePoint <= 0x1F64F ||
                        codePoint >= 0xDC00 && codePoint <= 0xE678;
    }

}
