/*
 * Provides the common base for the file browser list adapters. Rows read their item list and
 * context from an AdapterCallback, which also receives selection-mode changes, picked paths, check
 * changes and the browser that handles row actions. PositionClickListener lets a recycled row keep
 * its listeners while it follows a new position, and ViewHolder caches a row's child views.
 * getFileIconRes maps a path's extension to an icon resource and returns -1 for pdf.
 */
package com.ralderia.view.filebrowser.list;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readdle.PDFExpert5.R;

import java.util.List;

/**
 * Shared base for the file browser list adapters: rows read their data and report user actions
 * through the AdapterCallback given at construction.
 */
abstract class BaseFileAdapter extends BaseAdapter {

    /**
     * Registers itself as the click listener of the given view in its constructor and keeps a
     * mutable position. An adapter can then repoint it at a new position when the row view is
     * reused, instead of creating new listeners.
     */
    protected static abstract class PositionClickListener implements View.OnClickListener {

        private int position;

        PositionClickListener(View clickView, int position) {
            clickView.setOnClickListener(this);
            this.position = position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        int getPosition() {
            return position;
        }
    }

    /**
     * Caches a row's child views, looked up once when the row is inflated, so rebinding a reused
     * row needs no findViewById calls.
     */
    protected final static class ViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public ImageView funcButton;
        public ImageView favorButton;
        public TextView name;
        public TextView date;
        public TextView size;
        public View funcLayout;
        public View favoriteLayout;
        public View shareLayout;
        public View deleteLayout;
        public View renameLayout;
        public ImageView favoriteIcon;
        public RelativeLayout itemLayout;
        public TextView subtitle;

        public ImageView favoriteLittle;
        public TextView fileCount;
        public View searchLayout;
        public View commonLayout;
        public TextView searchPath;
        public ImageView extraIcon;
        public TextView extraTitle;
        public TextView extraSubtitle;
        public ImageView extraImage;
        public RelativeLayout extraLayout;
    }

    protected interface AdapterCallback {

        Context getContext();

        List<FileItem> getItems();

        void setSelectionMode(boolean selectionMode);

        boolean isSelectionMode();

        void onFilePicked(String path);

        com.ralderia.view.filebrowser.FileBrowserListener getBrowser();

        /**
         * Returns whether the check change is accepted; the caller keeps or reverts the checkbox
         * state based on the result.
         */
        boolean onItemCheckChanged(boolean isAll, int group, FileItem item);
    }

    protected AdapterCallback callback;

    public abstract void onDataChanged();

    public BaseFileAdapter(AdapterCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * Takes the text after the last dot, lowercased, and compares it with known extensions; a path
     * without a dot is compared whole. "Report.DOCX" gives "docx" and the doc icon, and "notes."
     * gives an empty extension and the generic icon. A "pdf" path returns -1 rather than a
     * resource id, so callers must test for -1 before using the value.
     */
    public static int getFileIconRes(String path) {
        if (path == null || path.length() == 0) {
            return R.drawable._30500_fb_file_other;
        }

        String extendName = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
        if (extendName == null || extendName.length() == 0) {
            return R.drawable._30500_fb_file_other;
        }

        if ("doc".equals(extendName) || "docx".equals(extendName)) {
            return R.drawable._30500_fb_file_doc;
        } else if ("xls".equals(extendName) || "xlsx".equals(extendName)) {
            return R.drawable._30500_fb_file_xls;
        } else if ("jpg".equals(extendName)) {
            return R.drawable._30500_fb_file_jpg;
        } else if ("png".equals(extendName)) {
            return R.drawable._30500_fb_file_png;
        } else if ("txt".equals(extendName)) {
            return R.drawable._30500_fb_file_txt;
        } else if ("xml".equals(extendName)) {
            return R.drawable._30500_fb_file_xml;
        } else if ("pdf".equals(extendName)) {
            return -1;
        } else if ("ppdf".equals(extendName)) {
            return R.drawable._30500_fb_file_ppdf;
        } else {
            return R.drawable._30500_fb_file_other;
        }
    }

    protected abstract void clearSelection();

}
