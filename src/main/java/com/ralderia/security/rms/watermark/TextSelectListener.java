/*
 * Callback that receives the text a user picked; TextEditDialog inserts it.
 */
package com.ralderia.security.rms.watermark;

interface TextSelectListener {
    public void onTextSelected(String text);
}
