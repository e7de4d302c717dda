/*
 * Declares a one-method callback that reports a chosen option as an int.
 */
package com.ralderia.module.connectpdf.cpdfdrm;

interface PermissionOptionListener
{
    void onSelect(int what);
}
