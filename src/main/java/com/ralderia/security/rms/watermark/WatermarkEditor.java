/*
 * Edits one selected watermark on a page view: it paints the watermark's dashed outline, four
 * corner handles and label text, and turns touch events into moves or corner resizes. Item bounds
 * are stored unrotated. The item is shown rotated by the negative of its rotation about its
 * center, so hit tests and resizes first map screen points back through the inverse of that
 * rotation. A drag runs DOWN, MOVE, UP: DOWN picks a corner or the body and snapshots the bounds,
 * each MOVE rebuilds a preview rectangle that onDraw paints in place of the real bounds, and UP
 * writes the preview into the item and clears it. onSelect must run before the touch, draw, show
 * and reset callbacks, since they read the selected item, and onUpdate tears all of that state
 * down. A property bar offering text edit and delete follows the item's on-screen box, shifted
 * down by the toolbar height.
 */
package com.ralderia.security.rms.watermark;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.view.propertybar.PropertyBarHelper;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * One editor is bound to one WatermarkView at a time, and onTouchEvent adopts whichever view it is
 * handed. Scratch rectangles, buffers and the matrix are shared between methods, so any rectangle
 * a helper returns is overwritten by that helper's next call.
 */
public class WatermarkEditor implements WatermarkTool {
    private WatermarkView view;
    private ArrayList<Integer> menuItems;
    private PropertyBarHelper propertyBar;
    private TextPaint textPaint;
    private Paint handlePaint;
    private Paint borderPaint;
    /**
     * The one matrix used by every rotation helper. Each helper resets it first, so nothing may
     * rely on its contents after another helper has run.
     */
    private Matrix rotateMatrix;
    /**
     * Scratch x,y pair used to map a single touch point into the item's unrotated frame, for
     * hitHandle and isPointInside.
     */
    private float[] pointBuffer;
    /**
     * Scratch corner list as x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left, so indices 0-1, 2-3, 4-5 and 6-7 hold those corners.
     */
    private float[] cornerBuffer;
    /**
     * On-screen corners of the selected item, in the same order as cornerBuffer. A resize
     * overwrites the dragged pair and then maps the whole array back in place, so it is rebuilt by
     * computeRotatedCorners on every move.
     */
    private float[] rotatedCorners;
    private PointF downPoint;
    private PointF lastPoint;
    /**
     * Handle hit at ACTION_DOWN: 1 to 4 for top-left, top-right, bottom-right and bottom-left, or
     * -1 for none.
     */
    private int activeHandle;
    private WatermarkItem selected;
    /**
     * These three are static, so every editor shares them. handleRadius is rescaled by onSelect
     * and set back to 5 by onUpdate.
     */
    private static float strokeWidth = 2.0F;
    private static float handleRadius = 5.0F;
    /**
     * Half the side of the square hit area around each handle, so a handle accepts touches inside
     * a 40 by 40 box.
     */
    private static float touchSlop = 20.0F;
    /**
     * Vertical shift applied by toDisplayRect before the box is handed to the property bar.
     */
    private int toolbarHeight;
    // 1, 3, 5, 7: dragging a corner handle; 9: moving the whole box
    private int dragMode;
    /**
     * Preview bounds in the item's unrotated frame while a drag is in progress, and null
     * otherwise. A null value tells onDraw to paint the item's own bounds.
     */
    private RectF originRect;
    /**
     * Last resize result whose rotated box still fit on the page. resizeCorners falls back to it
     * when a step would leave the page.
     */
    private RectF lastValidRect;
    private RectF rotatedRect;
    private boolean dragging;
    /**
     * Axis-aligned on-screen box of the item, used only to place the property bar.
     */
    private RectF localRect;
    private RectF displayRect;
    /**
     * On-screen bounding box of the selected item: the rotated corners' extent when the item is
     * rotated, or its plain bounds otherwise.
     */
    private RectF itemBounds;
    /**
     * Shared output of computeRotatedBounds and rotatedBoundsOf; each call overwrites it.
     */
    private RectF rotatedBounds;
    /**
     * Shared output of clampToBounds, overwritten on each call.
     */
    private PointF adjustment;
    /**
     * Passed to the text edit dialog. After an edit it re-runs page placement for labels with
     * macros and then repaints.
     */
    private WatermarkListener changeListener;

    /**
     * The listener reads the view field only when it fires, which is after the constructor has
     * assigned it here.
     */
    public WatermarkEditor(WatermarkView mView) {
        activeHandle = -1;
        rotateMatrix = new Matrix();
        pointBuffer = new float[2];
        cornerBuffer = new float[8];
        rotatedCorners = new float[8];
        dragMode = -1;
        dragging = false;
        localRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
        displayRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
        rotatedBounds = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
        itemBounds = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
        adjustment = new PointF(0.0F, 0.0F);
        changeListener = new WatermarkListener() {
            @Override
            public void onWatermarkChanged(WatermarkItem wm) {
                // The item is out of the view's collection while the page host repositions it, and
                // it is put back before the repaint.
                view.getItems().remove(wm);
                // Only labels that WatermarkRenderer reports as containing macros are snapped and
                // rearranged; other edits are just re-added.
                if (WatermarkRenderer.containsMacros(wm.getLabelKey())) {
                    view.getController().getPageHost().snapPosition(wm);
                    view.getController().getPageHost().arrangeWatermark(wm);
                }

                view.getItems().add(wm);
                view.invalidate();
            }
        };
        initPaints();
        downPoint = new PointF();
        lastPoint = new PointF();
        view = mView;
        initToolbarHeight();
    }

