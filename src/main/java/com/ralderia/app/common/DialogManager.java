/*
 * Shows dialog fragments, plain dialogs and alert dialogs, keeping tracked ones on a stack with an
 * optional callback so dismissAll can close them newest first and then run each callback. Show
 * calls push an entry only after the show succeeds; when showing throws, the callback runs at once
 * instead, so a caller waiting for dismissal is not left waiting. The individual dismiss methods
 * drop the target's entries from the stack but run no callbacks; only dismissAll does.
 * Construction registers a document listener through AppCore's event manager, which must already
 * be available.
 */
package com.ralderia.app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralderia.app.AppCore;
import com.ralderia.app.event.DocListenerAdapter;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.model.DM_Document;

import java.util.Stack;

public class DialogManager
{

  /**
   * Dialog entry, to keep the callback what will be called when the dialog dismiss.
   */
  class DialogEntry
  {
    /**
     * Run by dismissAll after the target has been closed; may be null.
     */
    DialogManager.DismissCallback callback;
    /**
     * The DialogFragment, Dialog, AlertDialog or PopupWindow to close; removeEntry matches it by
     * identity.
     */
    Object target;

    DialogEntry(Object target, DismissCallback callback)
    {
      this.target = target;
      this.callback = callback;
    }
  }

  /**
   * Dismiss callback
   */
  public interface DismissCallback
  {
    void onDismiss();
  }

  /**
   * Tracked entries, newest on top, so dismissAll closes the most recently shown dialog first; the
   * stack is not synchronised, so all calls must come from one thread.
   */
  private final Stack<DialogEntry> stack = new Stack<DialogEntry>();

  public DialogManager()
  {
    // Removing any page range from a document closes every tracked dialog and runs their
    // callbacks.
    AppCore.getInstance().getEventManager().addDocListener(new DocListenerAdapter() {
        @Override
        public void onPageRangeRemoved(DM_Document doc, int pageIndexFrom, int pageIndexTo) {
            DialogManager.this.dismissAll();
        }
    });
  }

  /**
   * Dismiss all dialogs.
   */
  public void dismissAll()
  {
    // Each entry is popped before its target is dismissed, so the dismiss method's removeEntry
    // only clears further entries for the same target; the callback then runs even if the target
    // was already hidden or its dismiss threw and was logged.
    while (!this.stack.isEmpty())
    {
      DialogEntry entry = this.stack.pop();
      // Null entries and entries with null targets are skipped, and their callbacks do not run.
      if ((entry == null) || (entry.target == null))
        continue;
      if ((entry.target instanceof DialogFragment))
        dismissFragment((DialogFragment)entry.target);
        else if ((entry.target instanceof Dialog))
            dismissDialog((Dialog)entry.target);
        else if ((entry.target instanceof AlertDialog))
            dismissAlertDialog((AlertDialog)entry.target);
        else if ((entry.target instanceof PopupWindow))
            dismissPopupWindow((PopupWindow) entry.target);
      if (entry.callback != null)
        entry.callback.onDismiss();
    }
  }

  /**
   * Removes every entry whose target is the given object.
   */
  private void removeEntry(Object target)
  {
    // Walks from the top down so that removing index i does not shift the indices still to be
    // visited; matching uses ==, not equals.
    for (int i = this.stack.size() - 1; i >= 0; i--)
      if (this.stack.get(i).target == target)
        this.stack.remove(i);
  }

  //--------- DialogFragment related
  /**
   * Show the DialogFragment, with dismiss callback.
   * @param dialogFragment the DialogFragment
   * @param fragmentManager FragmentManager
   * @param tag String
   * @param callback the dismiss callback
   */
  public void showFragment(DialogFragment dialogFragment, FragmentManager fragmentManager, String tag, DialogManager.DismissCallback callback)
  {
    showFragmentInternal(true, dialogFragment, fragmentManager, tag, callback);
  }

  /**
   * Show the DialogFragment without tracking it.
   * @param dialogFragment the DialogFragment
   * @param fragmentManager FragmentManager
   * @param tag String
   * @param callback the dismiss callback
   */
  public void showFragmentUntracked(DialogFragment dialogFragment, FragmentManager fragmentManager, String tag, DialogManager.DismissCallback callback)
  {
    showFragmentInternal(false, dialogFragment, fragmentManager, tag, callback);
  }
	
