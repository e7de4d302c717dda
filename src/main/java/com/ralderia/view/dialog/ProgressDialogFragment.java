/*
 * Shows a progress dialog for an activity under one fixed fragment tag, also kept in a static
 * reference. show flushes pending transactions, removes any fragment under the tag and adds a new
 * non-cancelable one in the same transaction. dismiss looks the fragment up by tag, falls back to
 * the static reference when the lookup misses, hands it to the app's dialog manager and then
 * clears the reference. Message and cancelable travel in the arguments; doCreate reads them and
 * doCreateDialog reads them again from saved state. A DismissCallback set through setListener
 * hears only cancellations.
 */
package com.ralderia.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralderia.app.AppCore;
import com.ralderia.app.plat.FxDialogFragment;

public class ProgressDialogFragment extends FxDialogFragment {
    private static final String BUNDLE_KEY_MESSAGE = "BUNDLE_KEY_MESSAGE";
    private static final String BUNDLE_KEY_CANCELABLE = "BUNDLE_KEY_CANCELABLE";
    private static final String TAG_FRAGMENT_PROGRESS = "TAG_FRAGMENT_PROGRESS";
    /**
     * Static, so it is shared across activities; dismiss uses it when the tag lookup misses, for
     * example while the add committed by show has not run yet.
     */
    private static DialogFragment currentFragment = null;
    private DismissCallback listener;
    private String message;
    private boolean cancelable;

    public ProgressDialogFragment() {
    }

    public static void show(FragmentActivity activity, String tip) {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Running queued transactions first lets findFragmentByTag see a fragment whose add is
        // still pending, so two quick show calls leave a single dialog.
        fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prevFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_PROGRESS);
        if (prevFragment != null) {
            transaction.remove(prevFragment);
        }
        ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance(tip, false);
        transaction.add(newFragment, TAG_FRAGMENT_PROGRESS);
        // Allowing state loss lets show run after onSaveInstanceState without throwing, at the
        // cost that the add may be lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
        currentFragment = newFragment;
    }

    public static void dismiss(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The cast relies on only this class adding fragments under this tag.
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(TAG_FRAGMENT_PROGRESS);
        if (dialogFragment != null) {
            AppCore.getInstance().getDialogManager().dismissDialog(dialogFragment);
        } else if (currentFragment != null) {
            // Fallback for a fragment that is not yet registered in the manager.
            AppCore.getInstance().getDialogManager().dismissDialog(currentFragment);
        }
        // Cleared in every case, even when neither lookup found anything.
        currentFragment = null;
    }

    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        ProgressDialogFragment instance = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_MESSAGE, message);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        instance.setArguments(args);
        // Set on the fragment right away as well as on the dialog in doCreateDialog, so both the
        // fragment and its dialog use the same flag.
        instance.setCancelable(cancelable);
        return instance;
    }

    public void setListener(DismissCallback listener) {
        this.listener = listener;
    }

    @Override
    public void doAttach(Activity activity) {
        super.doAttach(activity);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled(dialog);
        }
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        readArguments(getArguments());
    }

    @Override
    public Dialog doCreateDialog(Bundle savedInstanceState) {
        super.doCreateDialog(savedInstanceState);
        // Saved values override the arguments read in doCreate.
        if (savedInstanceState != null) {
            readArguments(savedInstanceState);
        }
        // A theme id of 0 makes the dialog fall back to the default theme from the context.
        ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public void doSaveInstanceState(Bundle outState) {
        super.doSaveInstanceState(outState);
        outState.putString(BUNDLE_KEY_MESSAGE, message);
        outState.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
    }

    private void readArguments(Bundle bundle) {
        // Missing keys give a null message and a cancelable flag of false.
        message = bundle.getString(BUNDLE_KEY_MESSAGE);
        cancelable = bundle.getBoolean(BUNDLE_KEY_CANCELABLE);
    }

    public interface DismissCallback {
        void onCancelled(DialogInterface dialog);
    }
}
