/*
 * Drives the bottom toolbar used while editing text: font, size, alignment and colour buttons,
 * plus a popup property bar. The last values are read from stored annotation settings at
 * construction. Every change, whether from a toolbar button or from the popup's onValueChanged
 * callbacks, goes through the set methods. They persist the new value, refresh the button and,
 * when asked, forward the value to the EditTxtImgTool through changeTextEditFormat. The popup is
 * anchored to the pressed button, and the activity listener registered in setListeners reshows the
 * toolbar or closes the popup on configuration changes.
 */
package com.ralderia.module.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.util.AnnotationUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.read.ReaderCore;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.imp.PB_PropertyBar;
import com.readdle.PDFExpert5.R;

public class EditToolBar implements View.OnClickListener, PropertyBar.PropertyBarListener
{
    private TextView fontBtn;
    private TextView fontSizeBtn;
    private ImageView alignBtn;

    private ImageView alignLeftBtn;
    private ImageView alignCenterBtn;
    private ImageView alignRightBtn;

    private EDIT_CircleImageView colorBtn;

    private TextView finishBtn;
    private TextView finishBtn2;
    private TextView showKeyboardBtn;

    private View alignPadding;
    private View alignLeftPadding;
    private View alignCenterPadding;
    private View alignRightPadding;

    private EditTxtImgTool callback;
    private RelativeLayout rootLayout;
    private ViewGroup btnContainer;
    private ViewGroup normalBtnContainer;
    private ViewGroup keyboardBtnContainer;

    /**
     * Settings group under which the five values below are stored and read back.
     */
    String prefsName = "EDIT_TOOL_BAR_PROP";
    String fontName;
    float fontSize;
    int alignment;
    int color;
    int customColor;
    View anchorView;
    long anchorMode;
    /**
     * Screen width captured when the popup opens; a configuration change closes the popup only
     * when the width has changed since then.
     */
    int lastScreenWidth;
    private Context context = AppCore.getInstance().getAppContext();
    private ReaderCore reader = AppCore.getInstance().getReadModule();
    private PropertyBar propertyBar = new PB_PropertyBar(context);

    /**
     * The views must exist before listeners are set and before the set methods run, since both
     * touch the buttons. The stored values are assigned to the fields first, so the four set calls
     * below find no change. They skip persisting and the callback and only fill the button labels,
     * colour and alignment icons.
     */
    EditToolBar(EditTxtImgTool callback)
    {
        this.callback = callback;
        initViews();
        setListeners();

        fontName = AnnotationUtil.getAnnotString(prefsName, "FONTNAME", PropertyBar.FONT_NAMES[0]);
        fontSize = AnnotationUtil.getAnnotFloat(prefsName, "FONTSIZE", 24.0F);
        alignment = AnnotationUtil.getAnnotInt(prefsName, "ALIGNMENT", 0);
        color = AnnotationUtil.getAnnotInt(prefsName, "COLOR", 0xFFFF0000);
        customColor = AnnotationUtil.getAnnotInt(prefsName, "CUSTOMCOLOR", 0xFFFF0000);

        this.setFontName(fontName, false);
        this.setFontSize(fontSize, false);
        this.setAlignment(alignment, false);
        this.setColor(color, false);
    }

    public boolean initViews()
    {
        reader = AppCore.getInstance().getReadModule();
        context = AppCore.getInstance().getAppContext();

        if (AppCore.getInstance().getDisplay().isPad())
            rootLayout = (RelativeLayout) View.inflate(context, R.layout._60300_edit_nav_bar_phone, null);
        else
            rootLayout = (RelativeLayout) View.inflate(context, R.layout._60300_edit_nav_bar_phone, null);

        btnContainer = (ViewGroup) rootLayout.findViewById(R.id.edit_btn_container_rl);
        normalBtnContainer = (ViewGroup) rootLayout.findViewById(R.id.edit_normal_btn_ll);
        keyboardBtnContainer = (ViewGroup) rootLayout.findViewById(R.id.edit_keyboard_btn_ll);

        fontBtn = (TextView) rootLayout.findViewById(R.id.edit_btn_font);
        fontSizeBtn = (TextView) rootLayout.findViewById(R.id.edit_btn_font_size);
        alignBtn = (ImageView) rootLayout.findViewById(R.id.edit_btn_align);

        alignLeftBtn = (ImageView) rootLayout.findViewById(R.id.edit_btn_align_left);
        alignCenterBtn = (ImageView) rootLayout.findViewById(R.id.edit_btn_align_center);
        alignRightBtn = (ImageView) rootLayout.findViewById(R.id.edit_btn_align_right);
        colorBtn = (EDIT_CircleImageView) rootLayout.findViewById(R.id.edit_btn_color);
        finishBtn = (TextView) rootLayout.findViewById(R.id.edit_btn_finish);
        finishBtn2 = (TextView) rootLayout.findViewById(R.id.edit_btn_finish_2);
        showKeyboardBtn = (TextView) rootLayout.findViewById(R.id.edit_btn_show_keyboard);

        alignPadding = rootLayout.findViewById(R.id.edit_btn_align_padding);
        alignLeftPadding = rootLayout.findViewById(R.id.edit_btn_align_left_padding);
        alignCenterPadding = rootLayout.findViewById(R.id.edit_btn_align_center_padding);
        alignRightPadding = rootLayout.findViewById(R.id.edit_btn_align_right_padding);

        rootLayout.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The toolbar is added to the reader's content layout, pinned to the bottom edge.
        reader.getHost().getContentLayout().addView(rootLayout, param);

        showKeyboardBtn.setText("   " + showKeyboardBtn.getText());

        showNormalButtons();
        return true;
    }

