package com.ralderia.security.rms.template;

import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.microsoft.rightsmanagement.PolicyDescriptor;

import java.util.ArrayList;

/**
 * Loads, caches and edits templates and answers questions about a policy descriptor's rights and
 * text.
 */
public interface PolicyManager
{
    /**
     * Results are delivered through the callback, not returned.
     */
    public void loadAll(ResultCallback so);
    public void loadTemplates(ResultCallback so);
    public ArrayList<WatermarkTemplate> getTemplates();
    public WatermarkTemplate getTemplate(PolicyDescriptor policy);
    public void updateTemplate(WatermarkTemplate template, ResultCallback so);
    public void removeTemplate(WatermarkTemplate template);

    public PolicyDescriptor createPolicy(String name, String description, TemplateHost host);
    
    public ArrayList<PolicyDescriptor> getPolicies();
    
    public String getDisplayName(PolicyDescriptor policy);
    public String getDescriptionText(PolicyDescriptor policy);

    /**
     * Whether the policy is usable for the current user.
     */
    public boolean isAllowed(PolicyDescriptor policy);
    public void refreshPolicy(PolicyDescriptor policy, ResultCallback so);
    
    /**
     * Rights queries on one descriptor, each answering true or false.
     */
    public String getOwner(PolicyDescriptor template);
    public boolean isExpirable(PolicyDescriptor template);
    public boolean isOffline(PolicyDescriptor template);
    public boolean isEditable(PolicyDescriptor template);
    public boolean isPrintable(PolicyDescriptor template);
    public boolean isForwardable(PolicyDescriptor template);
    
    public ArrayList<String> getChoices(PolicyDescriptor policy);

    /**
     * Values and names are queried separately for one policy.
     */
    public ArrayList<String> getValues(PolicyDescriptor policy);
    public ArrayList<String> getNames(PolicyDescriptor policy);
}
