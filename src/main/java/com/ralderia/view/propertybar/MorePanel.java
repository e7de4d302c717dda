/*
 * An AnchoredPopup that lists one tappable button for each registered MorePanelListener, in
 * registration order, followed by the content views of any added toolbar items. The entries are
 * rebuilt on every show from the current listeners, their ids and the disabled set. A registration
 * or a disable that happens while the panel is open therefore shows only at the next show. A tap
 * closes the panel first and then hands the listener its own id.
 */
package com.ralderia.view.propertybar;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The panel of further annotation tools: one entry for each registered listener, by its id
 * (2 typewriter, 3 area highlight, 4 note, 5 strikeout, 6 squiggly, 14 eraser, 15 callout,
 * 16 signature, 18 file attachment, ...). A tap tells that listener its id and closes the panel.
 * A tool's own button (the line tool's, on tablets) shows after the entries.
 */
public class MorePanel extends AnchoredPopup {
    /**
     * A tool of the panel. The id has several names; a listener gives one of them, and getItemId,
     * the one the panel asks, hands on to each next name (0 when none is given). The click has
     * several names too; onItemClick hands on to the others.
     */
    public interface MorePanelListener {
        /**
         * Each default forwards to the next, so overriding any single one of these id methods
         * makes the whole chain above it return that value.
         */
        default int getItemId() {
            return getMoreItemId();
        }

        default int getMoreItemId() {
            return getActionId();
        }

        default int getActionId() {
            return getType();
        }

        default int getType() {
            return getPriority();
        }

        /**
         * With none of the id methods overridden the id is 0, which falls to the generic label in
         * label.
         */
        default int getPriority() {
            return 0;
        }

        default void onItemClick(int itemId) {
            onMoreItemClick(itemId);
        }

        default void onMoreItemClick(int itemId) {
            onItemClicked(itemId);
        }

        default void onItemClicked(int itemId) {
            onMoreItemSelected(itemId);
        }

        default void onMoreItemSelected(int itemId) {
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Registration order is the on-screen order of the entries; equal listeners are kept once.
     */
    private final ArrayList<MorePanelListener> listeners = new ArrayList<MorePanelListener>();
    private final ArrayList<ITB_BaseItem> items = new ArrayList<ITB_BaseItem>();
    /**
     * Holds ids, not listeners, so disabling an id greys every entry whose listener reports it,
     * and it also works before any such listener is registered.
     */
    private final Set<Integer> disabled = new HashSet<Integer>();
    private DismissListener dismissListener;

    public MorePanel(Context context) {
        super(context);
        // Unlike the base popup, this one closes on a tap outside, and being focusable lets it
        // take key events such as back.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // Uses the base class's one external dismiss slot to forward to this class's own
        // DismissListener, which setDismissListener replaces.
        setOnPopupDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Maps the known tool ids to fixed string resources.
     */
    private String label(int id) {
        int res;
        switch (id) {
            case 2: res = R.string.more_typewriter_view; break;
            case 3: res = R.string.more_areahighlight_view; break;
            case 4: res = R.string.am_note_view; break;
            case 5: res = R.string.am_strikeout_view; break;
            case 6: res = R.string.am_squiggly_view; break;
            case 14: res = R.string.more_eraser_view; break;
            case 15: res = R.string.more_callout_view; break;
            case 16: res = R.string.more_signature_view; break;
            case 18: res = R.string.more_attachment_view; break;
            default:
                // Any other id, 0 included, gets the generic resource formatted with the id as its
                // argument.
                return context.getString(R.string.am_item_view, id);
        }
        return context.getString(res);
    }

    public void addListener(MorePanelListener listener) {
        // Duplicate registrations are ignored, so a listener never shows two entries.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void registerListener(MorePanelListener listener) {
        addListener(listener);
    }

    public void addMoreItem(MorePanelListener listener) {
        addListener(listener);
    }

    public void removeListener(MorePanelListener listener) {
        listeners.remove(listener);
    }

    public void unregisterListener(MorePanelListener listener) {
        removeListener(listener);
    }

    /**
     * Items are kept once each, in add order, and placed after the listener entries at the next
     * show.
     */
    public void addItem(ITB_BaseItem item, ITB_BaseBar.TB_Position position) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public boolean removeItem(ITB_BaseItem item) {
        return items.remove(item);
    }

    /**
     * Changes only the set; an open panel's buttons keep their state until the next show.
     */
    public void setItemEnabled(int itemId, boolean enabled) {
        if (enabled) {
            disabled.remove(itemId);
        } else {
            disabled.add(itemId);
        }
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void show(RectF rect, boolean showArrow) {
        // Clearing first makes each show rebuild the list from scratch, which also detaches the
        // item views so they can be added again below.
        contentView.removeAllViews();
        for (final MorePanelListener listener : listeners) {
            // The id is read once here and captured by the click handler, so the id delivered on
            // click is the one in force when the panel was shown.
            final int id = listener.getItemId();
            Button entry = new Button(context);
            entry.setText(label(id));
            entry.setAllCaps(false);
            entry.setBackgroundResource(R.drawable.menu_item_bg_view);
            entry.setEnabled(!disabled.contains(id));
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before the callback means the dismiss listeners have already run
                    // when the tool's click handler starts.
                    dismiss();
                    listener.onItemClick(id);
                }
            });
            contentView.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Item views keep their own size rather than filling the width as the listener entries do.
        for (ITB_BaseItem item : items) {
            contentView.addView(item.getContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Measures the rebuilt content and positions it through AnchoredPopup.show.
        show(rect);
    }

    public void showAt(RectF rect, boolean showArrow) {
        show(rect, showArrow);
    }

    public boolean isVisible() {
        return isShowing();
    }

    /**
     * Moves the panel only while it is showing; otherwise it just stores the rectangle.
     */
    public void setAnchorRect(RectF rect) {
        update(rect);
    }
}
