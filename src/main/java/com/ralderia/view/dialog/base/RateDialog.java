/*
 * Builds the app's framed dialog in code. A vertical root layout holds a title area with a back
 * item and a title item, a one-pixel line, a content area, and a button row that stays hidden
 * until buttons are added. Callers put their view into the content area with setContentView and
 * pick buttons with a bit mask. Clicks arrive through DialogCallback: onResult receives the
 * clicked button's flag, and the back item calls onBackClick and then always dismisses. A platform
 * dismiss listener, installed in the constructor, forwards to DialogDismissListener. Many methods
 * are aliases that call one of these.
 */
package com.ralderia.view.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.readdle.PDFExpert5.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialog with a title bar (back button and title), a content area and a row of buttons chosen by
 * flags. A button click reports its flag to the DialogCallback; the back button reports
 * onBackClick.
 */
public class RateDialog extends Dialog {
    public interface DialogCallback {
        void onResult(long btType);

        void onBackClick();
    }

    public interface DialogDismissListener {
        void onDismiss();
    }

    /**
     * Each button flag is its own bit, so flags combine with |: DIALOG_CANCEL | DIALOG_OK is 5 and
     * shows two buttons.
     */
    public static final long DIALOG_NO_BUTTON = 0L;
    public static final long DIALOG_CANCEL = 1L;
    public static final long DIALOG_SKIP = 2L;
    public static final long DIALOG_OK = 4L;
    public static final long DIALOG_NO = 8L;
    public static final long DIALOG_REPLACE = 16L;
    public static final long DIALOG_COPY = 32L;
    public static final long DIALOG_MOVE = 64L;
    public static final long DIALOG_UPLOAD = 128L;
    public static final long DIALOG_JOIN = 256L;

    protected Context mContext;
    protected LinearLayout mRootView;
    protected LinearLayout mTitleLayout;
    protected TB_DefaultBar mTitleBar;
    protected ToolbarItem mBackItem;
    protected ToolbarItem mTitleItem;
    protected View mTitleLine;
    protected LinearLayout mContentLayout;
    protected LinearLayout mButtonLayout;
    /**
     * Buttons by flag, in the order setButtons adds them; setButtonEnabled looks buttons up here.
     */
    private final Map<Long, Button> mButtons = new LinkedHashMap<Long, Button>();
    /**
     * Field initializers run before the constructor body, so the title item is first added at
     * Position_LT.
     */
    private ITB_BaseBar.TB_Position mTitlePosition = ITB_BaseBar.TB_Position.Position_LT;
    private DialogCallback mCallback;
    private DialogDismissListener mDismissListener;
    /**
     * False unless setAutoDismiss(true) is called, so by default the flag buttons leave the dialog
     * open and the callback decides.
     */
    private boolean mAutoDismiss;
    /**
     * Fade-in length in milliseconds used by show; 200 by default.
     */
    private long mDuration = 200L;

