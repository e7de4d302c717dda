/*
 * Builds a horizontal row of buttons, one per numeric id, inside an anchored popup, and reports
 * the id of a tapped button to a single listener. setItems rebuilds the row from the id list, and
 * label maps each id to a string resource. The listener chain in PropertyItemListener lets a
 * receiver implement any one of several callback names. The many show, update and listener setters
 * are aliases that end in show(RectF), update(RectF) or setItemListener, so they all share the one
 * popup position and the one listener field.
 */
package com.ralderia.view.propertybar;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * The menu of an annotation or a text selection: a row of buttons by id (1 copy, 2 delete,
 * 3 comment, 4 reply, 6 style, 7 highlight, 8 underline, 9 strikeout, 10 squiggly, 11 note,
 * 17 read aloud, ...) next to a rectangle. A click tells the item listener the id.
 */
public class PropertyBarHelper extends AnchoredPopup implements PropertyBarController {
    /**
     * A listener gives one of the names; onItemClick hands on to the others.
     */
    public interface PropertyItemListener {
        /**
         * Each default passes the id to the next name, ending in onMenuItemClick for a
         * MenuClickListener. A listener that overrides any link stops the chain there. One that
         * overrides none and is not a MenuClickListener ignores the click.
         */
        default void onItemClick(int itemId) {
            onItemClicked(itemId);
        }

        default void onItemClicked(int itemId) {
            onItemSelected(itemId);
        }

        default void onItemSelected(int itemId) {
            onPropertyItemClick(itemId);
        }

        default void onPropertyItemClick(int itemId) {
            if (this instanceof MenuClickListener) {
                ((MenuClickListener) this).onMenuItemClick(itemId);
            }
        }
    }

    public interface MenuClickListener extends PropertyItemListener {
        void onMenuItemClick(int itemId);
    }

    /**
     * Holds the buttons; it is added once to the popup's contentView and is emptied and refilled
     * by setItems.
     */
    private final LinearLayout buttonRow;
    /**
     * The ids currently shown; never null, because setItems swaps null for an empty list.
     */
    private ArrayList<Integer> items = new ArrayList<Integer>();
    /**
     * Read at click time, not when a button is made, so setting a new listener also redirects the
     * buttons already built.
     */
    private PropertyItemListener listener;
    private boolean arrowVisible;

    public PropertyBarHelper(Context context) {
        super(context);
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        contentView.addView(buttonRow);
    }

    /**
     * Maps an id to its string resource. Ids without a case, for example 13 or 40, get the
     * am_item_view format string filled with the number instead.
     */
    private String label(int id) {
        int res;
        switch (id) {
            case 1: res = R.string.am_copy_view; break;
            case 2: res = R.string.am_delete_view; break;
            case 3: res = R.string.am_comment_view; break;
            case 4: res = R.string.am_reply_view; break;
            case 5: res = R.string.am_edit_view; break;
            case 6: res = R.string.am_style_view; break;
            case 7: res = R.string.am_highlight_view; break;
            case 8: res = R.string.am_underline_view; break;
            case 9: res = R.string.am_strikeout_view; break;
            case 10: res = R.string.am_squiggly_view; break;
            case 11: res = R.string.am_note_view; break;
            case 12: res = R.string.more_signature_view; break;
            case 15: res = R.string.am_cancel_view; break;
            case 16: res = R.string.am_verify_view; break;
            case 17: res = R.string.am_readaloud_view; break;
            case 21: res = R.string.am_selectall_view; break;
            case 22: res = R.string.am_rotate_view; break;
            case 23: res = R.string.am_replace_view; break;
            case 24: res = R.string.am_export_view; break;
            case 25: res = R.string.am_rotateright_view; break;
            case 26: res = R.string.am_rotateleft_view; break;
            case 27: res = R.string.am_gallery_view; break;
            case 28: res = R.string.am_camera_view; break;
            case 29: res = R.string.am_image_view; break;
            case 30: res = R.string.am_text_view; break;
            case 34: res = R.string.am_record_view; break;
            case 35: res = R.string.am_audiofile_view; break;
            case 36: res = R.string.am_videofile_view; break;
            case 37: res = R.string.am_select_view; break;
            case 38: res = R.string.am_paste_view; break;
            default:
                return context.getString(R.string.am_item_view, id);
        }
        return context.getString(res);
    }

