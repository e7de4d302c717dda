/*
 * Declares the property bar contract with two separate groups of calls, told apart by the type of
 * the property argument. Annotation calls take long bit-flag ids and go to one
 * PropertyBarListener. Reading-settings calls take int ids and go to the registered
 * PropertyChangeListener and ItemListener objects. Most methods are alias names whose default body
 * forwards to one abstract method, so an implementation writes only the abstract ones. Several
 * listener types are chains of default methods, where an implementer overrides any one name and
 * every earlier name reaches it.
 */
package com.ralderia.view.propertybar;

import android.graphics.RectF;
import android.view.View;

/**
 * The property bar of annotations and of the reading settings.
 *
 * For annotations it shows the properties in its mask (long ids: 1 colour, 2 opacity, 4 line
 * width, 8 font name, 16 font size, 64 icon, 4096 alignment) next to a rectangle and reports each
 * change to its PropertyBarListener.
 *
 * For the reading settings it keeps values by int id (1 brightness, 2 day mode, 3 brightness
 * linked to the system, 8 background colour, 10 read aloud, ...) that the settings panel shows,
 * and reports changes to the PropertyChangeListener of that id and clicks to the ItemListener of
 * an id.
 */
public interface PropertyBar {
    /**
     * Each id is a single bit, so a mask combines them with OR: colour together with opacity is 1
     * | 2 = 3, and adding font size gives 19.
     */
    long PROPERTY_COLOR = 1L;
    long PROPERTY_OPACITY = 2L;
    long PROPERTY_LINEWIDTH = 4L;
    long PROPERTY_FONTNAME = 8L;
    long PROPERTY_FONTSIZE = 16L;
    long PROPERTY_ICONTYPE = 64L;
    long PROPERTY_ALIGNMENT = 4096L;

    /**
     * The shared default colour list, as ARGB ints.
     */
    int[] PB_COLORS = new int[]{0xFFFF9F40, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFF800080, 0xFF8B4513, 0xFF808080, 0xFF000000, 0xFFFFFFFF};
    /**
     * Every alias below refers to this same array object; interface fields are final only as
     * references, so writing an element through any name changes it for all of them.
     */
    int[] COLORS = PB_COLORS;
    int[] DEFAULT_COLORS = PB_COLORS;
    int[] defaultColors = PB_COLORS;
    int[] colors = PB_COLORS;
    int[] presetColors = PB_COLORS;
    int[] colorPalette = PB_COLORS;
    int[] CIRCLE_COLORS = PB_COLORS;
    int[] SQUARE_COLORS = PB_COLORS;
    int[] arrowColors = PB_COLORS;
    int[] lineColors = PB_COLORS;
    int[] LINE_ITEMS = PB_COLORS;
    int[] LINE_ARROW_ITEMS = PB_COLORS;
    /** Opacities in percent. */
    int[] PB_OPACITIES = new int[]{25, 50, 75, 100};
    /** The standard PDF fonts. */
    String[] FONT_NAMES = new String[]{"Courier", "Helvetica", "Times"};
    String[] fontNames = FONT_NAMES;

    /**
     * Told of each property change. A listener gives one name of each group: onValueChanged hands
     * on to the other names of its type.
     */
    interface PropertyBarListener {
        /**
         * The int chain runs from onValueChanged through onPropertyChanged, onIntChanged and
         * onIntValueChanged to onLongIntChanged, which does nothing; Java overload resolution by
         * value type picks this chain for int values.
         */
        default void onValueChanged(long property, int value) {
            onPropertyChanged(property, value);
        }

        default void onPropertyChanged(long property, int value) {
            onIntChanged(property, value);
        }

        default void onIntChanged(long property, int value) {
            onIntValueChanged(property, value);
        }

        default void onIntValueChanged(long property, int value) {
            onLongIntChanged(property, value);
        }

        default void onLongIntChanged(long property, int value) {
        }

        /**
         * The float chain has one more step than the int chain and ends at onLongFloatChanged; an
         * int argument picks the int overload above, so callers pass a float to reach this chain.
         */
        default void onValueChanged(long property, float value) {
            onPropertyChanged(property, value);
        }

