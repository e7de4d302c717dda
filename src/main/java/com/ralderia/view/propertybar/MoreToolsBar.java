package com.ralderia.view.propertybar;

import android.content.Context;
import android.view.View;

import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

/**
 * The bar of further tools: the items that modules add, and a button for each property
 * listener, which tells that listener its id when tapped.
 */
public class MoreToolsBar extends TB_DefaultBar {
    public interface PropertyListener {
        int getItemId();

        void onItemClick(int itemId);
    }

    private final Context context;

    public MoreToolsBar(Context context) {
        super(context);
        this.context = context;
    }

    public void addPropertyListener(final PropertyListener listener) {
        final int id = listener.getItemId();
        removeItemByTag(id);
        ToolbarItem item = new ToolbarItem(context);
        item.setTag(id);
        item.setText(context.getString(R.string.am_item_view, id));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(id);
            }
        });
        addItem(item, ITB_BaseBar.TB_Position.Position_CENTER);
    }

    public void removePropertyListener(PropertyListener listener) {
        removeItemByTag(listener.getItemId());
    }
}