    void setListeners()
    {
        fontBtn.setOnClickListener(this);
        fontSizeBtn.setOnClickListener(this);
        alignBtn.setOnClickListener(this);

        alignLeftBtn.setOnClickListener(this);
        alignCenterBtn.setOnClickListener(this);
        alignRightBtn.setOnClickListener(this);

        colorBtn.setOnClickListener(this);

        finishBtn.setOnClickListener(this);

        // Whenever the popup reports a dismissal, the normal button group is shown again.
        propertyBar.setDismissListener(new PropertyBar.DismissListener()
        {
            @Override
            public void onDismiss()
            {
                showNormalButtons();
            }
        });

        AppCore.getInstance().getReadModule().registerActivityEventListener(new DefaultActivityListener()
        {
            @Override
            public void onConfigurationChanged(Activity currActiv, Configuration newConfig)
            {
                // On phones a visible toolbar is shown again, so show can swap between the single
                // alignment button and the three direct buttons for the new orientation.
                if (!AppCore.getInstance().getDisplay().isPad() && EditToolBar.this.isVisible())
                    show();

                // The popup was placed against the anchor's on-screen rectangle, so it is closed
                // if the width has changed since it opened.
                if (propertyBar.isShowing() && lastScreenWidth != AppCore.getInstance().getDisplay().getScreenWidth())
                    hidePropertyBar();
            }
        });
    }

    private RelativeLayout getRootLayout()
    {
        return rootLayout;
    }

    /**
     * A null argument leaves that setting unchanged. The values are stored but nothing is sent
     * through changeTextEditFormat.
     */
    void applyProperties(String fontName, Float fontSize, Integer align, Integer color)
    {
        if (fontName != null)
            this.setFontName(fontName, false);
        if (fontSize != null)
            this.setFontSize(fontSize, false);
        if (align != null)
            this.setAlignment(align, false);
        if (color != null)
            this.setColor(color, false);
    }

    public boolean isVisible()
    {
        return (getRootLayout().getVisibility() == View.VISIBLE);
    }

    /**
     * Chooses the alignment controls. Tablets hide the single alignment button and leave the
     * direct ones as they are. Phones in landscape (width greater than height, such as 1920 by
     * 1080) show the three direct buttons. Phones in portrait show the single button that opens
     * the popup.
     */
    public void show()
    {
        getRootLayout().setVisibility(View.VISIBLE);

        if (AppCore.getInstance().getDisplay().isPad())
        {
            alignBtn.setVisibility(View.GONE);
            alignPadding.setVisibility(View.GONE);
        }
        else
        {
            if (AppCore.getInstance().getDisplay().getScreenWidth() > AppCore.getInstance().getDisplay().getScreenHeight())
            {
                alignBtn.setVisibility(View.GONE);
                alignPadding.setVisibility(View.GONE);
                alignLeftBtn.setVisibility(View.VISIBLE);
                alignLeftPadding.setVisibility(View.VISIBLE);
                alignCenterBtn.setVisibility(View.VISIBLE);
                alignCenterPadding.setVisibility(View.VISIBLE);
                alignRightBtn.setVisibility(View.VISIBLE);
                alignRightPadding.setVisibility(View.VISIBLE);
            }
            else
            {
                alignBtn.setVisibility(View.VISIBLE);
                alignPadding.setVisibility(View.VISIBLE);
                alignLeftBtn.setVisibility(View.GONE);
                alignLeftPadding.setVisibility(View.GONE);
                alignCenterBtn.setVisibility(View.GONE);
                alignCenterPadding.setVisibility(View.GONE);
                alignRightBtn.setVisibility(View.GONE);
                alignRightPadding.setVisibility(View.GONE);
            }
        }

        // Re-applies the cached values so labels and icons match the fields after the layout
        // change.
        this.setFontName(fontName, false);
        this.setFontSize(fontSize, false);
        this.setAlignment(alignment, false);
        this.setColor(color, false);
    }

