/*
 * Lets a holder of the annotation menu check whether it shows and close it.
 */
package com.ralderia.view.propertybar;

/**
 * The annotation menu as the reader host hands it out.
 */
public interface PropertyBarController {
    boolean isShowing();

    void dismiss();
}