  /**
   * addStack decides whether dismissAll will later close this fragment and run callback; the
   * untracked path still gets the callback if the transaction throws.
   */
  private void showFragmentInternal(boolean addStack, DialogFragment dialogFragment, FragmentManager fragmentManager, String tag, DialogManager.DismissCallback callback)
  {
    if (dialogFragment == null)
      return;
    try
    {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // A fragment already added under the same tag is removed in the same transaction, so showing
      // twice with one tag leaves a single instance.
      Fragment fragment = fragmentManager.findFragmentByTag(tag);
      if (fragment != null)
        transaction.remove(fragment);
      transaction.add(dialogFragment, tag);
      // commitAllowingStateLoss lets this run after the activity has saved its state, at the cost
      // that the change can be lost if that state is later restored.
      transaction.commitAllowingStateLoss();
      if ((addStack) && (!this.stack.contains(dialogFragment)))
        this.stack.push(new DialogEntry(dialogFragment, callback));
    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
      // Nothing was pushed, so the callback runs here to signal that the dialog will not be shown.
      if (callback != null)
        callback.onDismiss();
      e.printStackTrace();
    }
  }

  /**
   * Dismiss the DialogFragment.
   * @param dialogFragment  DialogFragment
   */
  public void dismissFragment(DialogFragment dialogFragment)
  {
    if (dialogFragment == null)
      return;
    // The entry is removed before the detached check, so a detached fragment still leaves the
    // stack; no callback runs on this path.
    removeEntry(dialogFragment);
    if (dialogFragment.isDetached())
      return;
    try
    {
      dialogFragment.dismissAllowingStateLoss();
    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
      e.printStackTrace();
    }
  }

  //--------- Dialog related
  /**
   * Show the Dialog, with dismiss callback.
   * @param dialog
   * @param dismissCallback
   */
  public void showDialog(Dialog dialog, DialogManager.DismissCallback dismissCallback)
  {
    if (dialog == null)
      return;
    // Brightness is applied only on this tracked path; showDialogUntracked and showAlertDialog
    // show the dialog with its window's current brightness.
    applyBrightness(dialog);
    showDialogInternal(true, dialog, dismissCallback);
  }

  /**
   * Show the Dialog without tracking it.
   * @param dialog
   * @param dismissCallback
   */
  public void showDialogUntracked(Dialog dialog, DialogManager.DismissCallback dismissCallback)
  {
    if (dialog == null)
      return;
    showDialogInternal(false, dialog, dismissCallback);
  }
	
  private void showDialogInternal(boolean addStack, Dialog dialog, DialogManager.DismissCallback callback)
  {
    if (dialog == null)
      return;
    try
    {
      dialog.show();
      if ((addStack) && (!this.stack.contains(dialog)))
        this.stack.push(new DialogEntry(dialog, callback));
    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
      if (callback != null)
        callback.onDismiss();
      e.printStackTrace();
    }
  }
	
  private void applyBrightness(Dialog dialog)
  {
    // Brightness is changed only while a document is open in the read module; otherwise the dialog
    // keeps its window settings.
    if ((AppCore.getInstance().getReadModule().getCurrentDocument() == null) || (AppCore.getInstance().getReadModule().getCurrentDocument().getDocument() == null))
      return;
    boolean linkToSystem = AppCore.getInstance().getPreferences().getBoolean("brightness", "linktosystem", true);
    // With linkToSystem true, screenBrightness is set to -1, the LayoutParams value meaning no
    // override, so the dialog follows the system; with it false, the reader's own level is applied
    // below.
    if ((dialog == null) || (linkToSystem))
    {
      if (!linkToSystem)
        return;
      WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
      params.screenBrightness = -1.0F;
      dialog.getWindow().setAttributes(params);
      return;
    }
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    float f = getScreenBrightness();
    // The level is an integer from 1 to 255, scaled to the 0 to 1 range the window uses; the
    // fallback 102 becomes 0.4, and a system value of 3 becomes about 0.012.
    params.screenBrightness = (f / 255.0F);
    dialog.getWindow().setAttributes(params);
  }
	
  private int getScreenBrightness()
  {
    // A stored reader value above 0 wins; otherwise the system level is used, and any result at or
    // below 0 or above 255 falls back to 102.
    int i = AppCore.getInstance().getPreferences().getInt("readerbrightness", "value", 0);
    if (i <= 0)
      i = getSystemBrightness();
    else
      i = AppCore.getInstance().getPreferences().getInt("readerbrightness", "value", 0);
    if ((i <= 0) || (i > 255))
      i = 102;
    return i;
  }

