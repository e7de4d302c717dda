/*
 * Builds and shows a dialog where the user picks a date, a time of day, or both, with a title that
 * follows the chosen date. The constructor inflates the layout, wires the cancel button and the
 * picker listeners, and sizes the window. setValue then chooses which pickers are visible and
 * loads the starting value, and applyTheme styles the dialog for tablet or phone and shows it. The
 * caller reads the result through getDateText and getTimeText and must attach its own OK handler
 * through getOkButton, since none is set here.
 */
package com.ralderia.security.rms.template;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.ralderia.app.AppCore;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ScreenUtil;
import com.ralderia.view.common.UIMarqueeTextView;
import com.readdle.PDFExpert5.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialog
{
    /**
     * Last mask passed to setValue; applyDate tests it, so it has to be stored before applyDate
     * runs.
     */
    private long mode;

    /**
     * Protected, so subclasses can reach the dialog, its root view and the title.
     */
    protected Dialog dialog;
    protected View contentView;
    protected UIMarqueeTextView titleView;

    private Button okButton;
    private View cuttingLine;
    private Button cancelButton;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * Created once in setupPickers and handed to the pickers each time applyDate runs.
     */
    private DatePicker.OnDateChangedListener dateListener;
    private TimePicker.OnTimeChangedListener timeListener;

    public DateTimeDialog(Context context)
    {
        dialog = new Dialog(context, ScreenUtil.getDialogTheme());
        // The layout is resolved by passing both the resource name and the compiled R id to
        // AppResource.
        contentView = View.inflate(context, AppResource.resolveResourceId(AppResource.R2.layout, "_30700_rms_dialog_date", R.layout._30700_rms_dialog_date), null);
        
        titleView = (UIMarqueeTextView) contentView.findViewById(R.id.rms_date_dialog_title);
        // The width is computed once here from getDialogWidth; nothing in this class recomputes it
        // later.
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);

        AppUtil.setTiledBackground(contentView);

        // On tablets the title gets 24dp side margins.
        if (AppCore.getInstance().getDisplay().isPad())
        {
            applyTabletMargins();
        }
        // No click listener is set on the OK button here; callers attach one through getOkButton.
        okButton = (Button) contentView.findViewById(R.id.rms_date_dialog_ok);
        cuttingLine = contentView.findViewById(R.id.rms_date_dialog_button_cutting_line);

        cancelButton = (Button) contentView.findViewById(R.id.rms_date_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel closes the dialog directly, not through the dialog manager that
                // applyTheme and dismissDialog use.
                dialog.dismiss();
            }
        });

        datePicker = (DatePicker) contentView.findViewById(R.id.rms_date_picker);
        timePicker = (TimePicker) contentView.findViewById(R.id.rms_time_picker);

        // The listeners are built before any call to setValue, so applyDate never hands a null
        // listener to the pickers.
        setupPickers();

        // A transparent window background leaves only the content view's own background visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Tablets get three fifths of the screen width for the current orientation, phones the full
     * width. Integer math truncates, so a 1280 px landscape width gives 3840 / 5 = 768 px and 1001
     * px gives 600.
     */
    public int getDialogWidth()
    {
        if (AppCore.getInstance().getDisplay().isPad())
        {
            if (AppCore.getInstance().getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                return AppCore.getInstance().getDisplay().getLandscapeWidth() * 3 / 5;
            }
            else
            {
                return AppCore.getInstance().getDisplay().getPortraitWidth() * 3 / 5;
            }
        }
        else
        {
            if (AppCore.getInstance().getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                return AppCore.getInstance().getDisplay().getLandscapeWidth();
            }
            else
            {
                return AppCore.getInstance().getDisplay().getPortraitWidth();
            }
        }
    }

    private void applyTabletMargins()
    {
        // The cast assumes the title sits in a LinearLayout. Any exception, such as a
        // ClassCastException from another parent type, is caught and logged, so construction still
        // finishes.
        try
        {
            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).leftMargin = AppCore.getInstance().getDisplay().dpToPx(24.0f);
            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = AppCore.getInstance().getDisplay().dpToPx(24.0f);
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            // A null message is logged as a fixed text instead.
            if (e.getMessage() != null)
            {
                AppLog.error("UITextEditDialog", e.getMessage());
            }
            else
            {
                AppLog.error("UITextEditDialog", "usePadDimes_has_an_error");
            }
        }
    }

    private void setupPickers()
    {
        dateListener = new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // Calendar.getInstance keeps the current time of day; only year, month and day
                // come from the picker, and those are all that formatDate uses.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);

                titleView.setText(formatDate(calendar));
            }
        };

        // The time listener is empty, so time changes never touch the title; the time is read only
        // through getTimeText.
        timeListener = new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
            }
        };
    }

    public Button getOkButton()
    {
        return okButton;
    }

    /**
     * Returns the short date in the user's system date format, a space, and the localized weekday
     * name from string resources. The default branch leaves the weekday empty, which leaves a
     * trailing space.
     */
    public String formatDate(final Calendar calendar)
    {
        String weekText = "";

        switch (calendar.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.SUNDAY:
                weekText = AppResource.getString2("rms_week_sunday", R.string.rms_week_sunday);
                break;
            case Calendar.MONDAY:
                weekText = AppResource.getString2("rms_week_monday", R.string.rms_week_monday);
                break;
            case Calendar.TUESDAY:
                weekText = AppResource.getString2("rms_week_tuesday", R.string.rms_week_tuesday);
                break;
            case Calendar.WEDNESDAY:
                weekText = AppResource.getString2("rms_week_wednesday", R.string.rms_week_wednesday);
                break;
            case Calendar.THURSDAY:
                weekText = AppResource.getString2("rms_week_thursday", R.string.rms_week_thursday);
                break;
            case Calendar.FRIDAY:
                weekText = AppResource.getString2("rms_week_friday", R.string.rms_week_friday);
                break;
            case Calendar.SATURDAY:
                weekText = AppResource.getString2("rms_week_saturday", R.string.rms_week_saturday);
                break;
            default:
                break;
        }
        return (DateFormat.getDateFormat(AppCore.getInstance().getAppContext())).format(calendar.getTime()) + " " + weekText;
    }

    /**
     * Styles the dialog for tablet or phone and then shows it through the dialog manager; setValue
     * only updates the views, so it can run before or after.
     */
    public void applyTheme()
    {
        // The divider between the two buttons is made visible on both device types.
        cuttingLine.setVisibility(View.VISIBLE);
        
        if (AppCore.getInstance().getDisplay().isPad())
        {
            contentView.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_dialog_radian", R.drawable._30500_dialog_radian));
            okButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_right_button_background_selector", R.drawable._30500_dialog_right_button_background_selector));
            cancelButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_left_button_background_selector", R.drawable._30500_dialog_left_button_background_selector));

            // Below API level 11 the two selectors are swapped, so OK takes the left-edge
            // background and Cancel the right-edge one.
            if (Build.VERSION.SDK_INT < 11) // android 2.x
            {
                okButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_left_button_background_selector", R.drawable._30500_dialog_left_button_background_selector));
                cancelButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dialog_right_button_background_selector", R.drawable._30500_dialog_right_button_background_selector));
            }
        }
        else
        {
            contentView.setBackgroundColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
            okButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
            cancelButton.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_rd_menu_item_selector", R.drawable._30500_rd_menu_item_selector));
            // On phones the dialog has a plain white background and is anchored to the bottom of
            // the screen.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        AppCore.getInstance().getDialogManager().showDialog(dialog, null);
    }

    /**
     * A null title is ignored and the current one kept. When the date picker is active, applyDate
     * and the date listener overwrite the title with the formatted date.
     */
    public void setTitle(String title)
    {
        if (title != null)
        {
            this.titleView.setText(title);
        }
    }

    /**
     * Closes through the dialog manager, matching the showDialog call in applyTheme.
     */
    public void dismissDialog()
    {
        AppCore.getInstance().getDialogManager().dismissDialog(dialog);
    }

    /**
     * applyMode must come first, because it stores the mask that applyDate reads to decide which
     * pickers to load. Example: mode 3 loads both date and time, and mode 2 loads only the time
     * and leaves the title untouched.
     */
    public void setValue(long mode, Date date)
    {
        applyMode(mode);
        applyDate(date);
    }

    public String getTimeText()
    {
        // Hour and minute are joined without zero padding, so 9:05 reads as "9:5" and 14:30 as
        // "14:30".
        return timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
    }

    public String getDateText()
    {
        // Fields are not padded, so a single-digit month or day appears as one digit.
        return datePicker.getYear() + "/" + (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth(); // getMonth() returns a zero based value.
    }

    // Bit 1 shows the date picker, bit 2 the time picker.
    private void applyMode(long mode)
    {
        // Both pickers are hidden first, so a cleared bit always hides its picker; mode 0 shows
        // neither.
        datePicker.setVisibility(View.GONE);
        timePicker.setVisibility(View.GONE);
        
        if ((1L & mode) != 0)
        {
            datePicker.setVisibility(View.VISIBLE);
        }

        if ((2L & mode) != 0)
        {
            timePicker.setVisibility(View.VISIBLE);
        }
        
        this.mode = mode;
    }

    @TargetApi(14)
    private void applyDate(Date date)
    {
        // Calendar.getInstance uses the default time zone, so the fields read below are local
        // values.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if ((mode & 1L) != 0)
        {
            // init loads the date and installs the listener in one step, so later user changes
            // update the title.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), dateListener);
            try
            {
                // The earliest selectable moment is set to now, so days before today cannot be
                // picked.
                datePicker.setMinDate(Calendar.getInstance().getTimeInMillis());
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                // If setMinDate throws, the picker is reset to today and the minimum is set again
                // from that same instant.
                Calendar tempCal = Calendar.getInstance();
                tempCal.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                datePicker.init(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), dateListener);
                datePicker.setMinDate(tempCal.getTimeInMillis());
            }
            // Only the spinner fields are shown, not the calendar grid.
            datePicker.setCalendarViewShown(false);

            // The title is set from the given date, not from the picker's state.
            titleView.setText(formatDate(calendar));
        }

        if ((mode & 2L) != 0)
        {
            // The time picker shows 24-hour format, matching the HOUR_OF_DAY value it is given.
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener(timeListener);
        }
    }
}
