/*
 * Serves two roles from one popup object. For annotation properties, callers set a bit mask,
 * current values and optional custom views, and show builds one row per enabled bit in a fixed
 * order. A tap stores the new value, rebuilds the rows and reports it to the PropertyBarListener.
 * For reading settings, the object only stores int-keyed values, visibility flags and two listener
 * lists. ML_MultiLineBar reads these to build its panel and calls back through changeSetting,
 * finishSetting, clickItem and closeSettings. A single instance is cached per app context.
 */
package com.ralderia.view.propertybar.imp;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.view.propertybar.AnchoredPopup;
import com.ralderia.view.propertybar.PropertyBar;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The property bar: a popup with one row for each property in the mask (colours, opacity, line
 * width, font, font size, icon, alignment and the callers' own rows), and the store of the
 * reading settings that the settings panel shows.
 */
public class PB_PropertyBar extends AnchoredPopup implements PropertyBar {
    /**
     * Shown in the icon row with the numbers 0 to 6, so the stored icon type is the position in
     * this array; Key, for example, is 1.
     */
    private static final String[] ICON_NAMES = new String[]{"Comment", "Key", "Note", "Help", "NewParagraph", "Paragraph", "Insert"};
    /**
     * Upper ends of the line width slider, which starts at 1, and the font size slider, which
     * starts at 6.
     */
    private static final int MAX_LINE_WIDTH = 12;
    private static final int MAX_FONT_SIZE = 72;

    private static PB_PropertyBar instance;

    private PropertyBarListener listener;
    private DismissListener dismissListener;
    /**
     * Bits of the property constants to show. hideItem and showItem change it without rebuilding,
     * so their changes appear on the next build.
     */
    private long mask;
    /**
     * Starts as PB_COLORS; setColors replaces the array the colour row walks.
     */
    private int[] colorOptions = PB_COLORS;
    /**
     * Current annotation values by property bit. A value may be an Integer, a Float or a String,
     * depending on the setter or row that wrote it.
     */
    private final Map<Long, Object> values = new HashMap<Long, Object>();
    /**
     * Insertion order is kept, so custom rows are drawn in the order they were added.
     */
    private final Map<Long, View> customItems = new LinkedHashMap<Long, View>();
    /**
     * Tab index of each custom item, used to look up its title in tabTitles.
     */
    private final Map<Long, Integer> customItemTabs = new HashMap<Long, Integer>();
    private final Map<Integer, String> tabTitles = new HashMap<Integer, String>();
    /**
     * When set, replaces every property row and custom row.
     */
    private View customContent;
    private boolean editable = true;
    private boolean arrowVisible;
    private boolean phoneFullScreen;

    /**
     * Reading settings by int id, kept apart from the long-keyed annotation values.
     */
    private final Map<Integer, Object> settings = new LinkedHashMap<Integer, Object>();
    /**
     * false hides a setting from getSettingIds; a missing entry counts as shown.
     */
    private final Map<Integer, Boolean> settingShown = new HashMap<Integer, Boolean>();
    private final List<PropertyChangeListener> settingListeners = new ArrayList<PropertyChangeListener>();
    private final List<ItemListener> itemListeners = new ArrayList<ItemListener>();

    public PB_PropertyBar(Context context) {
        super(context);
        // When not pinned, the popup is focusable and a touch outside it dismisses it.
        setPinned(false);
        // Any dismiss is forwarded to the DismissListener read at that moment, so a listener set
        // later still hears it.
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
     * Rebuilt whenever AppCore's app context differs from the cached one's, which also drops all
     * stored values, settings and listeners.
     */
    public static PB_PropertyBar getInstance() {
        // one for each application: a new application (a new reader frame) gets its own
        if (instance == null || instance.context != AppCore.getInstance().getAppContext()) {
            instance = new PB_PropertyBar(AppCore.getInstance().getAppContext());
        }
        return instance;
    }

    // ---- annotation properties ----

    @Override
    public void setPropertyChangeListener(PropertyBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPropertyMask(long mask) {
        // Changing the mask zeroes the inherited bottomPadding and, if the popup is open, redraws
        // the rows for the new bits.
        this.mask = mask;
        bottomPadding = 0;
        if (isShowing()) {
            buildRows();
        }
    }

    @Override
    public void reset(long mask, int bottomPadding) {
        // The mask goes first because setPropertyMask zeroes bottomPadding; swapping the two would
        // lose the padding.
        setPropertyMask(mask);
        this.bottomPadding = bottomPadding;
    }

    @Override
    public void setProperty(long property, int value) {
        // An int key with an int value resolves to the reading-settings overload instead, since
        // Java prefers the exact int parameter; only keys typed long land here.
        values.put(property, value);
    }

    @Override
    public void setProperty(long property, float value) {
        values.put(property, value);
    }

    @Override
    public void setProperty(long property, String value) {
        values.put(property, value);
    }

    @Override
    public void setColors(int[] colors) {
        // Stored as given and used by the colour row on its next build.
        colorOptions = colors;
    }

    @Override
    public void hideItem(long property) {
        // Does not redraw an open popup; the change shows on the next build, such as after a tap
        // or show.
        mask &= ~property;
    }

    @Override
    public void showItem(long property) {
        mask |= property;
    }

    @Override
    public void addCustomItem(long property, View view, int index, int width) {
        // index is a tab index: the title stored by addTab under that index is drawn above the
        // view.
        customItems.put(property, view);
        customItemTabs.put(property, index);
    }

    @Override
    public void addTab(String iconName, int iconRes, String title, int index) {
        // Stores the title under index for the custom items that point to it.
        tabTitles.put(index, title);
    }

    @Override
    public void setContentView(View view) {
        customContent = view;
    }

    @Override
    public void setArrowVisible(boolean visible) {
        // Overwritten by show(RectF, boolean), which sets the flag from its own argument.
        arrowVisible = visible;
    }

    @Override
    public void setPhoneFullScreen(boolean fullScreen) {
        phoneFullScreen = fullScreen;
    }

    @Override
    public void setEditable(boolean editable) {
        // Read when rows are built: false disables the colour frames, choice buttons and sliders
        // from the next build on.
        this.editable = editable;
    }

    @Override
    public void setPinned(boolean pinned) {
        // Pinned makes the popup neither focusable nor closed by touches outside it.
        popup.setOutsideTouchable(!pinned);
        popup.setFocusable(!pinned);
    }

    @Override
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void show(RectF rect, boolean showArrow) {
        // Rows are built before the width is chosen and the popup shown. Full width is used only
        // when phoneFullScreen is set and isPad() reports false; otherwise the popup wraps its
        // content.
        arrowVisible = showArrow;
        buildRows();
        boolean fill = phoneFullScreen && !AppCore.getInstance().getDisplay().isPad();
        popup.setWidth(fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        show(rect);
    }

    private int getInt(long property, int defaultValue) {
        // Any Number counts, so a Float written by a slider reads back truncated; missing or
        // non-numeric values give the default.
        Object value = values.get(property);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private void buildRows() {
        // Starts from an empty content view, so every call redraws everything. It runs on show, on
        // a mask change while open, and after each colour or choice tap.
        contentView.removeAllViews();
        if (arrowVisible) {
            // Drawn first, so the 3 dp accent strip sits above all rows.
            View arrow = new View(context);
            arrow.setBackgroundColor(context.getResources().getColor(R.color.ui_color_blue_ff179cd8));
            contentView.addView(arrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppCore.getInstance().getDisplay().dp2px(3f)));
        }
        if (customContent != null) {
            // Custom content replaces all rows; the mask and the custom items are skipped.
            add(customContent);
            return;
        }
        if ((mask & PROPERTY_COLOR) != 0) {
            addColorRow();
        }
        if ((mask & PROPERTY_OPACITY) != 0) {
            // Each opacity number gets a percent label, so 50 becomes 50%. The number itself is
            // what is stored and reported.
            String[] labels = new String[PB_OPACITIES.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = PB_OPACITIES[i] + "%";
            }
            addChoiceRow(R.string.pb_opacity_view, PROPERTY_OPACITY, labels, PB_OPACITIES);
        }
        if ((mask & PROPERTY_LINEWIDTH) != 0) {
            addSeekRow(R.string.pb_linewidth_view, PROPERTY_LINEWIDTH, 1, MAX_LINE_WIDTH);
        }
        if ((mask & PROPERTY_FONTNAME) != 0) {
            // Without numbers, the font name text itself is stored and compared.
            addChoiceRow(R.string.pb_fontname_view, PROPERTY_FONTNAME, FONT_NAMES, null);
        }
        if ((mask & PROPERTY_FONTSIZE) != 0) {
            addSeekRow(R.string.pb_fontsize_view, PROPERTY_FONTSIZE, 6, MAX_FONT_SIZE);
        }
        if ((mask & PROPERTY_ICONTYPE) != 0) {
            addChoiceRow(R.string.pb_icon_view, PROPERTY_ICONTYPE, ICON_NAMES, new int[]{0, 1, 2, 3, 4, 5, 6});
        }
        if ((mask & PROPERTY_ALIGNMENT) != 0) {
            // The alignment array must hold at most three strings, because the numbers array has
            // three entries and the row indexes it by label position.
            addChoiceRow(R.string.pb_alignment_view, PROPERTY_ALIGNMENT,
                    context.getResources().getStringArray(R.array.pb_alignments_view), new int[]{0, 1, 2});
        }
        for (Map.Entry<Long, View> entry : customItems.entrySet()) {
            // A custom item is drawn when any of its key bits is in the mask, below all built-in
            // rows and in insertion order. It sits under its tab title if one was added.
            if ((mask & entry.getKey()) != 0) {
                String tab = tabTitles.get(customItemTabs.get(entry.getKey()));
                if (tab != null) {
                    TextView title = new TextView(context);
                    title.setText(tab);
                    title.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff808080));
                    contentView.addView(title);
                }
                add(entry.getValue());
            }
        }
    }

    private void add(View view) {
        // A view can have only one parent, and the same custom view is added again on each
        // rebuild. Detaching it first avoids the IllegalStateException that addView would throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a grey title with an empty horizontal row below it and returns the row for the caller
     * to fill.
     */
    private LinearLayout addRow(int titleId) {
        TextView title = new TextView(context);
        title.setText(titleId);
        title.setTextColor(context.getResources().getColor(R.color.ui_color_grey_ff808080));
        contentView.addView(title);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        contentView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addColorRow() {
        LinearLayout row = addRow(R.string.pb_color_view);
        int size = AppCore.getInstance().getDisplay().dp2px(28f);
        int margin = AppCore.getInstance().getDisplay().dp2px(3f);
        // With no stored colour, 0 is used. The comparison below forces alpha to FF on both sides,
        // so 0x80FF0000 matches a 0xFFFF0000 swatch, and with nothing stored the opaque black
        // swatch 0xFF000000 is marked.
        int current = getInt(PROPERTY_COLOR, 0);
        for (final int color : colorOptions) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            // The chosen colour stands out by a frame in the accent colour.
            boolean chosen = (color | 0xFF000000) == (current | 0xFF000000);
            LinearLayout frame = new LinearLayout(context);
            frame.setPadding(margin, margin, margin, margin);
            frame.setBackgroundColor(chosen ? context.getResources().getColor(R.color.ui_color_blue_ff179cd8) : 0);
            frame.addView(swatch, new LinearLayout.LayoutParams(size, size));
            // A disabled frame does not fire its click, so a bar that is not editable only
            // displays colours.
            frame.setEnabled(editable);
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is stored and the rows rebuilt before the listener runs, so the
                    // marked frame has already moved when the listener is told.
                    values.put(PROPERTY_COLOR, color);
                    buildRows();
                    if (listener != null) {
                        listener.onValueChanged(PROPERTY_COLOR, color);
                    }
                }
            });
            row.addView(frame);
        }
    }

    /**
     * A row of buttons; with numbers the chosen number is reported, else the chosen text.
     */
    private void addChoiceRow(int titleId, final long property, final String[] labels, final int[] numbers) {
        // numbers, when given, must be as long as labels, since entry i of each describes the same
        // button.
        LinearLayout row = addRow(titleId);
        Object current = values.get(property);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            Button button = new Button(context);
            button.setText(labels[i]);
            button.setAllCaps(false);
            // Numbers compare by intValue, so a stored Float 50.0 marks the 50% button; labels
            // compare with the stored String by equals.
            boolean chosen = numbers != null ? current instanceof Number && ((Number) current).intValue() == numbers[i]
                    : labels[i].equals(current);
            button.setSelected(chosen);
            button.setTextColor(context.getResources().getColorStateList(R.color.menu_text_view));
            button.setEnabled(editable);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (numbers != null) {
                        values.put(property, numbers[index]);
                        buildRows();
                        if (listener != null) {
                            listener.onValueChanged(property, numbers[index]);
                        }
                    } else {
                        values.put(property, labels[index]);
                        buildRows();
                        if (listener != null) {
                            listener.onValueChanged(property, labels[index]);
                        }
                    }
                }
            });
            // Zero width with weight 1 gives every button an equal share of the row.
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void addSeekRow(int titleId, final long property, final int min, int max) {
        LinearLayout row = addRow(titleId);
        final TextView valueView = new TextView(context);
        SeekBar seekBar = new SeekBar(context);
        // The slider runs from 0 to max minus min, and progress is shifted by min. For line width
        // 1 to 12 the bar spans 0 to 11, and a stored 5.6 rounds to 6, which is progress 5.
        seekBar.setMax(max - min);
        Object current = values.get(property);
        int value = current instanceof Number ? Math.round(((Number) current).floatValue()) : min;
        // Values below min clamp to progress 0 and show min, so a stored 0 for line width shows 1.
        // With nothing stored, the slider starts at min.
        seekBar.setProgress(Math.max(0, value - min));
        valueView.setText(String.valueOf(Math.max(min, value)));
        seekBar.setEnabled(editable);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags count; the setProgress call above does not report here.
                if (!fromUser) {
                    return;
                }
                // Stored and reported as a Float. Rows are not rebuilt during the drag, so the
                // slider being dragged stays in place and only its number label changes.
                float chosen = progress + min;
                values.put(property, chosen);
                valueView.setText(String.valueOf(progress + min));
                if (listener != null) {
                    listener.onValueChanged(property, chosen);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(valueView);
    }

    // ---- reading settings ----

    @Override
    public void setProperty(int property, int value) {
        // Reading settings keyed by int id, read back by getSetting and passed to item listeners
        // on click.
        settings.put(property, value);
    }

    @Override
    public void setProperty(int property, boolean value) {
        settings.put(property, value);
    }

    @Override
    public void update(int property, int state) {
        // State 0 hides the setting from the panel and any other value shows it; ids never passed
        // here are shown.
        settingShown.put(property, state != 0);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // A listener is registered only once, so repeated adds do not double its notifications.
        if (!settingListeners.contains(listener)) {
            settingListeners.add(listener);
        }
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        settingListeners.remove(listener);
    }

    @Override
    public void addListener(ItemListener listener) {
        if (!itemListeners.contains(listener)) {
            itemListeners.add(listener);
        }
    }

    @Override
    public void removeListener(ItemListener listener) {
        itemListeners.remove(listener);
    }

    /**
     * The ids of the settings that have a listener and are not hidden, in the order the
     * listeners came.
     */
    public List<Integer> getSettingIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (PropertyChangeListener l : settingListeners) {
            int id = l.getSupportedProperty();
            // An id supported by several listeners is listed once, at the first listener's place.
            if (!ids.contains(id) && !Boolean.FALSE.equals(settingShown.get(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    public Object getSetting(int property) {
        return settings.get(property);
    }

    /**
     * One id per item listener, in registration order; unlike settings, there is no dedupe or
     * hiding.
     */
    public List<Integer> getItemIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (ItemListener l : itemListeners) {
            ids.add(l.getPropertyType());
        }
        return ids;
    }

    /**
     * Stores the setting and tells the listeners of its id.
     */
    public void changeSetting(int property, Object value) {
        // The value is stored before listeners run, so a listener that calls getSetting sees it.
        settings.put(property, value);
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (PropertyChangeListener l : new ArrayList<PropertyChangeListener>(settingListeners)) {
            if (l.getSupportedProperty() == property) {
                l.onValueChanged(property, value);
            }
        }
    }

    public void finishSetting(int property) {
        for (PropertyChangeListener l : new ArrayList<PropertyChangeListener>(settingListeners)) {
            if (l.getSupportedProperty() == property) {
                l.onValueChangeFinished();
            }
        }
    }

    public void clickItem(int property) {
        for (ItemListener l : new ArrayList<ItemListener>(itemListeners)) {
            // Every item listener is called, not only one whose id matches. The value passed is
            // the stored setting for that id, or null if there is none.
            l.onPropertyClicked(property, settings.get(property));
        }
    }

    /**
     * The settings panel has closed.
     */
    public void closeSettings() {
        // Item listeners are told first, then setting listeners, each over a copy of its list.
        for (ItemListener l : new ArrayList<ItemListener>(itemListeners)) {
            l.onClosed();
        }
        for (PropertyChangeListener l : new ArrayList<PropertyChangeListener>(settingListeners)) {
            l.onDismiss();
        }
    }
}