    public void hide()
    {
        // INVISIBLE rather than GONE keeps the toolbar's space in the layout; an open popup is
        // closed too.
        getRootLayout().setVisibility(View.INVISIBLE);
        hidePropertyBar();
    }

    /**
     * Returns the root layout's padding; showPropertyBar uses its height, which Rect computes as
     * bottom minus top.
     */
    public Rect getPadding()
    {
        Rect rect = new Rect();
        rect.left = getRootLayout().getPaddingLeft();
        rect.top = getRootLayout().getPaddingTop();
        rect.right = getRootLayout().getPaddingRight();
        rect.bottom = getRootLayout().getPaddingBottom();
        return rect;
    }

    public void setPadding2(int left, int top, int right, int bottom)
    {
        getRootLayout().setPadding(left, top, right, bottom);
    }

    /**
     * Height of the button row, not of the padded root layout.
     */
    public int getHeight()
    {
        return btnContainer.getHeight();
    }

    /**
     * Loads the four current values into the popup so it opens on the toolbar's state.
     */
    void applyToPropertyBar(PropertyBar propertyBar)
    {
        propertyBar.setProperty(8L, fontName);
        propertyBar.setProperty(16L, fontSize);
        propertyBar.setProperty(4096L, alignment);
        propertyBar.setProperty(1L, color);
    }

    void refreshLayout()
    {
        if (AppCore.getInstance().getDisplay().isPad())
            return;
    }