    public RateDialog(Context context, int theme) {
        // A theme of 0 selects the dlg_select_view style.
        super(context, theme != 0 ? theme : R.style.dlg_select_view);
        mContext = context;
        // Must come before any content is added to the window, because the platform rejects
        // requestWindowFeature after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRootView = new LinearLayout(context);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        mRootView.setBackgroundColor(context.getResources().getColor(R.color.ui_color_white));

        mTitleLayout = new LinearLayout(context);
        mTitleLayout.setId(R.id.dlg_top_title);
        mTitleBar = new TB_DefaultBar(context);
        mBackItem = new ToolbarItem(context);
        mBackItem.setImageResource(R.drawable.dlg_back_view);
        mBackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional; the dialog is dismissed either way, after onBackClick
                // has run.
                if (mCallback != null) {
                    mCallback.onBackClick();
                }
                dismiss();
            }
        });
        mTitleItem = new ToolbarItem(context);
        mTitleItem.setTextSize(context.getResources().getDimension(R.dimen.ux_text_height_title));
        mTitleBar.addItem(mBackItem, ITB_BaseBar.TB_Position.Position_LT);
        mTitleBar.addItem(mTitleItem, mTitlePosition);
        mTitleLayout.addView(mTitleBar.getContentView());
        // Style 0 gives the white bar with dark text.
        setTitleStyle(0);
        mRootView.addView(mTitleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTitleLine = new View(context);
        mTitleLine.setId(R.id.dlg_top_title_line_blue);
        mTitleLine.setBackgroundColor(context.getResources().getColor(R.color.ui_color_grey_ffe1e1e1));
        mRootView.addView(mTitleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mContentLayout = new LinearLayout(context);
        mContentLayout.setId(R.id.dlg_contentview);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the content area take all the space left between the title
        // and the buttons.
        mRootView.addView(mContentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mButtonLayout = new LinearLayout(context);
        mButtonLayout.setId(R.id.dlg_buttonview);
        mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        mButtonLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Hidden until setButtons adds a button or a visibility setter shows the row.
        mButtonLayout.setVisibility(View.GONE);
        mRootView.addView(mButtonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // super is needed here, because this class's setContentView would try to put the root into
        // its own content area.
        super.setContentView(mRootView);
        // Runs after the content area is added, because setDialogHeight reads its
        // LinearLayout.LayoutParams, which exist only from addView on.
        setDialogHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A later call to Dialog's setOnDismissListener with a platform listener replaces this
        // one, and DialogDismissListener is then no longer called.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    public View getRootView() {
        return mRootView;
    }

    public View getContentLayout() {
        // Gives the root view, like getRootView; the content area itself comes from
        // getContentView.
        return mRootView;
    }

    public View getContentRoot() {
        return mRootView;
    }

    /**
     * The whole dialog view: title bar (dlg_top_title), its line and the content area
     * (dlg_contentview).
     */
    public View getDialogView() {
        return mRootView;
    }

    /**
     * Puts the view into the content area, between the title bar and the buttons.
     */
    @Override
    public void setContentView(View view) {
        // Old content is always removed, so null just empties the content area.
        mContentLayout.removeAllViews();
        if (view != null) {
            // A view may have only one parent, so it is detached from any earlier one before being
            // added.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Dialog's other setContentView overloads are not overridden here, and they replace
            // the whole root, title and buttons included.
            mContentLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Height of the dialog window in pixels, or MATCH_PARENT (-1) or WRAP_CONTENT (-2). With
     * WRAP_CONTENT the content area takes the content's own height.
     */
    public void setDialogHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Weight 0 lets the content area take its own height, so the window wraps the title,
            // content and buttons.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 0;
        } else {
            // For MATCH_PARENT or a pixel height, the content area fills what is left: a 900-pixel
            // window keeps 900 pixels, minus the title, line and buttons, for content.
            params.height = 0;
            params.weight = 1;
        }
        mContentLayout.setLayoutParams(params);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window always spans the full width; only its height follows the argument.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = height;
        getWindow().setAttributes(lp);
    }

    public void setContentHeight(int height) {
        setDialogHeight(height);
    }

    public void setHeight(int height) {
        setDialogHeight(height);
    }

    /**
     * Lets the dialog fill the screen.
     */
    public void setFullScreen(boolean fullScreen) {
        // false means WRAP_CONTENT, so the dialog fits its content.
        setDialogHeight(fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void applyFullScreen() {
        setFullScreen(true);
    }

    /**
     * init, initDialog, initialize, initView and setupLayout all only make the dialog fill the
     * screen, which the constructor already does.
     */
    public void init() {
        applyFullScreen();
    }

    public void initDialog() {
        applyFullScreen();
    }

    public void initialize() {
        applyFullScreen();
    }

    public void initView() {
        applyFullScreen();
    }

    public void setupLayout() {
        applyFullScreen();
    }

    /**
     * The content area, where a caller may put its own views.
     */
    public ViewGroup getContentView() {
        return mContentLayout;
    }

    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets the text on the title item even after setTopBar has replaced the title bar, and in
        // that case the text is not visible.
        mTitleItem.setText(title == null ? null : title.toString());
    }

    @Override
    public void setTitle(int resId) {
        // The id must name a string resource; getString throws for an unknown one.
        setTitle(mContext.getString(resId));
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setTitleText(int resId) {
        setTitle(resId);
    }

    public void setHeaderTitle(String title) {
        setTitle(title);
    }

    public void setTitleColor(int color) {
        mTitleItem.setTextColor(color);
    }

    public void setTitlePosition(ITB_BaseBar.TB_Position position) {
        // Removed and added again so that the bar places the item at the new position.
        mTitleBar.removeItem(mTitleItem);
        mTitlePosition = position;
        mTitleBar.addItem(mTitleItem, position);
    }

    /**
     * Style 1 is a blue title bar with white text; any other style a white bar with dark text.
     */
    public void setTitleStyle(int style) {
        int bar = style == 1 ? R.color.ui_color_blue_ff179cd8 : R.color.ui_color_white;
        int text = style == 1 ? R.color.ui_color_white : R.color.ui_color_grey_ff212121;
        mTitleBar.setBackgroundColor(mContext.getResources().getColor(bar));
        mTitleItem.setTextColor(mContext.getResources().getColor(text));
    }

    public void setTitleBarStyle(int style) {
        setTitleStyle(style);
    }

    public void setStyle(int style) {
        setTitleStyle(style);
    }

    public void setStyleMode(int style) {
        setTitleStyle(style);
    }

    public void setDialogMode(int style) {
        setTitleStyle(style);
    }

    public void setViewMode(int style) {
        setTitleStyle(style);
    }

    public void setTitleVisibility(int visibility) {
        mTitleLayout.setVisibility(visibility);
    }

    public void setHeaderVisibility(int visibility) {
        setTitleVisibility(visibility);
    }

    public void setTitleVisible(boolean visible) {
        setTitleVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackButtonVisibility(int visibility) {
        // Hides only the back item; the title bar and the title stay.
        mBackItem.getContentView().setVisibility(visibility);
    }

    public void setBackButtonVisible(boolean visible) {
        setBackButtonVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackVisible(boolean visible) {
        setBackButtonVisible(visible);
    }

    /**
     * Only shows or hides the back button, nothing else.
     */
    public void setEditable(boolean backVisible) {
        setBackButtonVisible(backVisible);
    }

    /**
     * Shows the given view in place of the title bar; null brings the title bar back.
     */
    public void setTopBar(View view) {
        mTitleLayout.removeAllViews();
        View bar = view != null ? view : mTitleBar.getContentView();
        // The chosen view is detached from any earlier parent, since a view may have only one.
        if (bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        mTitleLayout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTitleView(View view) {
        setTopBar(view);
    }

    public void setTopToolbar(View view) {
        setTopBar(view);
    }

    /**
     * Shows one button for each flag set, in flag order from left to right: cancel (1), skip (2),
     * OK (4), no (8), replace (16), copy (32), move (64), upload (128), join (256).
     */
    public void setButtons(long buttons) {
        // Clearing first means each call sets the full button list: setButtons(DIALOG_OK) after
        // setButtons(5) leaves only OK.
        mButtonLayout.removeAllViews();
        mButtons.clear();
        addButton(buttons, DIALOG_CANCEL, R.string.fx_string_cancel);
        addButton(buttons, DIALOG_SKIP, R.string.fm_paste_skip);
        addButton(buttons, DIALOG_OK, R.string.fx_string_ok);
        addButton(buttons, DIALOG_NO, R.string.js_alert_no_view);
        addButton(buttons, DIALOG_REPLACE, R.string.fm_paste_replace);
        addButton(buttons, DIALOG_COPY, R.string.fx_string_copy);
        addButton(buttons, DIALOG_MOVE, R.string.fm_move);
        addButton(buttons, DIALOG_UPLOAD, R.string.fx_string_upload);
        addButton(buttons, DIALOG_JOIN, R.string.rv_sharereview_join);
        // A mask with no known flag, such as 0, leaves the row hidden.
        mButtonLayout.setVisibility(mButtons.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void addButton(long buttons, final long flag, int textId) {
        // Bitwise test with buttons 5: DIALOG_SKIP (2) gives 5 & 2 = 0 and is skipped, while
        // DIALOG_OK (4) gives 4 and is added.
        if ((buttons & flag) == 0) {
            return;
        }
        Button button = new Button(mContext);
        button.setText(textId);
        button.setBackgroundResource(R.drawable.dlg_button_bg_view);
        button.setTextColor(mContext.getResources().getColorStateList(R.color.dlg_button_text_view));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // The callback learns which button was clicked from its flag; dismissal, if
                    // switched on, follows the callback.
                    mCallback.onResult(flag);
                }
                if (mAutoDismiss) {
                    dismiss();
                }
            }
        });
        // Recorded by flag for setButtonEnabled, which needs a single flag.
        mButtons.put(flag, button);
        mButtonLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setButton(long buttons) {
        setButtons(buttons);
    }

    public void setButtonFlags(long buttons) {
        setButtons(buttons);
    }

    public void setButtonMode(long buttons) {
        setButtons(buttons);
    }


    public void setContentType(int buttons) {
        // An int mask widens to long unchanged, so these setters take the same flags.
        setButtons(buttons);
    }

    public void setSelectMode(int buttons) {
        setButtons(buttons);
    }

    public void setHeaderMode(int buttons) {
        setButtons(buttons);
    }

    public void setButtonEnabled(boolean enabled, long flag) {
        // The flag must be a single button's bit. A combined mask such as 5 matches no key and
        // changes nothing, and so does a flag whose button is not shown.
        Button button = mButtons.get(flag);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    public void setButtonEnable(boolean enabled, long flag) {
        setButtonEnabled(enabled, flag);
    }

    public void setButton(boolean enabled, long flag) {
        setButtonEnabled(enabled, flag);
    }

    public void setBottomBarVisibility(int visibility) {
        // Changes only visibility; a later setButtons sets it again from whether any button was
        // added.
        mButtonLayout.setVisibility(visibility);
    }

    public void setButtonVisibility(int visibility) {
        setBottomBarVisibility(visibility);
    }

    public void setButtonsVisible(boolean visible) {
        setBottomBarVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showBottomBar() {
        setBottomBarVisibility(View.VISIBLE);
    }

    /**
     * When set, a button click dismisses the dialog after the callback has run.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        // Applies to the flag buttons only; the back item always dismisses.
        mAutoDismiss = autoDismiss;
    }

    public void setDialogCallback(DialogCallback callback) {
        mCallback = callback;
    }

    /**
     * setCallback is overloaded for both callback types, so a plain null argument does not compile
     * without a cast.
     */
    public void setCallback(DialogCallback callback) {
        setDialogCallback(callback);
    }

    public void setListener(DialogCallback callback) {
        setDialogCallback(callback);
    }

    public void setResultCallback(DialogCallback callback) {
        setDialogCallback(callback);
    }

    public void setResultListener(DialogCallback callback) {
        setDialogCallback(callback);
    }

    public void setDismissListener(DialogDismissListener listener) {
        mDismissListener = listener;
    }

    public void setDismissCallback(DialogDismissListener listener) {
        setDismissListener(listener);
    }

    /**
     * An overload beside Dialog's setOnDismissListener(OnDismissListener). This one only stores
     * the listener, which the constructor's platform listener then calls.
     */
    public void setOnDismissListener(DialogDismissListener listener) {
        setDismissListener(listener);
    }

    public void setCallback(DialogDismissListener listener) {
        setDismissListener(listener);
    }

    /**
     * Length in milliseconds of the fade the dialog shows with; 0 shows it at once.
     */
    public void setDuration(long duration) {
        // A negative value also turns the fade off.
        mDuration = duration;
    }

    /**
     * setDismissDelay and setAnimationDuration set the same fade; only show reads it.
     */
    public void setDismissDelay(long duration) {
        setDuration(duration);
    }

    public void setAnimationDuration(long duration) {
        setDuration(duration);
    }

    /**
     * Shows the dialog, fading it in when animate is set and the duration is above 0.
     */
    public void show(boolean animate) {
        // The dialog is shown first, and the root view then fades from transparent to opaque.
        super.show();
        if (animate && mDuration > 0) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(mDuration);
            mRootView.startAnimation(animation);
        }
    }

    @Override
    public void show() {
        // Overrides Dialog.show, so any plain show call fades in.
        show(true);
    }

    public void showDialog() {
        show(true);
    }

    public void showDialog(boolean animate) {
        show(animate);
    }

    public void display() {
        show(true);
    }

    public void closeDialog() {
        // closeDialog, close and dismissDialog all dismiss, which also runs the forwarded
        // DialogDismissListener.
        dismiss();
    }

    public void close() {
        dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }
}