    /**
     * Replaces every button. The row is emptied first, so calling this twice never stacks buttons,
     * and each button keeps its own final id for the click. Buttons are added in list order at
     * their natural size.
     */
    public void setItems(ArrayList<Integer> items) {
        this.items = items != null ? items : new ArrayList<Integer>();
        buttonRow.removeAllViews();
        for (final Integer id : this.items) {
            Button button = new Button(context);
            button.setText(label(id));
            // Keeps labels in their resource casing instead of the Button default of upper case.
            button.setAllCaps(false);
            button.setBackgroundResource(R.drawable.menu_item_bg_view);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click before any listener is set does nothing.
                    if (listener != null) {
                        listener.onItemClick(id);
                    }
                }
            });
            buttonRow.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setButtons(ArrayList<Integer> items) {
        setItems(items);
    }

    public void setMenuItems(ArrayList<Integer> items) {
        setItems(items);
    }

    /**
     * Empties the row by going through setItems with null.
     */
    public void clear() {
        setItems(null);
    }

    /**
     * All the listener setters below end here, so whichever was called last wins.
     */
    public void setItemListener(PropertyItemListener listener) {
        this.listener = listener;
    }

    public void setItemClickListener(PropertyItemListener listener) {
        setItemListener(listener);
    }

    public void setListener(PropertyItemListener listener) {
        setItemListener(listener);
    }

    public void setMenuItemClickListener(PropertyItemListener listener) {
        setItemListener(listener);
    }

    public void setMenuItemListener(PropertyItemListener listener) {
        setItemListener(listener);
    }

    public void setMenuClickListener(MenuClickListener listener) {
        setItemListener(listener);
    }

    /**
     * With the arrow the menu is drawn with an accent line on the side of the rectangle.
     */
    public void setArrowVisible(boolean visible) {
        // Resource 0 removes the background when the arrow is off.
        arrowVisible = visible;
        contentView.setBackgroundResource(arrowVisible ? R.drawable.menu_arrow_bg_view : 0);
    }

    /**
     * Opens the inherited popup at the rectangle without touching the buttons.
     */
    public void showAt(RectF rect) {
        show(rect);
    }

    public void hide() {
        dismiss();
    }

    /**
     * updatePosition, updateRect, updateAnchor, refreshBounds, drawBounds and layoutRect all move
     * the popup through update(RectF) without rebuilding the buttons.
     */
    public void updatePosition(RectF rect) {
        update(rect);
    }

    public void updateRect(RectF rect) {
        update(rect);
    }

    public void updateAnchor(RectF rect) {
        update(rect);
    }

    public void refreshBounds(RectF rect) {
        update(rect);
    }

    /** shows the menu at the annotation just selected */
    public void setBounds(RectF rect) {
        // Unlike the other rectangle setters, this one calls show, not update.
        show(rect);
    }

    public void drawBounds(RectF rect) {
        update(rect);
    }

    public void layoutRect(RectF rect) {
        update(rect);
    }

    /**
     * Shows the menu at the rectangle; the page size and arrow flag are not needed for that.
     */
    public void setPosition(RectF rect, int pageWidth, int pageHeight, boolean showArrow) {
        // The arrow background is set before show, so the popup opens with the right look.
        setArrowVisible(showArrow);
        show(rect);
    }

    /**
     * Same as setPosition, so it also calls show rather than update.
     */
    public void updatePosition(RectF rect, int pageWidth, int pageHeight, boolean showArrow) {
        setPosition(rect, pageWidth, pageHeight, showArrow);
    }
}
