/*
 * Feeds a ListView with rows of page thumbnails laid out as a grid. getCount derives the column
 * count, row count and side margins from the view width, and each row reads those adapter fields.
 * getView resets a recycled row, then binds it. Binding adds an image and a page-number label per
 * page and submits a DrawPageTask for each. The finished bitmap goes into the matching image, and
 * taps report the flat page index to the page view's layout listener.
 */
package com.ralderia.doc.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

class PageThumbnailAdapter extends BaseAdapter {

    /**
     * One list row; images, labels and pending render tasks are kept in parallel by slot.
     */
    class ThumbnailRow extends ViewGroup {

        /**
         * Holds the row position given to reset and bind; flat page numbers are pageIndex *
         * columnCount + slot.
         */
        private int pageIndex;
        private ArrayList<ImageView> images;
        private ArrayList<TextView> labels;
        private ArrayList<ViewTask> tasks;
        private Paint paint;

        protected ThumbnailRow(Context context) {
            super(context);

            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(AppResource.resolveResourceId(AppResource.R2.color,
                    "ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);

            images = new ArrayList<ImageView>();
            labels = new ArrayList<TextView>();
            tasks = new ArrayList<ViewTask>();
        }

        /**
         * Withdraws this row's outstanding render tasks from the engine, so a recycled row drops
         * requests for pages it showed before.
         */
        protected void reset(int pageIndex) {
            this.removeAllViews();

            this.pageIndex = pageIndex;
            images.clear();
            labels.clear();

            for (ViewTask task : tasks) {
                taskManager.removeTask(task);
            }
            tasks.clear();

        }

        /**
         * Adds one slot per page and stops at the last page; with 6 columns and 20 pages, row 3
         * covers only pages 18 and 19.
         */
        protected void bind(int absoluteRow) {
            this.pageIndex = absoluteRow;
            int page = 0;
            for (int j = 0; j < columnCount; j++) {
                page = absoluteRow * columnCount + j;

                if (page >= document.getPageCount()) {
                    break;
                }

                final int slotIndex = j;
                ImageView image = new ImageView(context);
                image.setBackgroundColor(Color.WHITE);
                images.add(image);
                addView(image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Computed at tap time from the current row and the captured slot, so it
                        // follows a rebind.
                        int index = pageIndex * columnCount + slotIndex;
                        pageView.getLayout().listener.onPageSelected(index);
                    }
                });

                TextView label = new TextView(context);
                label.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable,
                        "_50000_round_gray_bg", R.drawable._50000_round_gray_bg));
                label.setTextColor(Color.WHITE);
                label.setAlpha(0.5f);
                label.setGravity(Gravity.CENTER);
                label.setText("" + ((pageIndex * columnCount) + j + 1));
                labels.add(label);
                addView(label);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = pageIndex * columnCount + slotIndex;
                        pageView.getLayout().listener.onPageSelected(index);
                    }
                });

                // Requests a render of the page into a thumbWidth by thumbHeight area; the result
                // arrives in onFinished below.
                DrawPageTask task = new DrawPageTask(taskManager, document, page,
                        1, 0, 0, new Rect(0, 0, thumbWidth, thumbHeight), new Point(thumbWidth,
                                thumbHeight), 8, 0, 0, 0, null, new ViewTask.TaskListener() {
                    @Override
                    public void onFinished(ViewTask task) {
                        tasks.remove(task);
                        if (pageIndex < 0) {
                            return;
                        }
                        DrawPageTask dt = (DrawPageTask) task;
                        if (dt.isDone() && !dt.isCancelled()) {
                            // Turns the task's page back into a slot in this row; the bounds check
                            // drops a bitmap whose page no longer fits the row's current images.
                            int idx = dt.pageIndex - (columnCount * pageIndex);
                            if (idx >= 0 && idx < images.size()) {
                                images.get(idx).setImageBitmap(dt.bitmap);
                                invalidate();
                            }
                        }
                    }
                });

                taskManager.submitTask(task);
                tasks.add(task);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int specModeW = MeasureSpec.getMode(widthMeasureSpec);
            int specModeH = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize;
            int heightSize;

            // An unspecified width falls back to the page view's width, and an unspecified height
            // falls back to one thumbnail plus top and bottom padding.
            if (specModeW != MeasureSpec.UNSPECIFIED) {
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                widthSize = pageView.getWidth();
            }

            if (specModeH != MeasureSpec.UNSPECIFIED) {
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                heightSize = thumbHeight + verticalPadding * 2;
            }

            setMeasuredDimension(widthSize, heightSize);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Slot i starts at margin + (margin + thumbWidth) * i; with margin 10, width 168 and
            // height 240, slot 1 spans x 188 to 356 and y 10 to 250.
            for (int i = images.size() - 1; i >= 0; i--) {
                int left = horizontalMargin + (horizontalMargin + thumbWidth) * i;
                int top = verticalPadding;
                int right = horizontalMargin + (horizontalMargin + thumbWidth) * i + thumbWidth;
                int bottom = verticalPadding + thumbHeight;

                images.get(i).layout(left, top, right, bottom);

                // The label is a square a third of the thumbnail width, centred and ending 2
                // pixels above the image bottom; in slot 1 it spans x 244 to 300 and y 220 to 248.
                int space = (right - left) / 3 / 2;
                TextView label = labels.get(i);
                int xPos = (left + right) / 2;
                int yPos = bottom - 2;
                label.layout(xPos - space, yPos - space, xPos + space, yPos);

            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }

    }

    private Context context;
    private DocViewImpl pageView;
    private int viewWidth;
    private DocumentEngine taskManager;
    private RenderDocument document;

    private int columnCount;
    private int rowCount;
    private int itemSpacing;
    private int verticalPadding;
    private int horizontalMargin;

    private int thumbWidth;
    private int thumbHeight;

    protected PageThumbnailAdapter(Context context, DocViewImpl pageView, DocumentEngine taskManager,
                                   RenderDocument document) {
        this.context = context;
        this.pageView = pageView;
        this.taskManager = taskManager;
        this.document = document;
        this.viewWidth = this.pageView.getWidth();

        this.columnCount = 1;
        this.rowCount = 0;
        this.itemSpacing = 10;
        this.verticalPadding = 10;
        this.horizontalMargin = 10;

        // Thumbnail size scales with screen density, and 240 dpi is used when the display reports
        // zero; at 240 dpi emSize is 48, giving 168 by 240 pixels.
        float screenDpi = AppCore.getInstance().getDisplay().getScreenDpi();
        if (screenDpi == 0) {
            screenDpi = 240;
        }
        float emSize = screenDpi / 5;
        this.thumbWidth = (int) (emSize * 3.5f);
        this.thumbHeight = (int) (emSize * 5f);

    }

    /**
     * Only the width is stored; the new columns take effect when getCount next runs after
     * notifyDataSetChanged.
     */
    protected void setViewWidth(int w, int h) {
        this.viewWidth = w;
    }

    @Override
    public int getCount() {

        int pageCount = document.getPageCount();
        // Side effect: columnCount, rowCount and horizontalMargin are refreshed here, so layout
        // depends on getCount running after a width change. A width below one thumbnail plus
        // spacing still gives one column.
        columnCount = Math.max(1, viewWidth / (thumbWidth + itemSpacing));
        // Ceiling division: at width 1080, 1080 / (168 + 10) gives 6 columns, and 20 pages give
        // (20 + 5) / 6 = 4 rows.
        rowCount = (pageCount + columnCount - 1) / columnCount;
        // Spreads the leftover width evenly into columnCount + 1 gaps: (1080 - 6 * 168) / 7 = 10
        // pixels.
        horizontalMargin = (viewWidth - (columnCount * thumbWidth)) / (columnCount + 1);
        return rowCount;

    }

    public int getColumnCount() {
        return viewWidth / (thumbWidth + itemSpacing);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row gets the parent's width and one thumbnail height plus padding as its minimum
        // size.
        ThumbnailRow view = (ThumbnailRow) convertView;
        if (view == null) {
            view = new ThumbnailRow(context);
            view.setMinimumWidth(parent.getWidth());
            view.setMinimumHeight(thumbHeight + verticalPadding * 2);
        }
        // Reset must come before bind, since bind appends to the row's lists and children instead
        // of replacing them.
        view.reset(position);
        view.bind(position);
        view.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color,
                "ui_color_grey_ffe1e1e1", R.color.ui_color_grey_ffe1e1e1));
        return view;
    }

}
