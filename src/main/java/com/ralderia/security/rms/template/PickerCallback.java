/*
 * Callbacks a picker raises when a policy is selected, confirmed or dismissed.
 */
package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.PolicyDescriptor;

public interface PickerCallback
{
    public void onSelect(PolicyDescriptor policy);
    public void onDismiss();
    public void onConfirm();
}
