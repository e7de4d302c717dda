/*
 * Hosts a single signature drawing view inside a view group and passes its outcome to a signature
 * callback. The view's save becomes onSignatureResult(true, ...) on the listener, its cancel
 * becomes onClose, and editing is refused while locked is set. Each show call records the page
 * size and prepares the group for it. It then initialises the drawing view either blank or from
 * stored signature data, makes it writable, and leaves it as the group's only child. reset
 * detaches and releases the view, and getSignView rebuilds it on the next show.
 */
package com.ralderia.module.signature;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.ralderia.app.AppCore;

class SignatureContainer {
    private SG_ViewGroup container;
    private SignatureDrawView signView;

    private int pageWidth;
    private int pageHeight;
    private boolean locked;
    private SignatureFragment.SignatureCallback listener;

    /**
     * Shared by every drawing view this container creates, so a view rebuilt after reset still
     * reports to the same listener and lock state.
     */
    SignatureDrawView.Callback callback = new SignatureDrawView.Callback() {
        @Override
        public void onSave(Bitmap b, Rect r, int c, String filePath) {
            if (listener != null) {
                listener.onSignatureResult(true, b, r, c, filePath);
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onClose();
            }
        }


        @Override
        public boolean canEdit() {
            return !locked;
        }
    };

    public SignatureContainer(SignatureFragment.SignatureCallback listener) {
        this.listener = listener;
        container = new SG_ViewGroup(AppCore.getInstance().getAppContext());

        signView = new SignatureDrawView(AppCore.getInstance().getAppContext());
        signView.setCallback(callback);
    }

    /**
     * Recreates the view when reset has set signView to null; both show methods call this first
     * and only then use signView directly.
     */
    SignatureDrawView getSignView() {
        if (signView == null) {
            signView = new SignatureDrawView(AppCore.getInstance().getAppContext());
            signView.setCallback(callback);
        }

        return signView;
    }

    public void show(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        container.showFirstPage(this.pageWidth, this.pageHeight);

        getSignView().init(pageWidth, pageHeight, null);
        signView.setReadOnly(false);

        // Clearing before adding keeps exactly one drawing view in the group, even when show is
        // called again without reset.
        container.removeAllViews();
        container.addView(signView.getView());
    }

    public void show(int pageWidth, int pageHeight, String title, Bitmap background, Rect bounds, int penColor, float penWidth, String label) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        container.showFirstPage(this.pageWidth, this.pageHeight);

        getSignView().init(pageWidth, pageHeight, title, background, bounds, penColor, penWidth, label);
        signView.setReadOnly(false);

        container.removeAllViews();
        container.addView(signView.getView());
    }


    /**
     * Detaches the view before releasing it, and the null left behind is what makes getSignView
     * build a fresh one.
     */
    public void reset() {
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        if (signView != null) {
            signView.release();
        }
        signView = null;

    }

    public View getView() {
        return container;
    }

    public void pause() {
        if (signView != null) {
            signView.pause();
        }
    }
}
