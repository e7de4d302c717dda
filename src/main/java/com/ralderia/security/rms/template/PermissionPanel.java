/*
 * Contract for a panel that exposes a view, reports template choices to a PolicyListener, accepts
 * a policy descriptor or watermark template, and returns its user option groups.
 */
package com.ralderia.security.rms.template;

import android.view.View;

import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.microsoft.rightsmanagement.PolicyDescriptor;

import java.util.ArrayList;

public interface PermissionPanel
{
    public View getView();
    public void setListener(PolicyListener policyListener);
    
    public void setPolicy(PolicyDescriptor policy);
    
    public void setTemplate(WatermarkTemplate template);
    public WatermarkTemplate getTemplate();
    
    public ArrayList<TemplateOptionGroup> getUsers();
}
