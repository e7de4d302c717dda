/*
 * A dialog that lets the user pick a rights-management template or policy from a list page (mode
 * 1) or edit a single policy on a policy page (mode 2). switchMode changes the toolbar, content
 * view, button set and outside-touch cancelling together. Callers open it with showWithTemplates
 * or showWithPolicy, which store the result callback. Choosing or creating an entry on the list
 * page loads the policy page and enters mode 2. From mode 2, saving or confirming checks the
 * expiry option first, then either refreshes an existing policy or returns a custom policy to the
 * callback. The watermark listener hands off to a WatermarkFragment and closes the dialog;
 * onTemplateChanged later reopens it.
 */
package com.ralderia.security.rms.template;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.security.rms.watermark.WatermarkFragment;
import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.ralderia.view.dialog.CommonDialog;
import com.ralderia.view.dialog.base.RateDialog;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_TitleBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;
import com.readdle.PDFExpert5.R;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TemplatePickerDialog extends BaseSelectView implements PolicyChangeListener {
  private Context context;
  private View rootView;
  /**
   * The mode is -1 until the constructor calls switchMode(1). Mode 1 shows the list page and mode
   * 2 shows the policy page. The click, key and cancel handlers all read this field to decide what
   * to do.
   */
  private int mode = -1;
  /**
   * The callback is set only by the show methods, so it is null before then; the cancel paths
   * check it for null before using it.
   */
  private ResultCallback<RMS_PolicyPickerResult> callback;
  private ITB_BaseItem topTitleItem, topBackItem, bottomBackItem, bottomTitleItem,
      saveItem, editDescriptorItem;
  private ITB_BaseBar topBar, bottomBar;
  private TemplatePicker listPage;
  private TemplateHost policyPage;
  /**
   * The theme is true on pad displays. It selects white rounded bars, blue text and back icons,
   * the shadow window background, and the visible title line in mode 1.
   */
  private boolean blueTheme = false;
  private LinearLayout topTitleLayout, contentLayout;
  private View titleLine;
  private PickerCallback selectListener;
  private PolicyListener watermarkListener;

  /**
   * The text size is shared by both bar titles.
   */
  final private float titleSize = 18;
  public TemplatePickerDialog(Context context) {
    super(context);
    this.context = context;
    blueTheme = AppCore.getInstance().getDisplay().isPad();
    rootView = getDialogView();
    topTitleLayout = (LinearLayout) rootView.findViewById(R.id.dlg_top_title);
    contentLayout = (LinearLayout) rootView.findViewById(R.id.dlg_contentview);
    // initPicker has to run before switchMode(1), because updateTopBar and updateContent use the
    // bars and pages it creates.
    initPicker();
    switchMode(1);
  }

  private void initPicker() {
    titleLine = rootView.findViewById(R.id.dlg_top_title_line_blue);
    // The title line stays hidden until updateTopBar shows it in mode 1 on the blue theme.
    titleLine.setVisibility(View.GONE);
    if (blueTheme) {
      Window window = getWindow();
      window.setBackgroundDrawableResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_9_30700_rms_dialog_bg_shadow", R.drawable._9_30700_rms_dialog_bg_shadow));
    }
    initTopBar();
    initBottomBar();
    listPage = new TemplatePickerView();
    policyPage = new TemplatePageView();
    // Both listeners are built here, before bindListeners, and kept in fields so the show methods
    // can hand them to the pages each time the dialog opens.
    createSelectListener();
    createWatermarkListener();
    bindListeners();
  }

  private void initTopBar() {
    if (blueTheme) {
      topBar = new TB_DefaultBar(context);
    }else {
      topBar = new TB_TitleBar(context);
    }
    styleBar(topBar);
    topBackItem = new ToolbarItem(context);
    topTitleItem = new ToolbarItem(context);
    topTitleItem.setText(AppResource.getAppStringRes("rms_picker_template_title", R.string.rms_picker_template_title));
    topTitleItem.setTextSize(titleSize);
    if (blueTheme) {
      topBackItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_dlg_back_blue_selector", R.drawable._30500_dlg_back_blue_selector));
      topTitleItem.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
    } else {
      topBackItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30500_cloud_back", R.drawable._30500_cloud_back));
      topTitleItem.setTextColor(AppResource.getColor2("ui_color_white", R.color.ui_color_white));
    }
    // Both items go into the left-top slot, with the back item added first.
    topBar.addItem(topBackItem, ITB_BaseBar.TB_Position.Position_LT);
    topBar.addItem(topTitleItem, ITB_BaseBar.TB_Position.Position_LT);
  }

  private void initBottomBar() {
    bottomBar = new TB_DefaultBar(context);
    styleBar(bottomBar);
    bottomBackItem = new ToolbarItem(context);
    bottomTitleItem = new ToolbarItem(context);
    saveItem = new ToolbarItem(context);
    editDescriptorItem = new ToolbarItem(context);
    bottomTitleItem.setText(AppResource.getAppStringRes("rms_create_template_title", R.string.rms_create_template_title));
    bottomTitleItem.setTextSize(titleSize);
    if (blueTheme) {
      bottomBackItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dlg_back_blue_selector", R.drawable._30500_dlg_back_blue_selector));
      bottomTitleItem.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
      saveItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30700_rms_template_save_pad_selector", R.drawable._30700_rms_template_save_pad_selector));
      editDescriptorItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30700_rms_template_edit_descriptor_pad_selector", R.drawable._30700_rms_template_edit_descriptor_pad_selector));
    } else {
      bottomBackItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "cloud_back", R.drawable._30500_cloud_back));
      bottomTitleItem.setTextColor(AppResource.getColor2("", R.color.ui_color_white));
      saveItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30700_rms_template_save_phone_selector", R.drawable._30700_rms_template_save_phone_selector));
      editDescriptorItem.setImageResource(AppResource.resolveResourceId(AppResource.R2.drawable, "_30700_rms_template_edit_descriptor_phone_selector", R.drawable._30700_rms_template_edit_descriptor_phone_selector));
    }
    // The bottom bar starts with saveItem in the right-bottom slot; each entry into mode 2 swaps
    // it with editDescriptorItem as needed.
    bottomBar.addItem(bottomTitleItem, ITB_BaseBar.TB_Position.Position_CENTER);
    bottomBar.addItem(saveItem, ITB_BaseBar.TB_Position.Position_RB);
    // On the phone theme the bottom back item's view is hidden.
    if (!blueTheme) {
      bottomBackItem.getContentView().setVisibility(View.GONE);
    }
  }

  private void styleBar(ITB_BaseBar bar) {
    if (blueTheme) {
      bar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.drawable, "dlg_title_bg_circle_corner_white", R.drawable._30500_dlg_title_bg_circle_corner_white));
    } else {
      bar.setBackgroundResource(AppResource.resolveResourceId(AppResource.R2.color, "ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));
    }
  }

  private void bindListeners() {
    topBackItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each click handler returns early on a repeated click, so a double tap cannot run the
        // action twice.
        if(AppUtil.isRepeatedClick()){return;}
        dismiss();
      }
    });

    bottomBackItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppUtil.isRepeatedClick()){return;}
        switchMode(1);
      }
    });

    saveItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppUtil.isRepeatedClick()){return;}
        // A new save dialog is built on every click. Its save button checks the expiry, builds a
        // policy from the typed name and description, shows it on the list page and returns to
        // mode 1.
        final SaveAsTemplateDialog saveDialog = new SaveAsTemplateDialog(context);
        saveDialog.getSaveButton().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if(AppUtil.isRepeatedClick()){return;}
            // The check runs before createPolicy, so an expiry in the past leaves the save dialog
            // open with an error shown on top.
            if (!isExpiryValid(policyPage)) {
              showPermissionError();
              return;
            }

            PolicyDescriptor desc = policyPage.createPolicy(saveDialog.getNameText(), saveDialog.getDescriptionText());
            listPage.showPolicy(desc);

            switchMode(1);
            saveDialog.getDialog().dismiss();
          }
        });
        // The save dialog receives the current saved policies from RmsTemplateManager.
        saveDialog.setPolicies(RmsTemplateManager.getInstance().getPolicies());
        saveDialog.showDialog();
        // Focus is requested before showKeyboard, so the delayed keyboard request targets a
        // focused field.
        saveDialog.getNameEditText().requestFocus();
        showKeyboard(saveDialog.getNameEditText());
      }
    });

    editDescriptorItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppUtil.isRepeatedClick()){return;}
        final SaveAsTemplateDialog saveDialog = new SaveAsTemplateDialog(context);
        saveDialog.setTitle(AppResource.getAppStringRes("rms_template_create_edit_name_description", R.string.rms_template_create_edit_name_description));
        saveDialog.getNameEditText().setText(policyPage.getTitle());
        // The current title is selected, so typing replaces it rather than appending to it.
        saveDialog.getNameEditText().selectAll();
        saveDialog.getNameEditText().requestFocus();
        showKeyboard(saveDialog.getNameEditText());
        saveDialog.getDescriptionEditText().setText(policyPage.getDescription());
        saveDialog.getSaveButton().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if(AppUtil.isRepeatedClick()){return;}

            // The input name goes to setTitle and the input description to setDescription.
            policyPage.setTitle(saveDialog.getNameText());
            policyPage.setDescription(saveDialog.getDescriptionText());
            saveDialog.getDialog().dismiss();
          }
        });
        saveDialog.showDialog();
      }
    });

    setResultCallback(new RateDialog.DialogCallback() {
      @Override
      public void onResult(long id) {
        // 4 is the right button, 1 the left one
        if(id == 4L) {
          if(AppUtil.isRepeatedClick()){return;}
          // The right button does nothing in mode 1.
          if (mode == 2){
            // If the page is enabled, the policy page's current policy is refreshed and then
            // replaced in the list; otherwise a custom policy is returned to the caller.
            if (policyPage.isEnabled()) {
              if (!isExpiryValid(policyPage)) {
                showPermissionError();
                return;
              }

              // If refreshPolicy's onCancel runs, nothing happens and the dialog stays in mode 2.
              RmsTemplateManager.getInstance().refreshPolicy(policyPage.getPolicy(), new ResultCallback() {
                @Override
                public void onResult(Object o) {
                  // The rebuilt policy keeps the page's own title and description, which the
                  // edit-descriptor dialog may have changed.
                  PolicyDescriptor desc = policyPage.createPolicy(policyPage.getTitle(), policyPage.getDescription());
                  listPage.replacePolicy(policyPage.getPolicy(), desc);

                  // switchMode is posted to the main handler, so the view changes run on the UI
                  // thread whichever thread delivers the refresh result.
                  AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                      switchMode(1);
                    }
                  });
                }

                @Override
                public void onCancel() {

                }
              });
            } else {
              if (!isExpiryValid(policyPage)) {
                showPermissionError();
                return;
              }

              // The custom result has no template and a policy created with a null name and
              // description. It goes to the callback before the dialog is dismissed.
              RMS_PolicyPickerResult result = new RMS_PolicyPickerResult();
              result.policy = policyPage.createPolicy(null, null);
              result.template = null;
              result.type = RMS_PolicyPickerResult.PolicyPickerResultType.Custom;
              callback.onResult(result);
              dismiss();
            }
          }
        }else if (id == 1L) {
          if(AppUtil.isRepeatedClick()){return;}
          // The left button steps back from mode 2 to the list. In mode 1 it closes the dialog and
          // reports a cancel.
          if (mode == 2) {
            switchMode(1);
          }else if (mode == 1) {
            dismiss();
            if (callback != null) {
              callback.onCancel();
            }
          }
        }
      }

      @Override
      public void onBackClick() {

      }
    });
    this.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          // Returning false in mode 1 leaves the back key to the dialog's default handling, which
          // can cancel it and reach the cancel listener. In mode 2 the key is consumed and only
          // returns to the list.
          if (mode == 1) {
            return false;
          }else if (mode == 2){
            switchMode(1);
            return true;
          }
        }
        return false;
      }
    });
    this.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // A cancel is reported only in mode 1; mode 2 turns off outside-touch cancelling and
        // handles the back key itself.
        if (mode == 1) {
          if (callback != null) callback.onCancel();
        }
      }
    });
  }

  // An enabled expiry option must lie in the future
  private boolean isExpiryValid(TemplateHost page) {
    // The method scans every option group for the expires key. That group's selection decides
    // whether a check is needed, and its date and time options supply the text to parse. If
    // several groups match, the last one wins. If none match, needValid stays false and the method
    // returns true.
    PermissionPanel optionsPanel = page.getPermissionPanel();
    boolean needValid = false;
    String dateStr = "";
    String timeStr = "";
    for (TemplateOptionGroup group:optionsPanel.getUsers()) {
      if (group.getKey().equals("MORE_OPTIONS_GROUP_EXPIRES_ID")) {
        needValid = group.isSelected();
        for (TemplateOptionItem item: group.getOptions()) {
          if (item.isDateOption()) {
            dateStr = item.getDescription();
          }else if (item.isTimeOption()) {
            timeStr = item.getDescription();
          }
        }
      }
    }
    if (needValid) {
      // The date and time are joined with one space; a missing option leaves its part empty. The
      // comparison is strict, so an expiry one minute ago, or equal to the current millisecond,
      // gives false.
      Date permissionExpry = DateUtils.parseDateTime(dateStr+" "+timeStr);
      Date now = new Date();
      return permissionExpry.getTime() > now.getTime();
    }else {
      return true;
    }
  }

  private void showPermissionError(){
    // The error alert is a one-button alert: the input view and cancel button are hidden, and OK
    // only dismisses it.
    final CommonDialog dlg = new CommonDialog(context);
    dlg.getInputView().setVisibility(View.GONE);
    dlg.setTitleRes(AppResource.resolveResourceId(AppResource.R2.string, "formfiller_jsalert", R.string.formfiller_jsalert));
    dlg.getMessageView().setText(AppResource.getAppStringRes("rms_create_template_more_options_permissions_expires_date_err", R.string.rms_create_template_more_options_permissions_expires_date_err));
    dlg.getOkButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dlg.dismissDialog();
      }
    });
    dlg.getCancelButton().setVisibility(View.GONE);
    dlg.showDialog();
  }

  private void showKeyboard(final EditText editText) {
    // The keyboard request is delayed 100 ms on a Timer thread, giving the just-shown save dialog
    // and its focused field time to be ready for soft input.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask(){
      public void run() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
      }
    }, 100);
  }

  private void switchMode(int mode){
    // The field must be set before the update calls, because updateCancelOnTouchOutside reads
    // this.mode rather than its parameter. Values other than 1 or 2 change only the field.
    this.mode = mode;
    updateTopBar(mode);
    updateContent(mode);
    updateButtons(mode);
    updateCancelOnTouchOutside(mode);
  }

  private void updateTopBar(int mode){
    if(mode == 1){
      // Each branch clears the layout before adding, so it holds exactly one bar; a bar view that
      // still had this parent could not be added again.
      topTitleLayout.removeAllViews();
      topTitleLayout.addView(topBar.getContentView());
      if (blueTheme) {
        titleLine.setVisibility(View.VISIBLE);
      }
    }else if(mode == 2){
      topTitleLayout.removeAllViews();
      // An enabled policy page gets the edit-descriptor item and a disabled one gets the save
      // item, so only one of them sits in the right-bottom slot.
      if (policyPage.isEnabled()) {
        bottomBar.removeItem(saveItem);
        bottomBar.addItem(editDescriptorItem, ITB_BaseBar.TB_Position.Position_RB);
      }else {
        bottomBar.removeItem(editDescriptorItem);
        bottomBar.addItem(saveItem, ITB_BaseBar.TB_Position.Position_RB);
      }
      topTitleLayout.addView(bottomBar.getContentView());
      titleLine.setVisibility(View.GONE);
    }
  }

  private void updateContent(int mode){
    if(mode == 1){
      contentLayout.removeAllViews();
      contentLayout.addView(listPage.getView());
    }else if(mode == 2){
      contentLayout.removeAllViews();
      contentLayout.addView(policyPage.getView());
    }
  }

  private void updateButtons(int mode){
    if(mode == 1){
      // Mode 1 passes 0; mode 2 passes 5, the set whose presses arrive in onResult as ids 4 and 1.
      this.setButtons(0L);
    }else if(mode == 2){
      this.setButtons(5L);
    }
  }

  private void updateCancelOnTouchOutside(int mode){
    if(this.mode == 1){
      // Touching outside cancels only in mode 1, which matches the cancel listener reporting
      // cancels only in that mode.
      this.setCanceledOnTouchOutside(true);
    }else if(this.mode == 2){
      this.setCanceledOnTouchOutside(false);
    }
  }

  private void createSelectListener() {
    // onConfirm starts the policy page with no policy, while onSelect loads the chosen one; both
    // then enter mode 2. onDismiss closes the dialog without reporting a cancel.
    selectListener = new PickerCallback() {
      @Override
      public void onConfirm() {
        policyPage.setPolicy((PolicyDescriptor)null);
        switchMode(2);
      }

      @Override
      public void onSelect(PolicyDescriptor policy) {
        policyPage.setPolicy(policy);
        switchMode(2);
      }

      @Override
      public void onDismiss() {
        dismiss();
      }
    };
  }

  private void createWatermarkListener(){
    watermarkListener = new PolicyListener() {
      @Override
      public void onNameChanged(String templateId) {
        // The fragment is looked up by its tag and reused if it exists, otherwise created. It gets
        // a template named by the given id, and this dialog as its settings, so it can call
        // onTemplateChanged later. A fragment that is not yet added is placed in the main
        // container on the back stack; the dialog then closes.
        FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getActivity();
        WatermarkFragment wmFragment = (WatermarkFragment) activity.getSupportFragmentManager().findFragmentByTag("RMS_WatermarkFragment");
        if (wmFragment == null) {
          wmFragment = new WatermarkFragment();
        }

        WatermarkTemplate template = new WatermarkTemplate();
        template.setName(templateId);
        wmFragment.setTemplate(template);
        wmFragment.setSettings(TemplatePickerDialog.this);

        if (wmFragment.isAdded()) {
          activity.getSupportFragmentManager().beginTransaction().attach(wmFragment);
        } else {
          activity.getSupportFragmentManager().beginTransaction().add(R.id.rd_main_id, wmFragment, "RMS_WatermarkFragment").addToBackStack(null).commitAllowingStateLoss();
        }
        TemplatePickerDialog.this.dismiss();
      }

      @Override
      public void onTemplateSelected(WatermarkTemplate template) {
        // This path is the same as onNameChanged, except that the selected template is passed
        // through unchanged instead of building one from an id.
        FragmentActivity activity = (FragmentActivity) AppCore.getInstance().getReadModule().getMainFrame().getActivity();
        WatermarkFragment wmFragment = (WatermarkFragment) activity.getSupportFragmentManager().findFragmentByTag("RMS_WatermarkFragment");
        if (wmFragment == null) {
          wmFragment = new WatermarkFragment();
        }

        wmFragment.setTemplate(template);
        wmFragment.setSettings(TemplatePickerDialog.this);

        if (wmFragment.isAdded()) {
          activity.getSupportFragmentManager().beginTransaction().attach(wmFragment);
        } else {
          activity.getSupportFragmentManager().beginTransaction().add(R.id.rd_main_id, wmFragment, "RMS_WatermarkFragment").addToBackStack(null).commitAllowingStateLoss();
        }
        TemplatePickerDialog.this.dismiss();
      }
    };
  }

  /**
   * Both show methods store the callback, give the list page the callback and selection listener,
   * attach the watermark listener to the policy page, then show the dialog. They differ only in
   * whether a template or a policy is preselected.
   */
  public void showWithTemplates(List<TemplateDescriptor> templates, TemplateDescriptor selected, ResultCallback<RMS_PolicyPickerResult> callback) {
    this.callback = callback;
    listPage.pickTemplate(templates, selected, callback, selectListener);
    policyPage.setListener(watermarkListener);
    super.showDialog();
  }

  public void showWithPolicy(List<TemplateDescriptor> templates, PolicyDescriptor selected, ResultCallback<RMS_PolicyPickerResult> callback) {
    this.callback = callback;
    listPage.pickPolicy(templates, selected, callback, selectListener);
    policyPage.setListener(watermarkListener);
    super.showDialog();
  }

  @Override
  public void onTemplateChanged(WatermarkTemplate template) {
    if (template != null) {
      policyPage.setTemplate(template);
      super.showDialog();
    }else {
      super.showDialog();
    }
  }

}
