/*
 * Callback pair for a chosen watermark template and a new name string.
 */
package com.ralderia.security.rms.template;

import com.ralderia.security.rms.watermark.WatermarkTemplate;

public interface PolicyListener
{
    public void onTemplateSelected(WatermarkTemplate template);
    public void onNameChanged(String newName);
}
