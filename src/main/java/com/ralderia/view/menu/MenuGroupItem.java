/*
 * Builds one titled section of a vertical menu: a small grey title over a vertical column of
 * MenuButton views, kept in a list in step with that column. Buttons are found and removed by
 * their integer id, and a null or already present button is ignored. One after-click listener is
 * kept for the whole group and passed to every button, both those present when it is set and those
 * added later, so the order of setAfterClick and addItem calls does not matter.
 */
package com.ralderia.view.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

/**
 * A titled group of menu buttons, in the order they were added.
 */
public class MenuGroupItem {
    /**
     * Fixed at construction; getId and getTag both return it, and MenuPanelView sorts groups by
     * it.
     */
    private final int id;
    private final LinearLayout view;
    private final LinearLayout buttonLayout;
    /**
     * Holds the same buttons, in the same order, as buttonLayout holds their content views;
     * addItem and removeItem change both together.
     */
    private final ArrayList<MenuButton> buttons = new ArrayList<MenuButton>();
    /**
     * Null until setAfterClick is called, and handed to every button added before that.
     */
    private View.OnClickListener afterClick;

    public MenuGroupItem(Context context, int id, String title) {
        this.id = id;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff808080));
        // Converts 16 dp to pixels for the current screen density; at a density of 2 this gives
        // 32, so the title gets 32 px left and right, 16 px above and 8 px below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        titleView.setPadding(padding, padding / 2, padding, padding / 4);
        view.addView(titleView);
        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        view.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public int getId() {
        return id;
    }

    public int getTag() {
        return id;
    }

    public View getContentView() {
        return view;
    }

    /**
     * Run after each button's own listener, for the buttons there are and those added later.
     */
    void setAfterClick(View.OnClickListener afterClick) {
        this.afterClick = afterClick;
        // Passes the new listener to the buttons already added; later buttons get it in addItem.
        for (MenuButton button : buttons) {
            button.setAfterClick(afterClick);
        }
    }

    public void addItem(MenuButton button) {
        // contains uses equals, so a button equal to one already added is skipped, and its view is
        // never attached twice.
        if (button == null || buttons.contains(button)) {
            return;
        }
        buttons.add(button);
        button.setAfterClick(afterClick);
        buttonLayout.addView(button.getContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void addButton(MenuButton button) {
        addItem(button);
    }

    /**
     * Scans in add order and returns the first button with that id, or null; nothing stops two
     * buttons from sharing an id.
     */
    public MenuButton getItem(int id) {
        for (MenuButton button : buttons) {
            if (button.getId() == id) {
                return button;
            }
        }
        return null;
    }

    public MenuButton findButton(int id) {
        return getItem(id);
    }

    /**
     * Only the first button with the id is removed, from both the list and the layout; an unknown
     * id does nothing.
     */
    public void removeItem(int id) {
        MenuButton button = getItem(id);
        if (button != null) {
            buttons.remove(button);
            buttonLayout.removeView(button.getContentView());
        }
    }
}
