/*
 * Full-screen dialog fragment that shows a SearchView over its own copies of a list of cloud file
 * items. Call setItems before the view is created, because setupView builds the SearchView from
 * that list. The view is built once and reused: on later creations it is taken out of its old
 * parent first. On detach the SearchView is stopped and the view is dropped, so the next creation
 * builds a fresh one. showSearch opens this dialog through the app's dialog manager under the tag
 * "search".
 */
package com.ralderia.home.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralderia.app.AppCore;
import com.ralderia.app.plat.FxDialogFragment;

import java.util.ArrayList;

public class CloudFileDialog extends FxDialogFragment {

    private SearchView adapter;
    private View view;
    ArrayList<HM_CloudFileItem> items;

    public void doCreate (Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public void setItems(ArrayList<HM_CloudFileItem> allItems) {
        // Each call replaces the list with new copies, so changing type below leaves the caller's
        // item objects untouched.
        items = new ArrayList<HM_CloudFileItem>();
        int count = allItems.size();
        for(int i=0; i<count; i++) {
            HM_CloudFileItem item = new HM_CloudFileItem(allItems.get(i));
            items.add(item);
            items.get(i).type = 16781313;
        }
    }

    private void setupView(Context context) {
        adapter = new SearchView(context, items, this);
        adapter.show();
        view = adapter;
        View btnBack = adapter.backButton;
        btnBack.invalidate();
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Android refuses a view that still has a parent, so a reused view is removed from its old
        // one before it is returned.
        if (view == null) {
            setupView((Context) getActivity());
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }

    @Override
    public void doDetach() {
        adapter.stop();
        view = null;
        super.doDetach();
    }

    public void showSearch() {
        AppCore.getInstance().getDialogManager().showDialog(
                CloudFileDialog.this,
                AppCore.getInstance().getHomeModule().getActivity(),
                "search", null);
    }

    public void close() {
        dismiss();
    }
}
