/*
 * Wraps rights-management policy and template descriptors, plus synthetic list entries (no
 * protection, create custom permissions, section titles), in one item type. ofTemplates and
 * ofPolicies convert descriptor lists. The other factories build the synthetic entries with
 * reserved "$...$" ids. The is* predicates and isSameTemplate classify and compare items mainly by
 * that id string.
 */
package com.ralderia.security.rms.template;

import android.content.Context;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.List;

public class ProtectionTemplate {
    /**
     * templateId also serves as the type marker: reserved "$...$" values mark synthetic entries,
     * and any other value is a template descriptor's own id.
     */
    protected String description, name, templateId;
    /**
     * Only title() sets Kind.TITLE; every other construction path sets Kind.POLICY.
     */
    protected int kind;
    /**
     * At most one of policy and template is set, and the synthetic factories leave both null.
     */
    protected PolicyDescriptor policy;
    protected TemplateDescriptor template;
    /**
     * Both flags start false and no method here changes them.
     */
    protected boolean selected = false;
    protected boolean locked = false;

    public static class Kind {
        public static final int POLICY = 1;
        public static final int TITLE = 2;
    }

    /**
     * Leaves every string null, so each factory must set templateId before any is* method or
     * isSameTemplate runs, because they call equals on it.
     */
    protected ProtectionTemplate() {
    }

    public ProtectionTemplate(PolicyDescriptor policy) {
        this();
        this.description = policy.getDescription();
        this.name = policy.getName();
        // Every policy-based item shares this one id, which is why isSameTemplate also compares
        // names for it.
        this.templateId = "$SavedCustomPermissions$";
        this.kind = Kind.POLICY;
        this.policy = policy;
    }

    public ProtectionTemplate(TemplateDescriptor template) {
        this();
        this.description = template.getDescription();
        this.name = template.getName();
        this.templateId = template.getTemplateId();
        this.kind = Kind.POLICY;
        this.template = template;
    }

    /**
     * A null list gives an empty list rather than null, and input order is kept.
     */
    public static ArrayList<ProtectionTemplate> ofTemplates(List<TemplateDescriptor> rmsTemplates) {
        ArrayList<ProtectionTemplate> localTemplates = new ArrayList<ProtectionTemplate>();
        if (rmsTemplates != null) {
            for (int i = 0; i < rmsTemplates.size(); i++) {
                localTemplates.add(new ProtectionTemplate(rmsTemplates.get(i)));
            }
        }
        return localTemplates;
    }

    /**
     * Each policy becomes a saved-custom-permissions item with the shared reserved id.
     */
    public static ArrayList<ProtectionTemplate> ofPolicies(List<PolicyDescriptor> rmsTemplates) {
        ArrayList<ProtectionTemplate> localTemplates = new ArrayList<ProtectionTemplate>();
        if (rmsTemplates != null) {
            for (int i = 0; i < rmsTemplates.size(); i++) {
                localTemplates.add(new ProtectionTemplate(rmsTemplates.get(i)));
            }
        }
        return localTemplates;
    }

    public static ProtectionTemplate createCustomPermissions(Context appC) {
        ProtectionTemplate ret = new ProtectionTemplate();
        ret.templateId = "$CreateCustomPermissions$";
        // Name and description come from the same string resource.
        ret.name = appC.getResources().getString(R.string.custom_permissions);
        ret.description = appC.getResources().getString(R.string.custom_permissions);
        ret.kind = Kind.POLICY;
        return ret;
    }

    public static ProtectionTemplate noProtection(Context appC) {
        ProtectionTemplate ret = new ProtectionTemplate();
        ret.templateId = "$NoProtection$";
        ret.name = appC.getResources().getString(R.string.no_protection_policy_name_string);
        ret.description = appC.getResources().getString(R.string.no_protection_policy_name_string_description);
        ret.kind = Kind.POLICY;
        return ret;
    }

    public static ProtectionTemplate title(String title) {
        ProtectionTemplate ret = new ProtectionTemplate();
        // isTitle checks kind rather than this id, though both mark a title.
        ret.templateId = "$Title$";
        ret.name = title;
        ret.description = "";
        ret.kind = Kind.TITLE;
        return ret;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public int getKind() {
        return kind;
    }

    public CharSequence getName() {
        return this.name;
    }

    public boolean isCreateCustom() {
        if (getTemplateId().equals("$CreateCustomPermissions$")) {
            return true;
        }
        return false;
    }

    public boolean isRealPolicy() {
        // True for any id outside the four reserved ones, such as a template's own id.
        if (!getTemplateId().equals("$NoProtection$") && !getTemplateId().equals("$CreateCustomPermissions$")
                && !getTemplateId().equals("$Title$") && !getTemplateId().equals("$SavedCustomPermissions$")) {
            return true;
        }
        return false;
    }

    public boolean isSavedCustom() {
        if (getTemplateId().equals("$SavedCustomPermissions$")) {
            return true;
        }
        return false;
    }

    public boolean isNoProtection() {
        if (getTemplateId().equals("$NoProtection$")) {
            return true;
        }
        return false;
    }

    public boolean isTitle() {
        return this.getKind() == Kind.TITLE;
    }

    /*
     * 返回true，如果当前的template 是同一个
     */

    public boolean isSameTemplate(ProtectionTemplate other) {
        // Ids must match. Saved custom permissions all share one id, so their names must match
        // too: two saved policies named "A" and "B" compare false. other must be non-null.
        if (this.templateId.equals(other.templateId)) {
            if (this.templateId.equals("$SavedCustomPermissions$")) {
                if (this.name.equals(other.getName())) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }
}
