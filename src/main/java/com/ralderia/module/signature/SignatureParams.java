/*
 * Groups appearance and behaviour settings; SignatureFragment forwards its title, background,
 * bounds, pen and label fields.
 */
package com.ralderia.module.signature;

import android.graphics.Bitmap;
import android.graphics.Rect;

class SignatureParams {

    Bitmap background;
    
    String title;

    Rect bounds;

    int penColor;

    float penWidth;

    String label;

    boolean readOnly;

    boolean clearBackground;

    boolean penEnabled;
}