    void showNormalButtons()
    {
        normalBtnContainer.setVisibility(View.VISIBLE);
        keyboardBtnContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Dismisses only if showing, but always restores the normal button group.
     */
    void hidePropertyBar()
    {
        if (propertyBar.isShowing())
            propertyBar.dismiss();
        showNormalButtons();
    }

    /**
     * Stores the anchor and the current screen width for the configuration listener, fills the
     * popup with the current values and sizes it. It then shows the popup against the anchor's
     * global visible rectangle.
     */
    void showPropertyBar(View anchorView, long anchorMode)
    {
        this.anchorView = anchorView;
        this.anchorMode = anchorMode;
        this.lastScreenWidth = AppCore.getInstance().getDisplay().getScreenWidth();

        this.applyToPropertyBar(propertyBar);
        propertyBar.setArrowVisible(true);
        if (AppCore.getInstance().getDisplay().isPad())
            propertyBar.setPhoneFullScreen(false);
        else
            propertyBar.setPhoneFullScreen(false);
        propertyBar.setEditable(false);
        propertyBar.setPropertyChangeListener(this);

        if (AppCore.getInstance().getDisplay().isPad())
            propertyBar.reset(anchorMode);
        else
        {
            // With padding top 0 and bottom 120, height() is 120, so outside full screen the popup
            // is reset with that 120 offset. A zero or negative height, or full screen, uses the
            // plain reset.
            int padding = getPadding().height();
            if (padding > 0 && !AppCore.getInstance().getDisplay().isFullScreen())
                propertyBar.reset(anchorMode, padding);
            else
                propertyBar.reset(anchorMode);
        }

        Rect rect = new Rect();
        // Screen coordinates of the pressed button, used as the popup's anchor.
        anchorView.getGlobalVisibleRect(rect);
        propertyBar.show(new RectF(rect), true);

        refreshLayout();
    }

    @Override
    public void onClick(View v)
    {
        // Buttons that open the popup pass the property code that onValueChanged later receives:
        // 1024 for the font name, 2048 for size, 4096 for alignment and 1 for colour.
        switch (v.getId())
        {
            case R.id.edit_btn_font:
                showPropertyBar(v, 1024L);
                break;
            case R.id.edit_btn_font_size:
                showPropertyBar(v, 2048L);
                break;
            case R.id.edit_btn_align:
                if (AppCore.getInstance().getDisplay().isPad())
                    showPropertyBar(v, 4096L);
                else
                    // alignment together with color
                    showPropertyBar(v, 4097L);
                break;
            // The three direct buttons set alignment 0, 1 or 2 (left, centre, right) straight away
            // and notify the callback.
            case R.id.edit_btn_align_left:
                setAlignment(0, true);
                break;
            case R.id.edit_btn_align_center:
                setAlignment(1, true);
                break;
            case R.id.edit_btn_align_right:
                setAlignment(2, true);
                break;
            case R.id.edit_btn_color:
                if (AppCore.getInstance().getDisplay().isPad())
                    showPropertyBar(v, 1L);
                else
                {
                    // In landscape the direct alignment buttons are on screen, so only colour is
                    // offered. In portrait the combined code 4097, that is 4096 plus 1, shows
                    // alignment and colour together.
                    if (AppCore.getInstance().getDisplay().getScreenWidth() > AppCore.getInstance().getDisplay().getScreenHeight())
                        showPropertyBar(v, 1L);
                    else
                        showPropertyBar(v, 4097L);
                }
                break;
            case R.id.edit_btn_finish:
            case R.id.edit_btn_finish_2:
                // The focused object is released before the toolbar hides.
                this.callback.deactivateFocusObj();
                hide();
                break;
            case R.id.edit_btn_show_keyboard:
                // Raises the soft keyboard and closes any popup.
                this.callback.showSoftInput();
                hidePropertyBar();
                break;
        }
    }

    @Override
    public void onValueChanged(long property, int value)
    {
        // Code 128 is a custom colour: it is stored as the custom colour and also becomes the
        // current colour. Code 1 sets the colour only, and 4096 sets the alignment.
        if (property == 1L)
        {
            setColor(value, true);
        }
        else
        {
            if (property == 128L)
            {
                setCustomColor(value);
                setColor(value, true);
            }
            else
            {
                if (property == 4096L)
                    setAlignment(value, true);
            }
        }
    }

    @Override
    public void onValueChanged(long property, float value)
    {
        // Only size changes arrive as floats; other codes are ignored.
        if (property == 2048L)
            setFontSize(value, true);
    }

    @Override
    public void onValueChanged(long property, String value)
    {
        if (property == 1024L)
            setFontName(value, true);
    }

    /**
     * The new value is persisted whenever it differs, regardless of the flag. saveAndCallback only
     * controls the changeTextEditFormat call, which uses format code 1 for the font name, 2 for
     * size, 3 for alignment and 4 for colour across the four setters. The label is refreshed even
     * when nothing changed.
     */
    void setFontName(String name, boolean saveAndCallback)
    {
        if (!AppUtil.isEqualText(name, fontName))
        {
            fontName = name;
            AnnotationUtil.setAnnotString(prefsName, "FONTNAME", fontName);
            if (saveAndCallback)
                callback.changeTextEditFormat(1, name);
        }
        fontBtn.setText(fontName);
    }

    String getFontName()
    {
        return fontName;
    }

    void setFontSize(float size, boolean saveAndCallback)
    {
        // Exact float comparison, so 24.0 and 24.01 count as a change.
        if (this.fontSize != size)
        {
            this.fontSize = size;
            AnnotationUtil.setAnnotFloat(prefsName, "FONTSIZE", fontSize);
            if (saveAndCallback)
                callback.changeTextEditFormat(2, size);
        }
        // The label truncates: a size of 24.7 shows as 24px.
        fontSizeBtn.setText((int)fontSize + "px");
    }

    float getFontSize()
    {
        return fontSize;
    }

    void setAlignment(int align, boolean saveAndCallback)
    {
        if (this.alignment != align)
        {
            this.alignment = align;
            AnnotationUtil.setAnnotInt(prefsName, "ALIGNMENT", alignment);
            if (saveAndCallback)
                callback.changeTextEditFormat(3, align);
        }
        updateAlignmentIcons(alignment);
    }

    int getAlignment()
    {
        return alignment;
    }

    public void setColor(int color, boolean saveAndCallback)
    {
        if (this.color != color)
        {
            this.color = color;
            AnnotationUtil.setAnnotInt(prefsName, "COLOR", this.color);
            if (saveAndCallback)
                callback.changeTextEditFormat(4, color);
        }
        colorBtn.setFillColor(this.color);
    }

    int getColor()
    {
        return color;
    }

    /**
     * Persisted only; no button or callback is updated here.
     */
    public void setCustomColor(int color)
    {
        this.customColor = color;
        AnnotationUtil.setAnnotInt(prefsName, "CUSTOMCOLOR", this.customColor);
    }

    /**
     * The single button's icon follows 0, 1 or 2 and keeps its old icon for any other value. Each
     * direct button gets the highlight background only on a match, and 0 removes it from the
     * others, so an unknown value highlights none.
     */
    void updateAlignmentIcons(int align)
    {
        switch (align)
        {
            case 0:
                alignBtn.setImageResource(R.drawable._60300_edit_align_left_btn);
                break;
            case 1:
                alignBtn.setImageResource(R.drawable._60300_edit_align_center_btn);
                break;
            case 2:
                alignBtn.setImageResource(R.drawable._60300_edit_align_right_btn);
                break;
        }

        alignLeftBtn.setBackgroundResource(align == 0 ? R.drawable._9_30500_pb_color_bg : 0);
        alignCenterBtn.setBackgroundResource(align == 1 ? R.drawable._9_30500_pb_color_bg : 0);
        alignRightBtn.setBackgroundResource(align == 2 ? R.drawable._9_30500_pb_color_bg : 0);
    }
}
