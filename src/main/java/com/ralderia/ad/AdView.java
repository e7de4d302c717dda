/*
 * Contract for an ad component that exposes its View, its layout bounds and state, and a show,
 * hide and destroy lifecycle.
 */
package com.ralderia.ad;

import android.view.View;

public interface AdView {
    View getView();

    void setBounds(int left, int top, int right, int bottom);

    int getWidth();

    int getHeight();

    int getState();

    void show();

    void hide();

    void destroy();
}
