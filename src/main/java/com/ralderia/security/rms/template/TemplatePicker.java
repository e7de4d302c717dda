/*
 * Contract for a view that shows or swaps policy descriptors and starts a picking flow from a
 * template list. The flow sends its outcome to a ResultCallback and its selection, confirm and
 * dismiss events to a PickerCallback.
 */
package com.ralderia.security.rms.template;

import android.view.View;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;

import java.util.List;

public interface TemplatePicker
{
    public View getView();
    public void showPolicy(PolicyDescriptor template);
    public void replacePolicy(PolicyDescriptor oldPolicy, PolicyDescriptor newPolicy);
    
    public void pickPolicy(List<TemplateDescriptor> templates, PolicyDescriptor policy, ResultCallback<RMS_PolicyPickerResult> cb, PickerCallback pickerCallback);
    public void pickTemplate(List<TemplateDescriptor> templates, TemplateDescriptor templateDescriptor, ResultCallback<RMS_PolicyPickerResult> cb, PickerCallback pickerCallback);
}
