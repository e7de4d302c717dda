/*
 * Contract for the container view that holds a policy's title, description, permission panel and
 * picker panel. It stores the current descriptor, accepts a watermark template, and builds a new
 * descriptor from a name and description.
 */
package com.ralderia.security.rms.template;

import android.view.View;

import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.microsoft.rightsmanagement.PolicyDescriptor;

public interface TemplateHost
{
    public View getView();
    public void setListener(PolicyListener policyListener);
    
    public void setDescription(String description);
    public String getTitle();
    public String getDescription();
    
    public PermissionPanel getPermissionPanel();
    public PolicyPanel getPickerPanel();
    
    public PolicyDescriptor getPolicy();
    public void setPolicy(PolicyDescriptor policy);
    
    public boolean isEnabled();
    
    public void setTemplate(WatermarkTemplate template);
    public PolicyDescriptor createPolicy(String name, String description);
    
    public void setTitle(String title);
}
