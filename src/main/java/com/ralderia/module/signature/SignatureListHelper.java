/*
 * Shows the saved signatures in a popup list beside the reader, from which one can be applied, a
 * new one drawn, or several edited and deleted. showSignList builds a SignListPopup and, on
 * dismiss, redraws the page area given by rect. The popup creates one SignatureParams per stored
 * signature key. It fills an item's bitmap, bounds, colour, width and label from storage only when
 * that item is used, and it caches thumbnails by title through weak references. In edit mode each
 * item's clearBackground flag serves as its selection mark, driving the select-all box and the
 * delete button.
 */
package com.ralderia.module.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.doc.Tool;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SignatureListHelper {

    /**
     * The popup is shown only while the attached activity exists and is not finishing. The main
     * frame is told on show and on dismiss so it can track the open popup.
     */
    static void showSignList(SignatureFragment.SignatureCallback callback, final RectF rect) {
        View view = View.inflate(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), R.layout._30500_rd_sign_list, null);
        SignListPopup popup = new SignListPopup(view, callback);

        if (AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity() != null && !AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity().isFinishing()) {
            popup.showAtLocation(AppCore.getInstance().getReadModule().getMainFrame().getContentView(), Gravity.RIGHT, 0, 0);
        }
        AppCore.getInstance().getReadModule().getMainFrame().onPopupShown();

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppCore.getInstance().getReadModule().getMainFrame().onPopupDismissed();
                // The float rect is cut to whole pixels by int casts, which truncate toward zero,
                // so left 10.7 and right 200.9 become 10 and 200.
                AppCore.getInstance().getReadModule().getMainFrame().getDocViewer().refresh(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
            }
        });
    }


    /**
     * Full-height popup sliding in from the right, holding a toolbar, a select-all row, the
     * signature list and an add button.
     */
    static class SignListPopup extends PopupWindow {
        /**
         * Starting values only; loadMargins replaces both from dimension resources in the
         * constructor before any row is bound.
         */
        private int leftMargin = 16;
        private int rightMargin = 9;

        private View addButton;
        private ITB_BaseBar toolBar;
        private ITB_BaseItem titleItem;
        private ITB_BaseItem editItem;
        private ITB_BaseItem deleteItem;
        private ITB_BaseItem closeItem;
        private ITB_BaseItem backItem;

        private CheckBox selectAllCheckBox;
        private View selectAllLayout;
        private ListView listView;
        private boolean editMode;
        /**
         * Backs the adapter directly, so every change here must be followed by
         * notifyDataSetChanged, as delete and selectAll do.
         */
        private List<SignatureParams> items = new ArrayList<>();

        /**
         * Thumbnails keyed by signature title. Weak references let the garbage collector reclaim
         * them, in which case getView simply builds the bitmap again.
         */
        private Map<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();
        SignatureFragment.SignatureCallback callback;
        /**
         * Read once at construction and used to choose the width, margins and list offsets.
         */
        private boolean isPad = AppCore.getInstance().getDisplay().isPad();

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public SignatureParams getItem(int i) {
                return items.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            // Standard holder pattern: a new row is inflated and tagged with its child views,
            // while a recycled row reuses them from its tag.
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                ViewHolder holder = null;
                View view;
                if (convertView == null) {
                    holder = new ViewHolder();
                    view = View.inflate(AppCore.getInstance().getAppContext(), R.layout._30500_rd_sign_item, null);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.rd_sign_item_cb);
                    holder.thumbnail = (ImageView) view.findViewById(R.id.rd_sign_item_iv);
                    holder.selectedIcon = (ImageView) view.findViewById(R.id.rd_sign_item_selected);
                    holder.editInfo = view.findViewById(R.id.rd_sign_edit_info);
                    // Padding comes from the margins loaded for pad or phone, so rows line up with
                    // the select-all checkbox.
                    view.setPadding(leftMargin, 0, rightMargin, 0);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    view = convertView;
                }

                final SignatureParams item = getItem(i);
                // Listeners are set again on every bind because rows are recycled. Each new
                // listener captures this position's item and replaces the one from the row's
                // previous use.
                if (editMode) {
                    holder.editInfo.setVisibility(View.VISIBLE);
                    holder.editInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Loads the stored data into the item before dismiss empties the list.
                            // The item object itself stays valid for the fragment.
                            fillItem(item);

                            dismiss();

                            FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
                            // Reuses the editor fragment found by tag if one exists. A new
                            // fragment is added to the main container and put on the back stack so
                            // back closes it. commitAllowingStateLoss lets the commit go through
                            // even after the activity state is saved.
                            SignatureFragment fragment = (SignatureFragment) activity.getSupportFragmentManager().findFragmentByTag("InkSignFragment");
                            if (fragment == null) {
                                fragment = new SignatureFragment();
                            }
                            fragment.setListenerAndParams(callback, item);
                            if (fragment.isAdded()) {
                                activity.getSupportFragmentManager().beginTransaction().attach(fragment);
                            } else {
                                activity.getSupportFragmentManager().beginTransaction()
                                        .add(R.id.rd_main_id, fragment, "InkSignFragment")
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                            }
                        }
                    });

                    // Add click listener
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(item.clearBackground);
                    final ViewHolder finalHolder = holder;
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Flips the selection flag, shows it on this row, then recounts so the
                            // delete button and select-all box match.
                            item.clearBackground = !item.clearBackground;
                            finalHolder.checkBox.setChecked(item.clearBackground);
                            updateSelectionState();
                        }
                    });
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.editInfo.setVisibility(View.GONE);
                }

                // The checkmark marks the most recently used signature, and only outside edit
                // mode.
                if (item.penEnabled && !editMode) {
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedIcon.setVisibility(View.GONE);
                }

                Bitmap thumbnail = null;
                WeakReference<Bitmap> reference = bitmapCache.get(item.title);
                if (reference != null) {
                    thumbnail = reference.get();
                }

                // A missing entry and a reclaimed weak reference both lead to a reload. If that
                // load fails too, the ImageView keeps whatever bitmap it already had.
                if (thumbnail == null) {
                    thumbnail = createThumbnail(item);
                }
                if (thumbnail != null) {
                    holder.thumbnail.setImageBitmap(thumbnail);
                }

                // Rows are at least 120 dp tall, converted to pixels for the current screen
                // density.
                view.setMinimumHeight(AppCore.getInstance().getDisplay().dp2px(120.0f));
                return view;
            }
        };

        SignListPopup(View view, SignatureFragment.SignatureCallback callback) {
            super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            this.callback = callback;

            // A width mode of 0 makes the popup use the explicit value passed to setWidth below,
            // while the height matches the parent.
            this.setWindowLayoutMode(0, ViewGroup.LayoutParams.MATCH_PARENT);
            if (isPad) {
                // Pads get a fraction of the screen width. At 2048 px wide in landscape this gives
                // 0.338 * 2048 = 692 px after the int cast, and at 1536 px wide in portrait 0.535
                // * 1536 = 821 px.
                float ratio = 0.535f;
                // Narrower popup when the screen is wider than tall
                if (AppCore.getInstance().getDisplay().getScreenWidth() > AppCore.getInstance().getDisplay().getScreenHeight()) {
                    ratio = 0.338f;
                }

                this.setWidth((int) (AppCore.getInstance().getDisplay().getScreenWidth() * ratio));
            } else {
                this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            }
            ColorDrawable dw = new ColorDrawable(0xBB888888);
            this.setBackgroundDrawable(dw);
            this.setAnimationStyle(R.style.View_Animation_RtoL);

            // The popup always opens in browse mode.
            this.editMode = false;
            // Must run before the checkbox margin below is set, since that margin reads
            // leftMargin.
            loadMargins();
            initToolBar(view);

            selectAllCheckBox = (CheckBox) view.findViewById(R.id.rd_sign_selected_all_checkbox);
            LinearLayout.LayoutParams checkBoxParams = (LinearLayout.LayoutParams) selectAllCheckBox.getLayoutParams();
            checkBoxParams.leftMargin = leftMargin;
            // Select-all toggles on the current state: if any item is unselected every item
            // becomes selected, otherwise all are cleared. With 3 items and 2 selected, all 3 end
            // up selected; with all 3 selected, none remain. The row below repeats this logic so
            // the whole row responds to taps.
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (SignatureParams item : items) {
                        if (!item.clearBackground) {
                            selectAll(true);
                            selectAllCheckBox.setChecked(true);
                            return;
                        }
                    }
                    selectAll(false);
                    selectAllCheckBox.setChecked(false);
                }
            });

            selectAllLayout = view.findViewById(R.id.rd_sign_selected_all_layout);
            selectAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (SignatureParams item : items) {
                        if (!item.clearBackground) {
                            selectAll(true);
                            selectAllCheckBox.setChecked(true);
                            return;
                        }
                    }
                    selectAll(false);
                    selectAllCheckBox.setChecked(false);
                }
            });

            addButton = view.findViewById(R.id.rd_sig_add);
            addButton.setVisibility(View.VISIBLE);
            // Opens the editor blank. Only the listener is passed, unlike the row's edit button,
            // which also passes the item's stored parameters.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
                    SignatureFragment fragment = (SignatureFragment) activity.getSupportFragmentManager().findFragmentByTag("InkSignFragment");
                    if (fragment == null) {
                        fragment = new SignatureFragment();
                    }
                    fragment.setListener(SignListPopup.this.callback);
                    if (fragment.isAdded()) {
                        activity.getSupportFragmentManager().beginTransaction().attach(fragment);
                    } else {
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.rd_main_id, fragment, "InkSignFragment")
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                }
            });


            listView = (ListView) view.findViewById(R.id.rd_sign_lv);
            // Items are loaded before the adapter is attached and before updateToolBar runs,
            // because the edit button's enabled state depends on items.size().
            loadItems();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    SignatureParams item = items.get(i);
                    if (item == null) {
                        return;
                    }

                    // Outside edit mode a tap applies the signature. Its stored data is loaded and
                    // handed to the callback with false as the first argument, where the drawing
                    // view's save in SignatureContainer passes true. The title is then recorded as
                    // most recent, so it carries the checkmark next time, and the popup closes.
                    if (!editMode) {
                        fillItem(item);
                        SignListPopup.this.callback.onSignatureResult(false, item.background, item.bounds, item.penColor, item.label);
                        SignatureDataUtil.setRecentSignature(item.title);
                        dismiss();
                    } else {
                        // In edit mode a tap toggles selection like the row's checkbox. The
                        // clicked row view is searched for its own checkbox.
                        item.clearBackground = !item.clearBackground;

                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.rd_sign_item_cb);
                        checkBox.setChecked(item.clearBackground);
                        updateSelectionState();
                    }
                }
            });

            setContentView(view);

            updateToolBar(editMode);

            // Together with the background drawable set earlier, these settings let a touch
            // outside the popup dismiss it.
            setFocusable(true);
            setOutsideTouchable(true);
        }

        /**
         * Chooses pad or phone dimensions for the left and right padding used by rows and the
         * select-all checkbox.
         */
        private void loadMargins() {
            if (isPad) {
                leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_pad);
            } else {
                leftMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_left_margin_phone);
            }

            if (isPad) {
                rightMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_right_margin_pad);
            } else {
                rightMargin = (int) AppCore.getInstance().getAppContext().getResources().getDimension(R.dimen.ux_horz_right_margin_phone);
            }
        }

        /**
         * Builds one toolbar for both modes. Close, back and title go on the left, and edit and
         * delete go on the right. updateToolBar then shows only the items that belong to the
         * current mode.
         */
        private void initToolBar(View view) {
            Context context = AppCore.getInstance().getAppContext();
            toolBar = new SignToolBar(context);
            toolBar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));

            titleItem = new ToolbarItem(context);
            titleItem.setText(AppResource.getAppStringRes("rd_sign_list", R.string.rd_sign_list));
            titleItem.setTextColorResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_white", R.color.ui_color_white));
            // Reads the title height dimension in pixels and converts it to dp before passing it
            // as the text size.
            titleItem.setTextSize(AppCore.getInstance().getDisplay().px2dp(AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));

            editItem = new ToolbarItem(context);
            editItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "hm_edit_selector", R.drawable._30500_hm_edit_selector));
            // Entering edit mode rebinds the rows, so they show checkboxes and edit buttons, and
            // swaps the toolbar items.
            editItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editMode = true;
                    adapter.notifyDataSetChanged();
                    updateToolBar(editMode);
                }
            });

            closeItem = new ToolbarItem(context);
            closeItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_sign_close_selector", R.drawable._30500_rd_sign_close_selector));
            closeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            backItem = new ToolbarItem(context);
            backItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_back", R.drawable._30500_cloud_back));
            backItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Selection flags stay on the items, so entering edit mode again shows the
                    // same boxes checked.
                    editMode = false;
                    adapter.notifyDataSetChanged();
                    updateToolBar(editMode);
                }
            });

            deleteItem = new ToolbarItem(context);
            deleteItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "rd_sg_delete_selector", R.drawable._30500_rd_sg_delete_selector));
            deleteItem.setEnable(false);
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks backwards so removing index i never shifts an item not yet visited.
                    // For A, B, C with A and C selected: C is removed at i=2, B is kept at i=1, A
                    // is removed at i=0, leaving B. Each removed title is also deleted from
                    // storage under the current mode key.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).clearBackground) {
                            SignatureDataUtil.deleteSignature(SignatureKeys.getModeKey(), items.get(i).title);
                            items.remove(i);
                        }
                    }

                    adapter.notifyDataSetChanged();

                    if (items.size() == 0) {
                        // The list is empty now: close it and re-apply the current tool
                        dismiss();
                        Tool tool = AppCore.getInstance().getReadModule().getToolManager().getCurrentTool();
                        // The current tool is first set to null and then restored, so two tool
                        // changes are requested instead of one repeat of the same tool.
                        AppCore.getInstance().getReadModule().getToolManager().setCurrentTool((Tool) null);
                        AppCore.getInstance().getReadModule().getToolManager().setCurrentTool(tool);
                    }
                }
            });

            toolBar.addView(closeItem, ITB_BaseBar.TB_Position.Position_LT);
            toolBar.addView(backItem, ITB_BaseBar.TB_Position.Position_LT);
            toolBar.addView(titleItem, ITB_BaseBar.TB_Position.Position_LT);
            toolBar.addView(editItem, ITB_BaseBar.TB_Position.Position_RB);
            toolBar.addView(deleteItem, ITB_BaseBar.TB_Position.Position_RB);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rd_sign_top);
            layout.addView(toolBar.getContentView());
        }

        /**
         * In edit mode the select-all row sits just under the toolbar and the list is pushed down
         * by the toolbar height plus one row height. With a 56 px toolbar and 48 px row, the list
         * starts 104 px down. Outside edit mode the select-all row is hidden and the list starts
         * right under the toolbar.
         */
        private void updateListLayout(boolean b) {
            if (b) {
                selectAllLayout.setVisibility(View.VISIBLE);
                if (isPad) {
                    ((RelativeLayout.LayoutParams) listView.getLayoutParams()).topMargin = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad)) + AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad));
                    selectAllLayout.getLayoutParams().height = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_pad", R.dimen.ux_list_item_height_1l_pad));
                    ((RelativeLayout.LayoutParams) selectAllLayout.getLayoutParams()).topMargin = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
                } else {
                    ((RelativeLayout.LayoutParams) listView.getLayoutParams()).topMargin = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone)) + AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
                    selectAllLayout.getLayoutParams().height = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_list_item_height_1l_phone", R.dimen.ux_list_item_height_1l_phone));
                    ((RelativeLayout.LayoutParams) selectAllLayout.getLayoutParams()).topMargin = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone));
                }
            } else {
                selectAllLayout.setVisibility(View.GONE);
                if (isPad) {
                    ((RelativeLayout.LayoutParams) listView.getLayoutParams()).topMargin = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad));
                } else {
                    ((RelativeLayout.LayoutParams) listView.getLayoutParams()).topMargin = AppCore.getInstance().getAppContext().getResources().getDimensionPixelOffset(AppResource.resolveResourceId(AppResource.R2.dimen, "ux_toolbar_height_phone", R.dimen.ux_toolbar_height_phone));
                }
            }
        }

        /**
         * Swaps the toolbar between browse items (close, edit, add button) and edit items (back,
         * delete), then moves the list to match.
         */
        private void updateToolBar(boolean editMode) {
            if (editMode) {
                backItem.getContentView().setVisibility(View.VISIBLE);
                deleteItem.getContentView().setVisibility(View.VISIBLE);
                closeItem.getContentView().setVisibility(View.GONE);
                editItem.getContentView().setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                updateListLayout(editMode);
            } else {
                backItem.getContentView().setVisibility(View.GONE);
                deleteItem.getContentView().setVisibility(View.GONE);
                // Outside edit mode the close button shows on phones only.
                if (AppCore.getInstance().getDisplay().isPad()) {
                    closeItem.getContentView().setVisibility(View.GONE);
                } else {
                    closeItem.getContentView().setVisibility(View.VISIBLE);
                }

                editItem.getContentView().setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                updateListLayout(editMode);
            }
            // Editing is offered only when there is at least one signature.
            editItem.setEnable(items.size() == 0 ? false : true);
        }

        /**
         * Sets every item's flag, rebinds the rows, and enables delete only when selecting.
         */
        private void selectAll(boolean selected) {
            for (SignatureParams item : items) {
                item.clearBackground = selected;
            }

            adapter.notifyDataSetChanged();

            if (!selected) {
                deleteItem.setEnable(selected);
            } else {
                boolean hasChecked = false;
                for (SignatureParams item : items) {
                    if (item.clearBackground) {
                        hasChecked = true;
                        break;
                    }
                }

                deleteItem.setEnable(selected);
            }

        }

        /**
         * Copies the stored data for the item's title into the item. The color and diameter
         * entries must be present, because unboxing a null Integer or Float throws
         * NullPointerException. The label takes dsgPath only when it is a non-empty string and is
         * null otherwise.
         */
        void fillItem(SignatureParams item) {
            HashMap<String, Object> map = SignatureDataUtil.getSignatureData(item.title);
            item.background = (Bitmap) map.get("bitmap");
            item.bounds = (Rect) map.get("rect");
            item.penColor = (Integer) map.get("color");
            item.penWidth = (Float) map.get("diameter");
            Object pathObject = map.get("dsgPath");
            if (pathObject != null) {
                String dsgPath = (String) pathObject;
                if (!AppUtil.isEmpty((CharSequence) dsgPath)) {
                    item.label = dsgPath;
                    return;
                }
            }
            item.label = null;
        }

        /**
         * Recounts selections after any single toggle. With 3 items, 3 selected enables delete and
         * checks select-all, 2 selected enables delete but unchecks it, and 0 selected disables
         * delete and unchecks it. An empty list also counts as 0.
         */
        private void updateSelectionState() {
            int selectedCount = 0;
            for (SignatureParams item : items) {
                if (item.clearBackground) {
                    selectedCount++;
                }
            }

            if (selectedCount > 0) {
                deleteItem.setEnable(true);
                if (selectedCount == items.size()) {
                    selectAllCheckBox.setChecked(true);
                } else {
                    selectAllCheckBox.setChecked(false);
                }
            } else {
                deleteItem.setEnable(false);
                selectAllCheckBox.setChecked(false);
            }
        }


        /**
         * Empties the cache and the item list, so this popup shows no data afterwards and
         * showSignList builds a new one each time. Every path that applies or edits a signature
         * reads what it needs from its item before calling this.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            // Clean up
            for (WeakReference<Bitmap> reference : bitmapCache.values()) {
                reference.clear();
            }
            bitmapCache.clear();
            items.clear();
        }

        /**
         * Loads a 120 by 100 dp bitmap for the title and caches it weakly. On OutOfMemoryError
         * nothing is cached and null is returned.
         */
        Bitmap createThumbnail(SignatureParams item) {
            Bitmap thumbnail = null;
            try {
                thumbnail = SignatureDataUtil.getSignatureBitmap(item.title, AppCore.getInstance().getDisplay().dp2px(120.0f), AppCore.getInstance().getDisplay().dp2px(100.0f));
                WeakReference<Bitmap> bitmapWeakReference = new WeakReference<>(thumbnail);

                bitmapCache.put(item.title, bitmapWeakReference);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return thumbnail;
        }

        /**
         * Items follow the order of the stored signature keys and start with only a title and the
         * recent mark; fillItem loads the rest on use. The first entry of the recent list is
         * treated as the active signature. If there are no keys, the list stays empty.
         */
        void loadItems() {
            List<String> activeInks = SignatureDataUtil.getRecentSignatures();
            String activeTitle = activeInks == null ? null : activeInks.get(0);

            List<String> titles = SignatureDataUtil.getSignatureKeys();
            if (titles == null) return;

            for (String title : titles) {
                SignatureParams item = new SignatureParams();
                if (title.equals(activeTitle)) {
                    item.penEnabled = true;
                }
                item.title = title;
                items.add(item);
            }
        }

        /**
         * Child views of one row, kept in the row's tag so recycled rows skip findViewById.
         */
        static final class ViewHolder {
            CheckBox checkBox;
            ImageView thumbnail;
            ImageView selectedIcon;
            View editInfo;
        }
    }
}
