/*
 * A plain holder for the picker's outcome with public fields. The caller reads type to decide
 * whether template or policy carries the choice.
 */
package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;

/**
 * What the template picker returns: a server template (template, or none for no protection) or a
 * custom policy.
 */
public class RMS_PolicyPickerResult {
    public enum PolicyPickerResultType {
        Template, Custom
    }

    public PolicyPickerResultType type;
    public TemplateDescriptor template;
    public PolicyDescriptor policy;
}
