/*
 * Builds a toolbar from a RelativeLayout root holding three LinearLayout sections: left or top,
 * center, and right or bottom. Each section is mirrored by a list of items kept sorted by tag.
 * Adding an item updates its list, then clears and re-adds that section's views using LayoutParams
 * cached in fields. applyOrientation creates those params, reuses them unless layoutDirty is set,
 * and re-adds every section. In full-width mode only the center is used, and each layout pass of
 * the root recomputes center spacing from the bar's real length.
 */
package com.ralderia.view.toolbar.imp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TB_DefaultBar implements ITB_BaseBar {
    /**
     * toolbarHeight, defaultBarSize, buttonInterval and horzMargin are replaced with resource
     * values by loadDimensions before the constructor reads them.
     */
    protected int toolbarHeight = 60;
    protected int defaultBarSize = 60;
    protected int barThickness;
    /**
     * -1 equals ViewGroup.LayoutParams.MATCH_PARENT. A constructor length of 0 keeps it because
     * dpToPx passes non-positive values through, so the bar then fills its parent along its
     * length.
     */
    protected int barLength = -1;
    protected int buttonInterval = 20;
    protected int horzMargin = 20;
    protected int orientation;
    /**
     * Padding at each end of the center section in full-width mode. computeSpacing sets it and
     * distributeCenterItems applies it.
     */
    protected int centerSpacing = 20;
    /**
     * Set by setHeight. It makes applyOrientation rebuild every cached params object with the
     * current sizes, and is cleared at the end of that call.
     */
    private boolean layoutDirty = false;
    protected boolean fullWidthMode = false;
    /**
     * When true, each addItem gives every item of that section the largest measured width and
     * height found among them.
     */
    protected boolean equalizeItemSize = false;
    protected boolean isPad = false;
    protected TB_BarRelativeLayout rootLayout;
    protected LinearLayout leftLayout;
    protected LinearLayout centerLayout;
    protected LinearLayout rightLayout;
    /**
     * Root and section params for each orientation. applyOrientation creates them once and
     * rebuilds them only when layoutDirty is set.
     */
    protected RelativeLayout.LayoutParams barParams;
    protected RelativeLayout.LayoutParams barParamsVertical;
    protected RelativeLayout.LayoutParams leftParams;
    protected RelativeLayout.LayoutParams leftParamsVertical;
    protected RelativeLayout.LayoutParams centerParams;
    protected RelativeLayout.LayoutParams centerParamsVertical;
    protected RelativeLayout.LayoutParams rbParams;
    protected RelativeLayout.LayoutParams rbParamsVertical;
    protected ArrayList<ITB_BaseItem> leftItems;
    protected ArrayList<ITB_BaseItem> centerItems;
    protected ArrayList<ITB_BaseItem> rightItems;
    /**
     * Item params are shared by all views of a section, so setMargins on one of them changes every
     * gap in that section at once.
     */
    protected LinearLayout.LayoutParams leftItemParams;
    protected LinearLayout.LayoutParams leftItemParamsVertical;
    protected LinearLayout.LayoutParams centerItemParams;
    protected LinearLayout.LayoutParams rbHorizontalParams;
    protected LinearLayout.LayoutParams rbVerticalParams;
    /**
     * Params without a margin, given to the last left or center item so no gap trails it. It is
     * recreated for the current orientation by applyOrientation and setFullWidthMode.
     */
    protected LinearLayout.LayoutParams lastItemParams;
    protected LinearLayout.LayoutParams centerVerticalParams;
    /**
     * Set by setCustomView; the next addItem removes it from the root.
     */
    protected View customView;
    protected ItemTagComparator tagComparator;

    /**
     * A barThickness of 0 selects the resource toolbar height for either orientation, because
     * loadDimensions copies it into defaultBarSize. A barLength of 0 keeps -1, which is
     * MATCH_PARENT.
     */
    protected TB_DefaultBar(Context context, int orientation, int barLength, int barThickness, boolean fullWidthMode) {
        // isPad must be set before loadDimensions, which picks the toolbar height from it.
        if (isPad()) {
            this.isPad = true;
        } else {
            this.isPad = false;
        }
        loadDimensions();
        if (barThickness != 0) {
            this.barThickness = barThickness;
        } else if (orientation == LinearLayout.HORIZONTAL) {
            this.barThickness = adjustPixels(toolbarHeight);
        } else {
            this.barThickness = adjustPixels(defaultBarSize);
        }
        if (barLength != 0) {
            this.barLength = barLength;
        } else {
            this.barLength = dpToPx(this.barLength);
        }
        // adjustPixels is identity in this class, so these keep their resource pixel values.
        this.buttonInterval = adjustPixels(buttonInterval);
        this.horzMargin = adjustPixels(horzMargin);
        this.fullWidthMode = fullWidthMode;
        this.orientation = orientation;
        // The root receives this bar so its measure and layout passes call back into onBarMeasured
        // and onBarLayout.
        rootLayout = new TB_BarRelativeLayout(context, this);
        leftLayout = new LinearLayout(context);
        // Ids are required because the center params place the center section relative to the
        // other two sections by id (RIGHT_OF/LEFT_OF or BELOW/ABOVE).
        leftLayout.setId(AppResource.resolveResourceId(AppResource.R2.id, "toolbar_lt_layout_id", R.id.toolbar_lt_layout_id));
        centerLayout = new LinearLayout(context);
        centerLayout.setId(AppResource.resolveResourceId(AppResource.R2.id, "toolbar_center_layout_id", R.id.toolbar_center_layout_id));
        rightLayout = new LinearLayout(context);
        rightLayout.setId(AppResource.resolveResourceId(AppResource.R2.id, "toolbar_rb_layout_id", R.id.toolbar_rb_layout_id));
        rootLayout.addView(leftLayout);
        rootLayout.addView(centerLayout);
        rootLayout.addView(rightLayout);
        leftItems = new ArrayList();
        centerItems = new ArrayList();
        rightItems = new ArrayList();
        // The three lists must exist before this call, since applyOrientation re-adds each list to
        // its section.
        applyOrientation(orientation);
        tagComparator = new ItemTagComparator();
    }

    public TB_DefaultBar(Context context) {
        this(context, LinearLayout.HORIZONTAL, 0, 0, false);
    }

    public TB_DefaultBar(Context context, int orientation) {
        this(context, orientation, 0, 0, false);
    }

    protected boolean isPad() {
        return AppCore.getInstance().getDisplay().isPad();
    }

    @Override
    public void addItem(ITB_BaseItem item, ITB_BaseBar.TB_Position position) {
        if (item == null) {
            return;
        }
        if (customView != null) {
            rootLayout.removeView(customView);
            customView = null;
        }
        // In full-width mode the position argument is ignored and the item always goes to the
        // center section.
        if (fullWidthMode) {
            if (centerItems.contains(item)) {
                return;
            }
            addItemSorted(item, centerItems);
            equalizeItemSizes(centerItems);
            if (orientation == LinearLayout.HORIZONTAL) {
                // With no fixed length (barLength <= 0, such as the MATCH_PARENT default) the
                // plain button gap is used.
                if (barLength <= 0) {
                    centerItemParams.setMargins(0, 0, buttonInterval, 0);
                    addItemsToLayout(centerItems, centerLayout, centerItemParams);
                    return;
                }
                centerLayout.setPadding(horzMargin, 0, horzMargin, 0);
                // Provisional spacing computed with size 0. distributeCenterItems replaces it with
                // the measured length on the next layout pass.
                int spacing = computeSpacing(orientation, 0);
                centerItemParams.setMargins(0, 0, spacing, 0);
                addItemsFullWidth(centerItems, centerLayout, centerItemParams);
                return;
            } else if (barLength <= 0) {
                centerVerticalParams.setMargins(0, 0, 0, buttonInterval);
                addItemsToLayout(centerItems, centerLayout, centerVerticalParams);
                return;
            } else {
                centerLayout.setPadding(0, horzMargin, 0, horzMargin);
                int spacing = computeSpacing(orientation, 0);
                centerVerticalParams.setMargins(0, 0, 0, spacing);
                addItemsFullWidth(centerItems, centerLayout, centerVerticalParams);
                return;
            }
        }
        if (!fullWidthMode) {
            if (orientation == LinearLayout.HORIZONTAL) {
                rootLayout.setPadding(horzMargin, 0, horzMargin, 0);
            } else {
                rootLayout.setPadding(0, horzMargin, 0, horzMargin);
            }
        }
        // Any other position value, including null, adds nothing.
        if (ITB_BaseBar.TB_Position.Position_LT.equals(position)) {
            if (leftItems.contains(item)) {
                return;
            }
            addItemSorted(item, leftItems);
            equalizeItemSizes(leftItems);
            if (orientation == LinearLayout.HORIZONTAL) {
                // Left and center items carry their gap after them, and the last one gets
                // lastItemParams without a gap. Right items carry it before each one, the first
                // included, which separates them from the center.
                leftItemParams.setMargins(0, 0, buttonInterval, 0);
                addItemsToLayout(leftItems, leftLayout, leftItemParams);
            } else {
                leftItemParamsVertical.setMargins(0, 0, 0, buttonInterval);
                addItemsToLayout(leftItems, leftLayout, leftItemParamsVertical);
            }
        } else if (ITB_BaseBar.TB_Position.Position_CENTER.equals(position)) {
            if (centerItems.contains(item)) {
                return;
            }
            addItemSorted(item, centerItems);
            equalizeItemSizes(centerItems);
            if (orientation == LinearLayout.HORIZONTAL) {
                centerItemParams.setMargins(0, 0, buttonInterval, 0);
                addItemsToLayout(centerItems, centerLayout, centerItemParams);
            } else {
                centerVerticalParams.setMargins(0, 0, 0, buttonInterval);
                addItemsToLayout(centerItems, centerLayout, centerVerticalParams);
            }
        } else if (ITB_BaseBar.TB_Position.Position_RB.equals(position)) {
            if (rightItems.contains(item)) {
                return;
            }
            addItemSorted(item, rightItems);
            equalizeItemSizes(rightItems);
            if (orientation == LinearLayout.HORIZONTAL) {
                rbHorizontalParams.setMargins(buttonInterval, 0, 0, 0);
                addItemsToLayout(rightItems, rightLayout, rbHorizontalParams);
            } else {
                rbVerticalParams.setMargins(0, buttonInterval, 0, 0);
                addItemsToLayout(rightItems, rightLayout, rbVerticalParams);
            }
        }
    }

    /**
     * Measures every item, then sets each item's minimum width and height to the maxima. For
     * example, items of 40x30 and 60x20 both end up at least 60x30.
     */
    private void equalizeItemSizes(ArrayList<ITB_BaseItem> items) {
        if (!this.equalizeItemSize) {
            return;
        }
        int maxHeight = 0;
        int maxWidth = 0;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ITB_BaseItem item = (ITB_BaseItem) it.next();
            // measure(0, 0) uses an UNSPECIFIED spec, giving each view its natural size.
            item.getContentView().measure(0, 0);
            if (item.getContentView().getMeasuredHeight() > maxHeight) {
                maxHeight = item.getContentView().getMeasuredHeight();
            }
            if (item.getContentView().getMeasuredWidth() > maxWidth) {
                maxWidth = item.getContentView().getMeasuredWidth();
            }
        }
        for (ITB_BaseItem item : items) {
            item.getContentView().setMinimumHeight(maxHeight);
            item.getContentView().setMinimumWidth(maxWidth);
        }
    }

    // Returns the gap between center items and updates centerSpacing (the center layout's padding).
    protected int computeSpacing(int orientation, int size) {
        // With fewer than two center items, spacing stays 0 and centerSpacing keeps its previous
        // value.
        int spacing = 0;
        int total;
        int useSpace;
        // Pad check asks the display directly rather than using the isPad field.
        if (AppCore.getInstance().getDisplay().isPad()) {
            if (orientation == LinearLayout.HORIZONTAL) {
                if (centerItems.size() >= 2) {
                    total = 0;
                    useSpace = 0;
                    for (int i = 0; i < centerItems.size(); i++) {
                        centerItems.get(i).getContentView().measure(0, 0);
                        total += centerItems.get(i).getContentView().getMeasuredWidth();
                        if (i == centerItems.size() - 1) {
                            useSpace = centerItems.get(i).getContentView().getMeasuredWidth();
                        }
                    }
                    // The fit test counts every item but the last as four times its size (item
                    // plus a three-size gap), plus both margins. For three 40-px items, horzMargin
                    // 20 and size 1000: 80*4+40+40 = 400 < 1000, so spacing = 40*3 = 120,
                    // realSpace = 120+2*120 = 360 and centerSpacing = (1000-360)/2 = 320, which
                    // centers the group.
                    if ((total - useSpace) * 4 + useSpace + horzMargin * 2 < size) {
                        spacing = (total / centerItems.size()) * 3;
                        int realSpace = total + (centerItems.size() - 1) * spacing;
                        this.centerSpacing = (size - realSpace) / 2;
                    } else {
                        // Otherwise the items spread across the length. With size 300 the same
                        // items get (300-40-120)/2 = 70 between them and 20 at each end:
                        // 20+40+70+40+70+40+20 = 300. Integer division can leave a few pixels
                        // unused.
                        spacing = (size - horzMargin * 2 - total) / (centerItems.size() - 1);
                        this.centerSpacing = horzMargin;
                    }
                }
            } else if (centerItems.size() >= 2) {
                total = 0;
                useSpace = 0;
                for (int i = 0; i < centerItems.size(); i++) {
                    centerItems.get(i).getContentView().measure(0, 0);
                    total += centerItems.get(i).getContentView().getMeasuredHeight();
                    if (i == centerItems.size() - 1) {
                        useSpace = centerItems.get(i).getContentView().getMeasuredHeight();
                    }
                }
                if ((total - useSpace) * 4 + useSpace + horzMargin * 2 < size) {
                    spacing = (total / centerItems.size()) * 3;
                    int realSpace = total + (centerItems.size() - 1) * spacing;
                    this.centerSpacing = (size - realSpace) / 2;
                } else {
                    spacing = (size - horzMargin * 2 - total) / (centerItems.size() - 1);
                    this.centerSpacing = horzMargin;
                }
            }
        } else if (orientation == LinearLayout.HORIZONTAL) {
            if (centerItems.size() >= 2) {
                total = 0;
                for (int i = 0; i < centerItems.size(); i++) {
                    centerItems.get(i).getContentView().measure(0, 0);
                    total += centerItems.get(i).getContentView().getMeasuredWidth();
                }
                spacing = (size - horzMargin * 2 - total) / (centerItems.size() - 1);
                this.centerSpacing = horzMargin;
            }
        } else if (centerItems.size() >= 2) {
            total = 0;
            for (int i = 0; i < centerItems.size(); i++) {
                centerItems.get(i).getContentView().measure(0, 0);
                total += centerItems.get(i).getContentView().getMeasuredHeight();
            }
            spacing = (size - horzMargin * 2 - total) / (centerItems.size() - 1);
            this.centerSpacing = horzMargin;
        }
        return spacing;
    }

    /**
     * Collections.sort is stable, so items with equal tags keep the order they were added in.
     */
    protected void addItemSorted(ITB_BaseItem item, ArrayList<ITB_BaseItem> toList) {
        toList.add(item);
        Collections.sort(toList, tagComparator);
    }

    /**
     * Clears the container before re-adding, so no view is added twice. A null or empty list
     * leaves the container as it was. All items except the special-cased last share the same
     * params object.
     */
    protected void addItemsToLayout(ArrayList<ITB_BaseItem> items, LinearLayout toContainer, LinearLayout.LayoutParams params) {
        if (items != null && !items.isEmpty() && toContainer != null) {
            toContainer.removeAllViews();
            int i;
            // In the right section every item, the last included, gets params, keeping the gap
            // before each one.
            if (rightLayout == toContainer) {
                for (ITB_BaseItem item : items) {
                    toContainer.addView(item.getContentView(), params);
                }
                return;
            }
            for (i = 0; i < items.size(); i++) {
                if (i == items.size() - 1) {
                    toContainer.addView(items.get(i).getContentView(), lastItemParams);
                } else {
                    toContainer.addView(items.get(i).getContentView(), params);
                }
            }
        }
    }

    /**
     * Gives the last item lastItemParams only in full-width mode. Otherwise every item gets
     * params, the last one too.
     */
    protected void addItemsFullWidth(ArrayList<ITB_BaseItem> items, LinearLayout toContainer, LinearLayout.LayoutParams params) {
        if (items != null && !items.isEmpty() && toContainer != null) {
            toContainer.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                if (!this.fullWidthMode || i != items.size() - 1) {
                    toContainer.addView(items.get(i).getContentView(), params);
                } else {
                    toContainer.addView(items.get(i).getContentView(), lastItemParams);
                }
            }
        }
    }

    @Override
    public boolean removeItemByTag(int tag) {
        ITB_BaseItem removeItem = null;
        Iterator it;
        if (!centerItems.isEmpty()) {
            it = centerItems.iterator();
            while (it.hasNext()) {
                ITB_BaseItem item = (ITB_BaseItem) it.next();
                if (item.getTag() == tag) {
                    removeItem = item;
                    break;
                }
            }
            if (removeItem != null) {
                centerLayout.removeView(removeItem.getContentView());
                return centerItems.remove(removeItem);
            }
        }
        if (!fullWidthMode) {
            removeItem = null;
            if (!leftItems.isEmpty()) {
                it = leftItems.iterator();
                while (it.hasNext()) {
                    ITB_BaseItem item = (ITB_BaseItem) it.next();
                    if (item.getTag() == tag) {
                        removeItem = item;
                        break;
                    }
                }
                if (removeItem != null) {
                    leftLayout.removeView(removeItem.getContentView());
                    return leftItems.remove(removeItem);
                }
            }
            removeItem = null;
            if (!rightItems.isEmpty()) {
                it = rightItems.iterator();
                while (it.hasNext()) {
                    ITB_BaseItem item = (ITB_BaseItem) it.next();
                    if (item.getTag() == tag) {
                        removeItem = item;
                        break;
                    }
                }
                if (removeItem != null) {
                    rightLayout.removeView(removeItem.getContentView());
                    return rightItems.remove(removeItem);
                }
            }
        }
        return false;
    }

    @Override
    public boolean removeItem(ITB_BaseItem item) {
        if (centerItems.contains(item)) {
            centerLayout.removeView(item.getContentView());
            return centerItems.remove(item);
        }
        if (!fullWidthMode) {
            if (leftItems.contains(item)) {
                leftLayout.removeView(item.getContentView());
                return leftItems.remove(item);
            } else if (rightItems.contains(item)) {
                rightLayout.removeView(item.getContentView());
                return rightItems.remove(item);
            }
        }
        return false;
    }

    @Override
    public void removeAllItems() {
        leftLayout.removeAllViews();
        centerLayout.removeAllViews();
        rightLayout.removeAllViews();
        leftItems.clear();
        centerItems.clear();
        rightItems.clear();
    }

    @Override
    public View getContentView() {
        return rootLayout;
    }

    @Override
    public void setHeight(int height) {
        markLayoutDirty();
        if (orientation == LinearLayout.HORIZONTAL) {
            applyOrientationAndSize(orientation, barLength, height);
        } else {
            applyOrientationAndSize(orientation, height, barThickness);
        }
    }

    /**
     * The right (or bottom) section of the bar.
     */
    public View getRightView() {
        return rightLayout;
    }

    /**
     * Lays the bar out again for its current orientation.
     */
    public void setup() {
        applyOrientation(orientation);
    }

    /**
     * Resets thickness to the resource toolbar height for either orientation, dropping any
     * thickness passed at construction, then lays the sections out again.
     */
    public void setOrientation(int orientation) {
        if (orientation == LinearLayout.HORIZONTAL) {
            barThickness = adjustPixels(toolbarHeight);
        } else {
            barThickness = adjustPixels(defaultBarSize);
        }
        applyOrientation(orientation);
    }

    protected void applyOrientationAndSize(int orientation, int size, int thickness) {
        this.barThickness = thickness;
        this.barLength = size;
        applyOrientation(orientation);
    }

    protected void markLayoutDirty() {
        this.layoutDirty = true;
    }

    /**
     * Horizontal: the root is barLength by barThickness, left and right hug the parent's ends, and
     * center fills the space between them. Vertical swaps width and height, top and bottom. Item
     * margins are set only when a params object is created, so gaps changed later by addItem or
     * setButtonInterval last until a dirty rebuild.
     */
    protected void applyOrientation(int orientation) {
        this.orientation = orientation;
        if (this.orientation == LinearLayout.HORIZONTAL) {
            if (barParams == null || layoutDirty) {
                barParams = new RelativeLayout.LayoutParams(barLength, barThickness);
            }
            rootLayout.setLayoutParams(barParams);
            if (leftParams == null || layoutDirty) {
                leftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barThickness);
                leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            if (centerParams == null || layoutDirty) {
                centerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barThickness);
                centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                centerParams.addRule(RelativeLayout.RIGHT_OF, leftLayout.getId());
                centerParams.addRule(RelativeLayout.LEFT_OF, rightLayout.getId());
            }
            if (rbParams == null || layoutDirty) {
                rbParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barThickness);
                rbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            leftLayout.setLayoutParams(leftParams);
            centerLayout.setLayoutParams(centerParams);
            rightLayout.setLayoutParams(rbParams);
            leftLayout.setOrientation(LinearLayout.HORIZONTAL);
            centerLayout.setOrientation(LinearLayout.HORIZONTAL);
            centerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            rightLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Recreated on every call so its thickness and orientation match the current ones.
            lastItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barThickness);
            if (leftItemParams == null || layoutDirty) {
                leftItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barThickness);
                leftItemParams.setMargins(0, 0, buttonInterval, 0);
            }
            if (fullWidthMode) {
                addItemsFullWidth(leftItems, leftLayout, leftItemParams);
            } else {
                addItemsToLayout(leftItems, leftLayout, leftItemParams);
            }
            if (centerItemParams == null || layoutDirty) {
                centerItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barThickness);
                centerItemParams.setMargins(0, 0, buttonInterval, 0);
            }
            if (fullWidthMode) {
                addItemsFullWidth(centerItems, centerLayout, centerItemParams);
            } else {
                addItemsToLayout(centerItems, centerLayout, centerItemParams);
            }
            if (rbHorizontalParams == null || layoutDirty) {
                rbHorizontalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barThickness);
                rbHorizontalParams.setMargins(buttonInterval, 0, 0, 0);
            }
            if (fullWidthMode) {
                addItemsFullWidth(rightItems, rightLayout, rbHorizontalParams);
            } else {
                addItemsToLayout(rightItems, rightLayout, rbHorizontalParams);
            }
        } else {
            if (barParamsVertical == null || layoutDirty) {
                barParamsVertical = new RelativeLayout.LayoutParams(barThickness, barLength);
            }
            rootLayout.setLayoutParams(barParamsVertical);
            if (leftParamsVertical == null || layoutDirty) {
                leftParamsVertical = new RelativeLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.WRAP_CONTENT);
                leftParamsVertical.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            if (centerParamsVertical == null || layoutDirty) {
                centerParamsVertical = new RelativeLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.MATCH_PARENT);
                centerParamsVertical.addRule(RelativeLayout.CENTER_IN_PARENT);
                centerParamsVertical.addRule(RelativeLayout.BELOW, leftLayout.getId());
                centerParamsVertical.addRule(RelativeLayout.ABOVE, rightLayout.getId());
            }
            if (rbParamsVertical == null || layoutDirty) {
                rbParamsVertical = new RelativeLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.WRAP_CONTENT);
                rbParamsVertical.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            leftLayout.setLayoutParams(leftParamsVertical);
            centerLayout.setLayoutParams(centerParamsVertical);
            rightLayout.setLayoutParams(rbParamsVertical);
            leftLayout.setOrientation(LinearLayout.VERTICAL);
            centerLayout.setOrientation(LinearLayout.VERTICAL);
            centerLayout.setGravity(Gravity.CENTER_VERTICAL);
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            lastItemParams = new LinearLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (leftItemParamsVertical == null || layoutDirty) {
                leftItemParamsVertical = new LinearLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.WRAP_CONTENT);
                leftItemParamsVertical.setMargins(0, 0, 0, buttonInterval);
            }
            if (fullWidthMode) {
                addItemsFullWidth(leftItems, leftLayout, leftItemParamsVertical);
            } else {
                addItemsToLayout(leftItems, leftLayout, leftItemParamsVertical);
            }
            if (centerVerticalParams == null || layoutDirty) {
                centerVerticalParams = new LinearLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.WRAP_CONTENT);
                centerVerticalParams.setMargins(0, 0, 0, buttonInterval);
            }
            if (fullWidthMode || layoutDirty) {
                addItemsFullWidth(centerItems, centerLayout, centerVerticalParams);
            } else {
                addItemsToLayout(centerItems, centerLayout, centerVerticalParams);
            }
            if (rbVerticalParams == null || layoutDirty) {
                rbVerticalParams = new LinearLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.WRAP_CONTENT);
                rbVerticalParams.setMargins(0, buttonInterval, 0, 0);
            }
            if (fullWidthMode) {
                addItemsFullWidth(rightItems, rightLayout, rbVerticalParams);
            } else {
                addItemsToLayout(rightItems, rightLayout, rbVerticalParams);
            }
        }
        // Cleared only here, so one setHeight leads to one rebuild of the cached params.
        layoutDirty = false;
    }

    @Override
    public void setBackgroundColor(int color) {
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        if (rootLayout != null) {
            rootLayout.setBackgroundResource(resid);
        }
    }

    @Override
    public void setFullWidthMode(boolean isFullwidthMode) {
        this.fullWidthMode = isFullwidthMode;
        if (this.fullWidthMode) {
            leftLayout.setVisibility(View.GONE);
            rightLayout.setVisibility(View.GONE);
            rootLayout.setPadding(0, 0, 0, 0);
            if (orientation == LinearLayout.HORIZONTAL) {
                centerLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                centerLayout.getLayoutParams().height = barThickness;
                lastItemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barThickness);
                return;
            }
            centerLayout.getLayoutParams().width = barThickness;
            centerLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            lastItemParams = new LinearLayout.LayoutParams(barThickness, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setButtonInterval(int buttonInterval) {
        // Used as given, without adjustPixels. Each non-empty section gets the new margin on its
        // shared params and is re-added with addItemsToLayout.
        this.buttonInterval = buttonInterval;
        if (leftItems != null && !leftItems.isEmpty()) {
            if (orientation == LinearLayout.HORIZONTAL) {
                leftItemParams.setMargins(0, 0, this.buttonInterval, 0);
                addItemsToLayout(leftItems, leftLayout, leftItemParams);
            } else {
                leftItemParamsVertical.setMargins(0, 0, 0, this.buttonInterval);
                addItemsToLayout(leftItems, leftLayout, leftItemParamsVertical);
            }
        }
        if (centerItems != null && !centerItems.isEmpty()) {
            if (orientation == LinearLayout.HORIZONTAL) {
                centerItemParams.setMargins(0, 0, this.buttonInterval, 0);
                addItemsToLayout(centerItems, centerLayout, centerItemParams);
            } else {
                centerVerticalParams.setMargins(0, 0, 0, this.buttonInterval);
                addItemsToLayout(centerItems, centerLayout, centerVerticalParams);
            }
        }
        if (rightItems != null && !rightItems.isEmpty()) {
            if (orientation == LinearLayout.HORIZONTAL) {
                rbHorizontalParams.setMargins(this.buttonInterval, 0, 0, 0);
                addItemsToLayout(rightItems, rightLayout, rbHorizontalParams);
            } else {
                rbVerticalParams.setMargins(0, this.buttonInterval, 0, 0);
                addItemsToLayout(rightItems, rightLayout, rbVerticalParams);
            }
        }
    }

    /**
     * Clears all items, removes root padding and adds v to the root beside the three sections.
     */
    public void setCustomView(View v) {
        removeAllItems();
        rootLayout.setPadding(0, 0, 0, 0);
        rootLayout.addView(v);
        customView = v;
    }

    public void setConsumeTouch(boolean consume) {
        rootLayout.setConsumeTouch(consume);
    }

    /**
     * Empty hook, called by the root after it has measured.
     */
    public void onBarMeasured(int widthMeasureSpec, int heightMeasureSpec) {
    }

    /**
     * Called from the root's onLayout. Only full-width mode acts, spreading center items over the
     * width when horizontal or the height when vertical.
     */
    public void onBarLayout(int left, int top, int right, int bottom) {
        if (fullWidthMode) {
            int width = Math.abs(right - left);
            int height = Math.abs(bottom - top);
            if (orientation == LinearLayout.HORIZONTAL) {
                distributeCenterItems(width);
            } else {
                distributeCenterItems(height);
            }
        }
    }

    /**
     * Centers items across the thickness, puts spacing after each item except the last and puts
     * centerSpacing at both ends. For the pad example of size 1000 this gives padding 320, 40-px
     * items and 120 between them.
     */
    protected void distributeCenterItems(int size) {
        int spacing;
        if (orientation == LinearLayout.HORIZONTAL) {
            centerLayout.setGravity(Gravity.CENTER_VERTICAL);
            spacing = computeSpacing(orientation, size);
            centerItemParams.setMargins(0, 0, spacing, 0);
            centerLayout.setPadding(centerSpacing, 0, centerSpacing, 0);
            addItemsFullWidth(centerItems, centerLayout, centerItemParams);
            return;
        }
        centerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        spacing = computeSpacing(orientation, size);
        centerVerticalParams.setMargins(0, 0, 0, spacing);
        centerLayout.setPadding(0, centerSpacing, 0, centerSpacing);
        addItemsFullWidth(centerItems, centerLayout, centerVerticalParams);
    }

    /**
     * The toolbar height comes from the isPad field, which the constructor sets first, while the
     * margin asks the display directly. Both getDimensionPixelOffset and the int cast drop
     * fractional pixels.
     */
    private void loadDimensions() {
        if (this.isPad) {
            this.toolbarHeight = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.ux_toolbar_height_pad);
        } else {
            this.toolbarHeight = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.ux_toolbar_height_phone);
        }
        this.defaultBarSize = this.toolbarHeight;
        this.buttonInterval = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(R.dimen.ux_toolbar_button_interval);
        if (AppCore.getInstance().getDisplay().isPad()) {
            this.horzMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
        } else {
            this.horzMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
        }
    }

    /**
     * Zero and negative values, such as the -1 MATCH_PARENT default, are returned unchanged; only
     * positive dp values are converted.
     */
    protected int dpToPx(int dp) {
        if (dp <= 0) {
            return dp;
        }
        return AppCore.getInstance().getDisplay().dp2px(dp);
    }

    /**
     * Identity in this class; the default thickness and intervals pass through it.
     */
    protected int adjustPixels(int value) {
        return value;
    }

    /**
     * Orders items by ascending tag; any object that isn't an ITB_BaseItem compares equal to the
     * other.
     */
    private class ItemTagComparator implements Comparator<Object> {
        @Override
        public int compare(Object object0, Object object1) {
            if ((object0 instanceof ITB_BaseItem) && (object1 instanceof ITB_BaseItem)) {
                return ((ITB_BaseItem) object0).getTag() - ((ITB_BaseItem) object1).getTag();
            }
            return 0;
        }
    }
}
