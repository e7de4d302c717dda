/*
 * Single callback that passes a changed watermark template to its listener.
 */
package com.ralderia.security.rms.template;

import com.ralderia.security.rms.watermark.WatermarkTemplate;

public interface PolicyChangeListener
{
    public void onTemplateChanged(WatermarkTemplate template);
}
