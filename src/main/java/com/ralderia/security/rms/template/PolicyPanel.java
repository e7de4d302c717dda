/*
 * Contract for a panel view that applies a policy descriptor and returns its template options.
 */
package com.ralderia.security.rms.template;

import android.view.View;

import com.microsoft.rightsmanagement.PolicyDescriptor;

import java.util.ArrayList;

public interface PolicyPanel
{
    public View getView();
    
    public void applyPolicy(PolicyDescriptor policy);
    public ArrayList<TemplateOption> getOptions();
}