    /**
     * The text paint starts as opaque black (the ARGB int -16777216) and is recolored per item in
     * onDraw. The border paint uses the app's dash effect for the selection outline.
     */
    private void initPaints() {
        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(-16777216);
        PathEffect e = AnnotationUtil.newDashEffect();
        borderPaint = new Paint();
        borderPaint.setPathEffect(e);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
    }

    /**
     * Besides the toolbar height, this fetches the shared property bar helper from the read
     * module's host. The tablet and phone dimension resources give different heights.
     */
    private void initToolbarHeight() {
        menuItems = new ArrayList<>();
        propertyBar = AppCore.getInstance().getReadModule().getHost().getPropertyBarHelper();
        if (AppCore.getInstance().getDisplay().isTablet()) {
            toolbarHeight = (int) AppResource.getDimension2("ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad);
        } else {
            toolbarHeight = (int) AppResource.getDimension2("ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone);
        }

    }

    /**
     * Fresh buffers and a fresh rotatedRect are made per selection. The radius is scaled for the
     * display, and the bar is placed over the item's on-screen box.
     */
    @Override
    public void onSelect(WatermarkItem wm) {
        pointBuffer = new float[2];
        cornerBuffer = new float[8];
        rotatedCorners = new float[8];
        rotatedRect = new RectF();
        selected = wm;
        activeHandle = -1;
        dragMode = -1;
        // Setting the static radius back to 5 before scaling stops repeated selections from
        // scaling an already scaled value.
        handleRadius = 5.0F;
        handleRadius = AppCore.getInstance().getDisplay().scale(handleRadius);
        view.invalidate();
        // The controller is put in mode 3 while an item is selected; onUpdate sets it back to 0.
        view.getController().setMode(3);
        // Rotations that are multiples of 360, such as 720 or -360, count as unrotated and skip
        // the corner mapping.
        if (selected.getRotation() % 360 != 0) {
            itemBounds.set(computeRotatedBounds());
        } else {
            itemBounds.set(selected.getBounds());
        }

        // Menu items and the listener are installed before setPosition, so the bar is positioned
        // with its items already in place.
        setupMenu();
        localRect.set(itemBounds);
        displayRect = toDisplayRect(localRect);
        propertyBar.setPosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                view.getController().getPageHost().getPageSize().height(), false);
    }

    /**
     * Ends editing. It clears the selection and every drag field and detaches the bar; the wm
     * argument is not read.
     */
    @Override
    public void onUpdate(WatermarkItem wm) {
        selected = null;
        activeHandle = -1;
        dragMode = -1;
        // Both statics go back to their unscaled defaults, so the next onSelect scales from 5
        // again.
        strokeWidth = 2.0F;
        handleRadius = 5.0F;
        // Detaching the listener keeps later bar clicks from reaching code that reads selected,
        // which is now null.
        propertyBar.setListener((PropertyBarHelper.PropertyItemListener) null);
        propertyBar.hide();
        view.getController().setMode(0);
        downPoint.set(0.0F, 0.0F);
        lastPoint.set(0.0F, 0.0F);
        localRect.set(0.0F, 0.0F, 0.0F, 0.0F);
        rotatedBounds.set(0.0F, 0.0F, 0.0F, 0.0F);
        itemBounds.set(0.0F, 0.0F, 0.0F, 0.0F);
        adjustment.set(0.0F, 0.0F);
        rotateMatrix.reset();
        // Clearing originRect sends the next onDraw down the path that uses the item's own bounds.
        originRect = null;
        rotatedRect = null;
        lastValidRect = null;
        view.invalidate();
    }

    /**
     * Item id 5 opens the text editor and id 2 deletes the selected watermark; clicks on any other
     * id are ignored.
     */
    private void setupMenu() {
        fillMenuItems();
        propertyBar.setItems(menuItems);
        propertyBar.setListener(new PropertyBarHelper.PropertyItemListener() {
            @Override
            public void onItemClick(int id) {
                // The dialog receives changeListener, so a confirmed edit goes through the remove,
                // reposition and re-add path.
                if (id == 5) {
                    // edit the watermark text
                    TextEditDialog dlg = new TextEditDialog(AppCore.getInstance().getReadModule().getHost().getActivity(), null, selected,
                            view.getController().getPageHost(), view.getController().getPageHost().getPageSize().width(),
                            view.getController().getPageHost().getPageSize().height(), changeListener);
                    dlg.showDialog();
                } else if (id == 2) {
                    // delete the watermark
                    view.getItems().remove(selected);
                    // After the item is removed from the view's list, the controller's selection
                    // is cleared.
                    view.getController().selectWatermark(null);
                }
            }
        });
    }

    /**
     * Copies a into the shared displayRect and shifts it down by toolbarHeight. For example, with
     * a height of 48 a box with top 100 gets top 148. The result is the field itself, so the next
     * call changes it.
     */
    private RectF toDisplayRect(RectF a) {
        displayRect.set(a);
        displayRect.offset(0.0F, toolbarHeight);
        return displayRect;
    }

    /**
     * Cleared first so a repeated onSelect does not stack duplicate ids.
     */
    private void fillMenuItems() {
        menuItems.clear();
        menuItems.add(5);
        menuItems.add(2);
    }

    /**
     * type carries MotionEvent action codes plus the custom codes 100 and 101. Returning true
     * consumes the event, and returning false leaves it for others.
     */
    @Override
    public boolean onTouchEvent(WatermarkView mvew, MotionEvent event, int type, float x, float y) {
        if (view != mvew) {
            view = mvew;
        }

        switch (type) {
            case MotionEvent.ACTION_DOWN: {
                // Touches are handled only while this editor's item is still the controller's
                // selection.
                if (selected != mvew.getController().getSelectedWatermark()) {
                    return false;
                }

                downPoint.set(x, y);
                lastPoint.set(x, y);
                activeHandle = -1;
                // Corner handles are hit-tested only when the page host reports the item as
                // drawable; otherwise only a body move can start.
                if (view.getController().getPageHost().isDrawable(selected)) {
                    activeHandle = hitHandle(selected, x, y);
                }

                // Handles 1 to 4 map to dragMode 1, 3, 5 and 7. Every branch snapshots the current
                // bounds into both originRect and lastValidRect, so the preview starts from the
                // real box.
                if (activeHandle == 1) {
                    dragging = true;
                    dragMode = 1;
                    originRect = new RectF();
                    originRect.set(selected.getBounds());
                    lastValidRect = new RectF();
                    lastValidRect.set(selected.getBounds());
                    return true;
                } else if (activeHandle == 2) {
                    dragging = true;
                    dragMode = 3;
                    originRect = new RectF();
                    originRect.set(selected.getBounds());
                    lastValidRect = new RectF();
                    lastValidRect.set(selected.getBounds());
                    return true;
                } else if (activeHandle == 3) {
                    dragging = true;
                    dragMode = 5;
                    originRect = new RectF();
                    originRect.set(selected.getBounds());
                    lastValidRect = new RectF();
                    lastValidRect.set(selected.getBounds());
                    return true;
                } else if (activeHandle == 4) {
                    dragging = true;
                    dragMode = 7;
                    originRect = new RectF();
                    originRect.set(selected.getBounds());
                    lastValidRect = new RectF();
                    lastValidRect.set(selected.getBounds());
                    return true;
                } else if (isPointInside(selected, x, y)) {
                    dragging = true;
                    dragMode = 9;
                    originRect = new RectF();
                    originRect.set(selected.getBounds());
                    lastValidRect = new RectF();
                    lastValidRect.set(selected.getBounds());
                    return true;
                } else {
                    mvew.getController().selectWatermark(null);
                    return false;
                }
            }
            case MotionEvent.ACTION_MOVE: {
                // Without an active drag on the same selection, MOVE is declined.
                if (dragging && selected == mvew.getController().getSelectedWatermark()) {
                    // The event is consumed without changes whenever either coordinate equals the
                    // last recorded point.
                    if (x == lastPoint.x || y == lastPoint.y) {
                        return true;
                    }

                    // The item's bounds do not change until UP, so each move rebuilds its corners
                    // and box from the same starting geometry.
                    if (selected.getRotation() % 360 != 0) {
                        itemBounds.set(computeRotatedBounds());
                        rotatedCorners = computeRotatedCorners();
                    } else {
                        itemBounds.set(selected.getBounds());
                    }

                    localRect.set(itemBounds);
                    PointF offset;
                    switch (dragMode) {
                        // Top-left corner: the touch becomes the box's top-left.
                        case 1:
                            localRect.left = x;
                            localRect.top = y;
                            // sort swaps edges when the corner is dragged past the opposite one,
                            // keeping left <= right and top <= bottom.
                            localRect.sort();
                            offset = clampToBounds(localRect, 0.0F);
                            AppLog.info("watermark_menu", "move : " + localRect.left + " " + localRect.top + " " + localRect.right + " " + localRect.bottom);
                            // The bar is hidden for the duration of the drag, but its position
                            // still tracks the box.
                            if (propertyBar.isShowing()) {
                                propertyBar.hide();
                                displayRect = toDisplayRect(localRect);
                                propertyBar.updatePosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                                        view.getController().getPageHost().getPageSize().height(), false);
                            }

                            lastPoint.set(x, y);
                            // Shifting the touch by the clamp offset keeps the dragged corner on
                            // the page.
                            lastPoint.offset(offset.x, offset.y);
                            // The preview is rebuilt from the original bounds plus the current
                            // touch, so it does not accumulate across moves.
                            originRect.set(selected.getBounds());
                            // For a rotated item, the dragged pair in the screen corners is
                            // replaced and resizeCorners maps the corners back to fill originRect.
                            // Unrotated items get the corner written directly.
                            if (selected.getRotation() % 360 != 0) {
                                rotatedCorners[0] = lastPoint.x;
                                rotatedCorners[1] = lastPoint.y;
                                resizeCorners(selected, rotatedCorners, dragMode);
                            } else {
                                originRect.left = lastPoint.x;
                                originRect.top = lastPoint.y;
                            }

                            originRect.sort();
                            view.invalidate();
                            break;
                        // Top-right corner: the touch becomes the box's right edge and top.
                        case 3:
                            localRect.right = x;
                            localRect.top = y;
                            localRect.sort();
                            offset = clampToBounds(localRect, 0.0F);
                            AppLog.info("watermark_menu", "move : " + localRect.left + " " + localRect.top + " " + localRect.right + " " + localRect.bottom);
                            if (propertyBar.isShowing()) {
                                propertyBar.hide();
                                displayRect = toDisplayRect(localRect);
                                propertyBar.updatePosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                                        view.getController().getPageHost().getPageSize().height(), false);
                            }

                            lastPoint.set(x, y);
                            // For example, with page width 600 and x 620, clampToBounds returns an
                            // x offset of -20 and lastPoint.x becomes 600.
                            lastPoint.offset(offset.x, offset.y);
                            originRect.set(selected.getBounds());
                            if (selected.getRotation() % 360 != 0) {
                                rotatedCorners[2] = lastPoint.x;
                                rotatedCorners[3] = lastPoint.y;
                                resizeCorners(selected, rotatedCorners, dragMode);
                            } else {
                                originRect.right = lastPoint.x;
                                originRect.top = lastPoint.y;
                            }

                            originRect.sort();
                            view.invalidate();
                            break;
                        // Bottom-right corner: the touch becomes the box's right edge and bottom.
                        case 5:
                            localRect.right = x;
                            localRect.bottom = y;
                            localRect.sort();
                            offset = clampToBounds(localRect, 0.0F);
                            AppLog.info("watermark_menu", "move : " + localRect.left + " " + localRect.top + " " + localRect.right + " " + localRect.bottom);
                            if (propertyBar.isShowing()) {
                                propertyBar.hide();
                                displayRect = toDisplayRect(localRect);
                                propertyBar.updatePosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                                        view.getController().getPageHost().getPageSize().height(), false);
                            }

                            lastPoint.set(x, y);
                            lastPoint.offset(offset.x, offset.y);
                            originRect.set(selected.getBounds());
                            if (selected.getRotation() % 360 != 0) {
                                rotatedCorners[4] = lastPoint.x;
                                rotatedCorners[5] = lastPoint.y;
                                resizeCorners(selected, rotatedCorners, dragMode);
                            } else {
                                originRect.right = lastPoint.x;
                                originRect.bottom = lastPoint.y;
                            }

                            originRect.sort();
                            view.invalidate();
                            break;
                        // Bottom-left corner: the touch becomes the box's left edge and bottom.
                        case 7:
                            localRect.left = x;
                            localRect.bottom = y;
                            localRect.sort();
                            offset = clampToBounds(localRect, 0.0F);
                            AppLog.info("watermark_menu", "move : " + localRect.left + " " + localRect.top + " " + localRect.right + " " + localRect.bottom);
                            if (propertyBar.isShowing()) {
                                propertyBar.hide();
                                displayRect = toDisplayRect(localRect);
                                propertyBar.updatePosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                                        view.getController().getPageHost().getPageSize().height(), false);
                            }

                            lastPoint.set(x, y);
                            lastPoint.offset(offset.x, offset.y);
                            originRect.set(selected.getBounds());
                            if (selected.getRotation() % 360 != 0) {
                                rotatedCorners[6] = lastPoint.x;
                                rotatedCorners[7] = lastPoint.y;
                                resizeCorners(selected, rotatedCorners, dragMode);
                            } else {
                                originRect.left = lastPoint.x;
                                originRect.bottom = lastPoint.y;
                            }

                            originRect.sort();
                            view.invalidate();
                            break;
                        case 9:
                            // The shift is measured from downPoint and applied to the unchanged
                            // starting box, so it is the total displacement. For example, down at
                            // (100,100) and a move to (130,90) shift the box by (30,-10).
                            localRect.offset(x - downPoint.x, y - downPoint.y);
                            // clampToBounds moves only the violating edge, but its offset trims
                            // the delta. For example, a box with left 10 shifted by -30 reaches
                            // -20 and gets an offset of 20, so the item moves by -10 and stops at
                            // left 0.
                            offset = clampToBounds(localRect, 0.0F);
                            AppLog.info("watermark_menu", "move : " + localRect.left + " " + localRect.top + " " + localRect.right + " " + localRect.bottom);
                            if (propertyBar.isShowing()) {
                                propertyBar.hide();
                                displayRect = toDisplayRect(localRect);
                                propertyBar.updatePosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                                        view.getController().getPageHost().getPageSize().height(), false);
                            }

                            lastPoint.set(x, y);
                            lastPoint.offset(offset.x, offset.y);
                            originRect.set(selected.getBounds());
                            if (selected.getRotation() % 360 != 0) {
                                // For a rotated item, all four screen corners are translated and
                                // mapped back to the unrotated frame to set originRect.
                                moveCorners(selected, rotatedCorners, lastPoint.x - downPoint.x, lastPoint.y - downPoint.y);
                            } else {
                                originRect.offset(lastPoint.x - downPoint.x, lastPoint.y - downPoint.y);
                            }

                            view.invalidate();
                    }

