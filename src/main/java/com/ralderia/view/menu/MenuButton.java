/*
 * Builds one menu row as a TextView and keeps the id it was made with. A click calls the listener
 * first and the after-click action second, so the listener runs before the menu closes. The enable
 * and visibility setters act on the view directly.
 */
package com.ralderia.view.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

/**
 * One row of the reader's menu: an optional icon and a text. A click tells the listener and then
 * the menu the row is in.
 */
public class MenuButton {
    private final int id;
    private final TextView view;
    private final MenuItemClickListener listener;
    private View.OnClickListener afterClick;

    /**
     * The icon is a drawable, or else a drawable resource; null and 0 mean none.
     */
    public MenuButton(Context context, int id, String text, Drawable icon, int iconRes, MenuItemClickListener listener) {
        this.id = id;
        this.listener = listener;
        view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(context.getResources().getColorStateList(R.color.menu_text_view));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundResource(R.drawable.menu_item_bg_view);
        // 16 dp converted to pixels for the screen density. Example: at density 2 this is 32 px,
        // giving 16 px top and bottom padding and a 96 px minimum height.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setMinHeight(padding * 3);
        view.setCompoundDrawablePadding(padding / 2);
        // A given drawable wins, and iconRes is looked up only when icon is null.
        if (icon == null && iconRes != 0) {
            icon = context.getResources().getDrawable(iconRes);
        }
        if (icon != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // afterClick is read at click time, so setting it after construction still works.
                // A null listener skips only this first step.
                if (MenuButton.this.listener != null) {
                    MenuButton.this.listener.onClick(MenuButton.this);
                }
                if (afterClick != null) {
                    afterClick.onClick(v);
                }
            }
        });
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same id as getId.
     */
    public int getTag() {
        return id;
    }

    public View getContentView() {
        return view;
    }

    /**
     * Run after the listener on each click; the menu uses it to close itself.
     */
    void setAfterClick(View.OnClickListener afterClick) {
        this.afterClick = afterClick;
    }

    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    public void setEnable(boolean enabled) {
        // Like the other enable names, forwards to setEnabled.
        setEnabled(enabled);
    }

    public void setEnabledState(boolean enabled) {
        setEnabled(enabled);
    }

    public void setItemEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden row takes no space in the menu.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