        default void onPropertyChanged(long property, float value) {
            onFloatChanged(property, value);
        }

        default void onFloatChanged(long property, float value) {
            onFloatValueChanged(property, value);
        }

        default void onFloatValueChanged(long property, float value) {
            onFloatPropertyChanged(property, value);
        }

        default void onFloatPropertyChanged(long property, float value) {
            onLongFloatChanged(property, value);
        }

        default void onLongFloatChanged(long property, float value) {
        }

        /**
         * The String chain ends at onLongStringChanged and is the one used for font names.
         */
        default void onValueChanged(long property, String value) {
            onPropertyChanged(property, value);
        }

        default void onPropertyChanged(long property, String value) {
            onStringChanged(property, value);
        }

        default void onStringChanged(long property, String value) {
            onStringValueChanged(property, value);
        }

        default void onStringValueChanged(long property, String value) {
            onStringPropertyChanged(property, value);
        }

        default void onStringPropertyChanged(long property, String value) {
            onLongStringChanged(property, value);
        }

        default void onLongStringChanged(long property, String value) {
        }
    }

    /**
     * Alias types that add nothing, so either one can be passed wherever a PropertyBarListener is
     * taken.
     */
    interface PropertyListener extends PropertyBarListener {
    }

    interface Listener extends PropertyBarListener {
    }

    /**
     * Listener of one reading setting: the id it takes (getSupportedProperty, also called
     * getSupportedProperties; a listener gives one of them) and its changes.
     */
    interface PropertyChangeListener extends PropertyBarListener {
        default int getSupportedProperty() {
            return getSupportedProperties();
        }

        default int getSupportedProperties() {
            return getSupportedProperty();
        }

        /**
         * Separate from the long-keyed chains above: reading-settings changes arrive here with an
         * int id and a boxed value, and the default ignores them.
         */
        default void onValueChanged(int property, Object value) {
        }

        /**
         * The user has let go of the control.
         */
        default void onValueChangeFinished() {
        }

        default void onDismiss() {
        }
    }

    /**
     * Listener of a settings entry that opens something of its own when clicked.
     */
    interface ItemListener {
        int getPropertyType();

        void onPropertyClicked(int property, Object value);

        void onClosed();
    }

    interface DismissListener {
        void onDismiss();
    }

    interface ActionListener extends DismissListener {
    }

    // Annotation properties.

    void setPropertyChangeListener(PropertyBarListener listener);

    /**
     * The alias setters all forward to one abstract setter, so each name has the same effect.
     */
    default void setListener(PropertyBarListener listener) {
        setPropertyChangeListener(listener);
    }

    default void setPropertyListener(PropertyBarListener listener) {
        setPropertyChangeListener(listener);
    }

    /**
     * Shows the properties whose bits are set, with the values set before.
     */
    void setPropertyMask(long mask);

    /**
     * reset with one argument keeps the current bottom padding; the two-argument reset also sets
     * it.
     */
    default void reset(long mask) {
        setPropertyMask(mask);
    }

    default void setSupportedProperties(long mask) {
        setPropertyMask(mask);
    }

    default void setFlags(long mask) {
        setPropertyMask(mask);
    }

    default void setMask(long mask) {
        setPropertyMask(mask);
    }

    default void setProperties(long mask) {
        setPropertyMask(mask);
    }

    /**
     * As reset, keeping the bar the given number of pixels above the bottom of the reader.
     */
    void reset(long mask, int bottomPadding);

    /**
     * Annotation values use long ids; the overloads by value type for int, float and String match
     * the listener chains above.
     */
    void setProperty(long property, int value);

    default void setIntProperty(long property, int value) {
        setProperty(property, value);
    }

    default void setItemValue(long property, int value) {
        setProperty(property, value);
    }

    default void setValue(long property, int value) {
        setProperty(property, value);
    }

    default void setPropertyValue(long property, int value) {
        setProperty(property, value);
    }

    void setProperty(long property, float value);

    default void setFloatProperty(long property, float value) {
        setProperty(property, value);
    }

    void setProperty(long property, String value);

    default void setStringProperty(long property, String value) {
        setProperty(property, value);
    }