  private int getSystemBrightness()
  {
    int i = 102;
    // In automatic mode the system level is not read and 102 is returned; in manual mode a missing
    // setting yields 3.
    if (!isBrightnessAuto())
    {
      ContentResolver resolver = AppCore.getInstance().getAppContext().getContentResolver();
      try
      {
        i = Settings.System.getInt(resolver, "screen_brightness");
      }
      catch (Settings.SettingNotFoundException e)
      {
        e.printStackTrace();
        i = 3;
      }
    }
	return i;
  }
	
  private boolean isBrightnessAuto()
  {
    // Stays false when the mode setting cannot be found, so getSystemBrightness then reads the
    // manual level.
    boolean auto = false;
    ContentResolver resolver = AppCore.getInstance().getAppContext().getContentResolver();
    try
    {
      if (Settings.System.getInt(resolver, "screen_brightness_mode") == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        auto = true;
      else
          auto = false;
    }
    catch (Settings.SettingNotFoundException e)
    {
      e.printStackTrace();
    }
    return auto;
  }
	
  /**
   * Dismiss the Dialog.
   * @param dialog
   */
  public void dismissDialog(Dialog dialog)
  {
    if (dialog == null)
      return;
    // The entry is removed even when the dialog is no longer showing; the callback is not run
    // here.
    removeEntry(dialog);
    if (!dialog.isShowing())
      return;
    try
    {
      dialog.dismiss();
    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
      e.printStackTrace();
    }
  }

  //--------- AlertDialog related
  /**
   * Show the AlertDialog, with dismiss callback.
   * @param alertDialog
   * @param dismissCallback
   */
  public void showAlertDialog(AlertDialog alertDialog, DialogManager.DismissCallback dismissCallback)
  {
    showAlertDialogInternal(true, alertDialog, dismissCallback);
  }

  private void showAlertDialogInternal(boolean addStack, AlertDialog alertDialog, DialogManager.DismissCallback dismissCallback)
  {
    if (alertDialog == null)
      return;
    try
    {
      alertDialog.show();
      LogUtil.log("fx_pdf_progressdialog","这里调用了，展示了么？");
      if ((addStack) && (!this.stack.contains(alertDialog)))
        this.stack.push(new DialogEntry(alertDialog, dismissCallback));
    }
    catch (Exception e)
    {
      LogUtil.log("fx_pdf_progressdialog","报错啦232！！！"+getClass()+e.getMessage());
      if (dismissCallback != null)
        dismissCallback.onDismiss();
      e.printStackTrace();
    }
  }

  /**
   * Dismiss the AlertDialog.
   * @param alertDialog
   */
  public void dismissAlertDialog(AlertDialog alertDialog)
  {
    if (alertDialog == null)
      return;
    removeEntry(alertDialog);
    if (!alertDialog.isShowing())
      return;
    try
    {
      alertDialog.dismiss();
    }
    catch (Exception e)
    {
      LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
      e.printStackTrace();
    }
  }

  public void dismissPopupWindow(PopupWindow popupWindow){
	  if (popupWindow == null)
	      return;
	    if (this.stack.contains(popupWindow))
	      this.stack.remove(popupWindow);
	    if (!popupWindow.isShowing())
	      return;
	    try
	    {
	      popupWindow.dismiss();
	    }
	    catch (Exception e)
	    {
	      LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
	      e.printStackTrace();
	    }
  }

  /* The same calls under the names the modules use. */

  /** Closes the dialog: every caller (BaseDialog's OK, cancel and done handlers) dismisses with it. */
  public void showDialogDefault(Dialog dialog)
  {
    dismissDialog(dialog);
  }

  public void showProgress(Dialog dialog, DialogManager.DismissCallback dismissCallback)
  {
    // Progress dialogs and added dialogs go through showDialog, so they are tracked and get the
    // reader brightness.
    showDialog(dialog, dismissCallback);
  }

  public void addDialog(Dialog dialog, DialogManager.DismissCallback dismissCallback)
  {
    showDialog(dialog, dismissCallback);
  }

  public void showDialog(DialogFragment dialogFragment, android.support.v4.app.FragmentActivity activity, String tag, DialogManager.DismissCallback callback)
  {
    // The activity must be non-null; its support fragment manager carries the transaction.
    showFragment(dialogFragment, activity.getSupportFragmentManager(), tag, callback);
  }

  public void dismiss(DialogFragment dialogFragment)
  {
    dismissFragment(dialogFragment);
  }

  public void dismissDialog(DialogFragment dialogFragment)
  {
    dismissFragment(dialogFragment);
  }
}
