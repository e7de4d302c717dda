/*
 * Contract for loading and editing watermark templates and policy descriptors, and for reading
 * each descriptor's expiry, rights and option lists. Loading, removal and refresh report through a
 * ResultCallback, while the getters and queries return values directly. createPolicy builds a
 * descriptor from a name, a description and a TemplateHost.
 */
package com.ralderia.security.rms.template;

import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.microsoft.rightsmanagement.PolicyDescriptor;

import java.util.ArrayList;

public interface PolicyManager
{
    /**
     * Both loads take a callback, so read getTemplates or getPolicies only after that callback has
     * reported.
     */
    public void loadAll(ResultCallback so);
    public void loadTemplates(ResultCallback so);
    public ArrayList<WatermarkTemplate> getTemplates();
    public WatermarkTemplate getTemplate(PolicyDescriptor policy);
    public void removeTemplate(WatermarkTemplate template, ResultCallback so);
    public void addTemplate(WatermarkTemplate template);

    public PolicyDescriptor createPolicy(String name, String description, TemplateHost host);
    
    public ArrayList<PolicyDescriptor> getPolicies();
    
    public String getExpiryDay(PolicyDescriptor policy);
    public String getExpiryTime(PolicyDescriptor policy);

    /**
     * Whether the policy has an expiry date set.
     */
    public boolean hasExpiryDate(PolicyDescriptor policy);
    public void refreshPolicy(PolicyDescriptor policy, ResultCallback so);
    
    /**
     * Rights and settings queries on one descriptor; all but the request address answer true or
     * false.
     */
    public String getRequestAddress(PolicyDescriptor policy);
    public boolean isConnectionRequired(PolicyDescriptor policy);
    public boolean hasWatermark(PolicyDescriptor policy);
    public boolean isCopyAllowed(PolicyDescriptor policy);
    public boolean isCommentAllowed(PolicyDescriptor policy);
    public boolean isPrintAllowed(PolicyDescriptor policy);
    
    public ArrayList<String> getChoices(PolicyDescriptor policy);

    public ArrayList<String> getValues(PolicyDescriptor policy);
    public ArrayList<String> getNames(PolicyDescriptor policy);
}