    /**
     * The colours offered for property 1.
     */
    void setColors(int[] colors);

    default void setColorOptions(int[] colors) {
        setColors(colors);
    }

    default void setColorPalette(int[] colors) {
        setColors(colors);
    }

    default void setItemValues(int[] colors) {
        setColors(colors);
    }

    default void setValues(int[] colors) {
        setColors(colors);
    }

    default void setItems(int[] colors) {
        setColors(colors);
    }

    /**
     * Takes the property out of the mask, or puts it back.
     */
    void hideItem(long property);

    /**
     * The counterpart of hideItem: it puts the property bit back into the mask.
     */
    void showItem(long property);

    default void clearProperty(long property) {
        hideItem(property);
    }

    /**
     * Adds a view of the caller's own as a row of the bar; it shows while its id is in the mask.
     */
    void addCustomItem(long property, View view, int index, int width);

    /**
     * A titled tab of the bar; the caller's own rows of that tab index come under the title.
     */
    void addTab(String iconName, int iconRes, String title, int index);

    /**
     * Shows the given view in place of the property rows; null brings the rows back.
     */
    void setContentView(View view);

    /**
     * The item switches: an arrow towards the rectangle, filling the screen on a phone, and
     * whether the values may be changed.
     */
    void setArrowVisible(boolean visible);

    void setPhoneFullScreen(boolean fullScreen);

    default void setFullScreen(boolean fullScreen) {
        setPhoneFullScreen(fullScreen);
    }

    /**
     * Inverts its argument: pad mode true means not full screen on a phone.
     */
    default void setPadMode(boolean pad) {
        setPhoneFullScreen(!pad);
    }

    void setEditable(boolean editable);

    /**
     * Both setEnabled and setMoreEnabled are the same switch as setEditable.
     */
    default void setEnabled(boolean enabled) {
        setEditable(enabled);
    }

    default void setMoreEnabled(boolean enabled) {
        setEditable(enabled);
    }

    /**
     * A pinned bar stays open when the document is tapped.
     */
    void setPinned(boolean pinned);

    void setDismissListener(DismissListener listener);

    void show(RectF rect, boolean showArrow);

    default void showAt(RectF rect, boolean showArrow) {
        show(rect, showArrow);
    }

    default void showBar(RectF rect, boolean showArrow) {
        show(rect, showArrow);
    }

    void update(RectF rect);

    default void updatePosition(RectF rect) {
        update(rect);
    }

    default void updateRect(RectF rect) {
        update(rect);
    }

    default void setRect(RectF rect) {
        update(rect);
    }

    default void setAnchorRect(RectF rect) {
        update(rect);
    }

    /**
     * Takes the same path as update(rect); the arrow flag is not passed on.
     */
    default void setAnchorRect(RectF rect, boolean showArrow) {
        update(rect);
    }

    boolean isShowing();

    void dismiss();

    /**
     * Only false does anything here; true leaves the bar as it is, and show is still needed to
     * open it.
     */
    default void setVisible(boolean visible) {
        if (!visible) {
            dismiss();
        }
    }

    // Reading settings.

    void setProperty(int property, int value);

    /**
     * These reading-settings setters take an int id, unlike the long ids of the annotation
     * setters. Passing a long constant such as PROPERTY_COLOR picks the annotation overload, while
     * a plain int such as 1 picks the settings overload for the same number.
     */
    void setProperty(int property, boolean value);

    /**
     * Shows (state 1) or hides (state 0) the settings entry of the id.
     */
    void update(int property, int state);

    /**
     * Any number of change listeners can be registered; registerListener and unregisterListener
     * are aliases for adding and removing them.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    default void registerListener(PropertyChangeListener listener) {
        addPropertyChangeListener(listener);
    }

    void removePropertyChangeListener(PropertyChangeListener listener);

    default void unregisterListener(PropertyChangeListener listener) {
        removePropertyChangeListener(listener);
    }

    /**
     * ItemListener is overloaded on parameter type with the change-listener registration, so the
     * argument's static type decides which list it joins.
     */
    void addListener(ItemListener listener);

    void removeListener(ItemListener listener);
}