                    return true;
                }

                return false;
            }
            // Commits the preview and restores the idle state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The preview rectangle is passed through the page host's measureText, and the
                // result becomes the item's stored bounds.
                originRect = view.getController().getPageHost().measureText(selected, originRect);
                selected.setBounds(originRect);
                // The bar box is recomputed from the new bounds.
                if (selected.getRotation() % 360 != 0) {
                    itemBounds.set(computeRotatedBounds());
                } else {
                    itemBounds.set(selected.getBounds());
                }

                localRect.set(itemBounds);
                displayRect = toDisplayRect(localRect);
                // The bar is repositioned with updatePosition when it is showing; a bar hidden
                // during the drag gets setPosition instead.
                if (propertyBar.isShowing()) {
                    propertyBar.updatePosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                            view.getController().getPageHost().getPageSize().height(), false);
                } else {
                    propertyBar.setPosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                            view.getController().getPageHost().getPageSize().height(), false);
                }

                // Clearing the drag fields and originRect returns onDraw to the committed bounds.
                dragging = false;
                downPoint.set(0.0F, 0.0F);
                lastPoint.set(0.0F, 0.0F);
                dragMode = -1;
                originRect = null;
                lastValidRect = null;
                view.invalidate();
                return true;
            }
            default: {
                switch (type) {
                    // Custom codes 100 and 101 always consume the event. For the current
                    // selection, a point inside keeps it and a point outside clears it; otherwise
                    // the controller's own selection is selected again.
                    case 100:
                    case 101:
                        if (selected == mvew.getController().getSelectedWatermark()) {
                            if (isPointInside(selected, x, y)) {
                                return true;
                            }

                            mvew.getController().selectWatermark(null);
                            return true;
                        }

                        mvew.getController().selectWatermark(mvew.getController().getSelectedWatermark());
                        return true;
                    default:
                        return false;
                }
            }
        }
    }

    /**
     * Translates every x by dx and every y by dy in place, maps the corners back to the unrotated
     * frame, and takes originRect from the top-left pair, the top-right x and the bottom-right y.
     */
    private RectF moveCorners(WatermarkItem wm, float[] cs, float dx, float dy) {
        int tnum;
        for (tnum = 0; tnum < cs.length; tnum += 2) {
            cs[tnum] += dx;
        }

        for (tnum = 1; tnum < cs.length; tnum += 2) {
            cs[tnum] += dy;
        }

        // setRotate with the negated rotation followed by invert gives the reverse of the display
        // rotation, which turns screen corners back into item coordinates.
        rotateMatrix.reset();
        rotateMatrix.setRotate(-selected.getRotation(), selected.getCenter().x, selected.getCenter().y);
        rotateMatrix.invert(rotateMatrix);
        rotateMatrix.mapPoints(cs);
        originRect.set(cs[0], cs[1], cs[2], cs[5]);
        return originRect;
    }

    /**
     * Builds the resized box from the corners after mapping them back to item coordinates. Each
     * mode takes the dragged corner's coordinates plus the untouched edges: mode 1 uses top-left
     * with the right x and bottom y, mode 3 takes top from the top-right y, mode 5 uses
     * bottom-right, and mode 7 uses the bottom-left pair with the top y and right x.
     */
    private RectF resizeCorners(WatermarkItem wm, float[] cs, int mode) {
        rotateMatrix.reset();
        rotateMatrix.setRotate(-selected.getRotation(), selected.getCenter().x, selected.getCenter().y);
        rotateMatrix.invert(rotateMatrix);
        rotateMatrix.mapPoints(cs);
        if (mode == 1) {
            rotatedRect.set(cs[0], cs[1], cs[2], cs[5]);
        } else if (mode == 3) {
            rotatedRect.set(cs[0], cs[3], cs[2], cs[5]);
        } else if (mode == 5) {
            rotatedRect.set(cs[0], cs[1], cs[4], cs[5]);
        } else if (mode == 7) {
            rotatedRect.set(cs[6], cs[1], cs[2], cs[7]);
        }

        // keep the last rectangle whose rotated bounds still fit on the page
        RectF rotatedBounds = rotatedBoundsOf(rotatedRect);
        // The rotated box is truncated to ints for Rect.contains. A rejected step leaves the
        // preview at lastValidRect, so the box stops at the page edge instead of crossing it.
        if (view.getController().getPageHost().getPageSize().contains((int) rotatedBounds.left, (int) rotatedBounds.top, (int) rotatedBounds.right, (int) rotatedBounds.bottom)) {
            originRect.set(rotatedRect);
            lastValidRect.set(rotatedRect);
        } else {
            originRect.set(lastValidRect);
        }

        return originRect;
    }

    /**
     * Rotates the four bound corners into screen space and copies them into rotatedCorners. Later
     * in-place edits to that array therefore leave cornerBuffer free for the other helpers.
     */
    private float[] computeRotatedCorners() {
        rotateMatrix.reset();
        rotateMatrix.setRotate(-selected.getRotation(), selected.getCenter().x, selected.getCenter().y);
        cornerBuffer[0] = selected.getBounds().left;
        cornerBuffer[1] = selected.getBounds().top;
        cornerBuffer[2] = selected.getBounds().right;
        cornerBuffer[3] = selected.getBounds().top;
        cornerBuffer[4] = selected.getBounds().right;
        cornerBuffer[5] = selected.getBounds().bottom;
        cornerBuffer[6] = selected.getBounds().left;
        cornerBuffer[7] = selected.getBounds().bottom;
        rotateMatrix.mapPoints(cornerBuffer);

        for (int tnum = 0; tnum < cornerBuffer.length; ++tnum) {
            rotatedCorners[tnum] = cornerBuffer[tnum];
        }

        return rotatedCorners;
    }

    /**
     * Returns the screen bounding box of the rotated bounds. For example, a box from (0,0) to
     * (100,50) turned 90 degrees about (50,25) yields (25,-25,75,75).
     */
    private RectF computeRotatedBounds() {
        rotateMatrix.reset();
        rotateMatrix.setRotate(-selected.getRotation(), selected.getCenter().x, selected.getCenter().y);
        cornerBuffer[0] = selected.getBounds().left;
        cornerBuffer[1] = selected.getBounds().top;
        cornerBuffer[2] = selected.getBounds().right;
        cornerBuffer[3] = selected.getBounds().top;
        cornerBuffer[4] = selected.getBounds().right;
        cornerBuffer[5] = selected.getBounds().bottom;
        cornerBuffer[6] = selected.getBounds().left;
        cornerBuffer[7] = selected.getBounds().bottom;
        rotateMatrix.mapPoints(cornerBuffer);
        // These seeds are real corner values, and both loops scan all four corners, so the seeds
        // cannot end up outside the true extent.
        float minx = cornerBuffer[0];
        float miny = cornerBuffer[1];
        float maxx = cornerBuffer[2];
        float maxy = cornerBuffer[5];

        int tnum;
        for (tnum = 0; tnum < cornerBuffer.length; tnum += 2) {
            minx = Math.min(minx, cornerBuffer[tnum]);
            maxx = Math.max(maxx, cornerBuffer[tnum]);
        }

        for (tnum = 1; tnum < cornerBuffer.length; tnum += 2) {
            miny = Math.min(miny, cornerBuffer[tnum]);
            maxy = Math.max(maxy, cornerBuffer[tnum]);
        }

        rotatedBounds.set(minx, miny, maxx, maxy);
        return rotatedBounds;
    }

    /**
     * Same as computeRotatedBounds but for any rectangle. It still pivots on the selected item's
     * center and rotation and writes the shared rotatedBounds field.
     */
    private RectF rotatedBoundsOf(RectF rect) {
        rotateMatrix.reset();
        rotateMatrix.setRotate(-selected.getRotation(), selected.getCenter().x, selected.getCenter().y);
        cornerBuffer[0] = rect.left;
        cornerBuffer[1] = rect.top;
        cornerBuffer[2] = rect.right;
        cornerBuffer[3] = rect.top;
        cornerBuffer[4] = rect.right;
        cornerBuffer[5] = rect.bottom;
        cornerBuffer[6] = rect.left;
        cornerBuffer[7] = rect.bottom;
        rotateMatrix.mapPoints(cornerBuffer);
        float minx = cornerBuffer[0];
        float miny = cornerBuffer[1];
        float maxx = cornerBuffer[2];
        float maxy = cornerBuffer[5];

        int tnum;
        for (tnum = 0; tnum < cornerBuffer.length; tnum += 2) {
            minx = Math.min(minx, cornerBuffer[tnum]);
            maxx = Math.max(maxx, cornerBuffer[tnum]);
        }

        for (tnum = 1; tnum < cornerBuffer.length; tnum += 2) {
            miny = Math.min(miny, cornerBuffer[tnum]);
            maxy = Math.max(maxy, cornerBuffer[tnum]);
        }

        rotatedBounds.set(minx, miny, maxx, maxy);
        return rotatedBounds;
    }

    /**
     * Returns 1 to 4 for the handle under the point, or -1. For example, with bounds
     * (100,100,200,150), radius 5 and stroke 2, the top-left handle sits at (94,94), so a touch at
     * (110,110) falls in its ±20 box and returns 1.
     */
    private int hitHandle(WatermarkItem wm, float x, float y) {
        AppLog.info("ctrl", "x :" + x + "  y :" + y);
        float xpos = x;
        float ypos = y;
        PointF[] handles;
        // For a rotated item, the touch is turned back into item coordinates so it can be compared
        // with the unrotated handle positions.
        if (wm.getRotation() % 360 != 0) {
            rotateMatrix.reset();
            rotateMatrix.setRotate(-wm.getRotation(), wm.getCenter().x, wm.getCenter().y);
            pointBuffer[0] = x;
            pointBuffer[1] = y;
            rotateMatrix.invert(rotateMatrix);
            rotateMatrix.mapPoints(pointBuffer);
            xpos = pointBuffer[0];
            ypos = pointBuffer[1];
            AppLog.info("R_EH_RotatePoint", "X=" + xpos + " , Y=" + ypos);
        }

        handles = getHandlePoints(wm.getBounds());
        int index = -1;
        RectF rect = new RectF();

        // The loop does not stop at the first hit, so when hit boxes overlap on a small item the
        // later handle wins.
        for (int tnum = 0; tnum < handles.length; ++tnum) {
            rect.set(handles[tnum].x, handles[tnum].y, handles[tnum].x, handles[tnum].y);
            rect.inset(-touchSlop, -touchSlop);
            if (rect.contains(xpos, ypos)) {
                index = tnum + 1;
            }
        }

        AppLog.info("rms_w_curClt:", " " + index);
        return index;
    }

    /**
     * The point is mapped into the item's unrotated frame and tested against its bounds, so it
     * follows the rotated box's true shape rather than its bounding box.
     */
    public boolean isPointInside(WatermarkItem wm, float x, float y) {
        float xpos = x;
        float ypos = y;
        if (wm.getRotation() % 360 != 0) {
            rotateMatrix.reset();
            rotateMatrix.setRotate(-wm.getRotation(), wm.getCenter().x, wm.getCenter().y);
            pointBuffer[0] = x;
            pointBuffer[1] = y;
            rotateMatrix.invert(rotateMatrix);
            rotateMatrix.mapPoints(pointBuffer);
            xpos = pointBuffer[0];
            ypos = pointBuffer[1];
            AppLog.info("R_EH_RotatePoint", "X=" + xpos + " , Y=" + ypos);
        }

        return wm.getBounds().contains(xpos, ypos);
    }

    // Clamps the rectangle to the page and returns how far it had to be shifted
    private PointF clampToBounds(RectF a, float border) {
        float xOffset = 0.0F;
        float yOffset = 0.0F;
        AppLog.info("--WatermarkBox", "left:" + a.left + "top:" + a.top
                + "right:" + a.right + "bottom:" + a.bottom);
        // The int cast truncates toward zero, so a left of -0.5 is not clamped. A left of -10 with
        // border 0 gives an x offset of 10.
        if ((int) a.left < border) {
            xOffset = -a.left + border;
            a.left = border;
        }

        if ((int) a.top < border) {
            yOffset = -a.top + border;
            a.top = border;
        }

        // When both left and right are out of range, the right check runs last and its offset
        // replaces the left one.
        if ((int) a.right > view.getController().getPageHost().getPageSize().width() - border) {
            xOffset = view.getController().getPageHost().getPageSize().width() - a.right - border;
            a.right = view.getController().getPageHost().getPageSize().width() - border;
        }

        if ((int) a.bottom > view.getController().getPageHost().getPageSize().height() - border) {
            yOffset = view.getController().getPageHost().getPageSize().height() - a.bottom - border;
            a.bottom = view.getController().getPageHost().getPageSize().height() - border;
        }

        adjustment.set(xOffset, yOffset);
        AppLog.info("--WM-mAdjustPointF", "x:" + adjustment.x + "y:" + adjustment.y);
        return adjustment;
    }

    /**
     * During a drag it paints originRect and pivots on the selected item's center; otherwise it
     * paints the item's bounds and pivots on its own center. The canvas rotation matches the
     * rotation used to compute screen corners.
     */
    @Override
    public void onDraw(Canvas canvas, WatermarkItem wm) {
        canvas.save();
        if (originRect != null) {
            if (wm.getRotation() % 360 != 0) {
                canvas.rotate(-wm.getRotation(), selected.getCenter().x, selected.getCenter().y);
            }

            // Drawable items get handles and a gapped outline; other items get a plain closed
            // outline with no handles.
            if (view.getController().getPageHost().isDrawable(wm)) {
                drawHandles(canvas, originRect, wm.getColor());
                drawOutline(canvas, originRect, wm.getColor(), true);
            } else {
                drawOutline(canvas, originRect, wm.getColor(), false);
            }
        } else {
            if (wm.getRotation() % 360 != 0) {
                canvas.rotate(-wm.getRotation(), wm.getCenter().x, wm.getCenter().y);
            }

            if (view.getController().getPageHost().isDrawable(selected)) {
                drawHandles(canvas, wm.getBounds(), wm.getColor());
                drawOutline(canvas, wm.getBounds(), wm.getColor(), true);
            } else {
                drawOutline(canvas, wm.getBounds(), wm.getColor(), false);
            }
        }

        // The text size is the font size in view pixels.
        textPaint.setTextSize(wm.getTextSize());
        view.getController().getPageHost().applyTypeface(textPaint, wm.getFontName());
        // setColor also sets alpha, so the opacity has to be applied after it.
        textPaint.setColor(wm.getColor());
        textPaint.setAlpha(PdfUtil.percentToAlpha(wm.getOpacity()));
        // The label wraps at the box width, rounded up, and is drawn from the box's top-left
        // inside the rotated canvas, so the text turns with the outline.
        if (originRect != null) {
            DynamicLayout text = new DynamicLayout(wm.getLabelKey(), textPaint,
                    (int) Math.ceil(originRect.width()),
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            canvas.translate(originRect.left, originRect.top);
            text.draw(canvas);
        } else {
            DynamicLayout text = new DynamicLayout(wm.getLabelKey(), textPaint,
                    (int) Math.ceil(wm.getBounds().width()),
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            canvas.translate(wm.getBounds().left, wm.getBounds().top);
            text.draw(canvas);
        }

        // Restoring undoes both the rotation and the translation before the next item is drawn.
        canvas.restore();
    }

    @Override
    public void onShow() {
        if (selected.getRotation() % 360 != 0) {
            itemBounds.set(computeRotatedBounds());
        } else {
            itemBounds.set(selected.getBounds());
        }

        localRect.set(itemBounds);
        displayRect = toDisplayRect(localRect);
        propertyBar.updatePosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                view.getController().getPageHost().getPageSize().height(), false);
    }

    @Override
    public void onHide() {
        propertyBar.hide();
    }

    @Override
    public void onReset() {
        if (selected.getRotation() % 360 != 0) {
            itemBounds.set(computeRotatedBounds());
        } else {
            itemBounds.set(selected.getBounds());
        }

        localRect.set(itemBounds);
        displayRect = toDisplayRect(localRect);
        propertyBar.setPosition(displayRect, view.getController().getPageHost().getPageSize().width(),
                view.getController().getPageHost().getPageSize().height(), false);
    }

    /**
     * Each handle is a white filled circle with an outline in the item color. A white item color
     * (-1) gets an opaque black outline so the handle stays visible.
     */
    private void drawHandles(Canvas canvas, RectF rect, int color) {
        PointF[] handles = getHandlePoints(rect);
        handlePaint.setStrokeWidth(strokeWidth);
        PointF[] arr = handles;
        int len = handles.length;

        for (int i = 0; i < len; ++i) {
            PointF pt = arr[i];
            handlePaint.setColor(-1);
            handlePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pt.x, pt.y, handleRadius, handlePaint);
            if (color == -1) {
                handlePaint.setColor(-16777216);
            } else {
                handlePaint.setColor(color);
            }

            handlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(pt.x, pt.y, handleRadius, handlePaint);
        }

    }

    /**
     * Reused on every draw. getHandlePoints overwrites handleRect on each call.
     */
    Path outlinePath = new Path();
    RectF handleRect = new RectF();

    /**
     * The color rule matches drawHandles: white becomes opaque black.
     */
    private void drawOutline(Canvas canvas, RectF rect, int color, boolean isOnPage) {
        PointF[] handles = getHandlePoints(rect);
        borderPaint.setStrokeWidth(strokeWidth);
        if (color == -1) {
            borderPaint.setColor(-16777216);
        } else {
            borderPaint.setColor(color);
        }

        outlinePath.reset();
        // Each side stops handleRadius short of the two handle centers, which equals the circle
        // radius, so the dashes end at the circles' edges.
        if (isOnPage) {
            // leave gaps around the corner handles
            addLine(outlinePath, handles[0].x + handleRadius, handles[0].y, handles[1].x - handleRadius, handles[1].y);
            addLine(outlinePath, handles[1].x, handles[1].y + handleRadius, handles[2].x, handles[2].y - handleRadius);
            addLine(outlinePath, handles[2].x - handleRadius, handles[2].y, handles[3].x + handleRadius, handles[3].y);
            addLine(outlinePath, handles[3].x, handles[3].y - handleRadius, handles[0].x, handles[0].y + handleRadius);
        } else {
            addLine(outlinePath, handles[0].x, handles[0].y, handles[1].x, handles[1].y);
            addLine(outlinePath, handles[1].x, handles[1].y, handles[2].x, handles[2].y);
            addLine(outlinePath, handles[2].x, handles[2].y, handles[3].x, handles[3].y);
            addLine(outlinePath, handles[3].x, handles[3].y, handles[0].x, handles[0].y);
        }

        canvas.drawPath(outlinePath, borderPaint);
    }

    /**
     * Each side begins its own contour with moveTo, so the sides are never joined and the corner
     * gaps stay open.
     */
    private void addLine(Path path, float x1, float y1, float x2, float y2) {
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
    }

    /**
     * Sorts the passed rectangle in place, then pushes the corners outward by radius plus half the
     * stroke so the circles sit just outside the box. For example, bounds (100,100,200,150) give
     * handles at (94,94), (206,94), (206,156) and (94,156). A new array is returned on each call.
     */
    private PointF[] getHandlePoints(RectF rect) {
        rect.sort();
        handleRect.set(rect);
        handleRect.inset(-handleRadius - strokeWidth / 2.0F, -handleRadius - strokeWidth / 2.0F);
        PointF[] handles = new PointF[]{new PointF(handleRect.left, handleRect.top), new PointF(handleRect.right, handleRect.top), new PointF(handleRect.right, handleRect.bottom), new PointF(handleRect.left, handleRect.bottom)};
        return handles;
    }
}
