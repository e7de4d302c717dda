// Stand-in for the Microsoft RMS SDK: a protection template of the rights server.
package com.microsoft.rightsmanagement;

import java.util.List;

public class TemplateDescriptor {
    private final String templateId;
    private final String name;
    private final String description;
    private final List<String> rights;

    TemplateDescriptor(String templateId, String name, String description, List<String> rights) {
        this.templateId = templateId;
        this.name = name;
        this.description = description;
        this.rights = rights;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    List<String> getRights() {
        return rights;
    }

    public static void getTemplates(String userId, AuthenticationRequestCallback authCallback, final CreationCallback<List<TemplateDescriptor>> callback) {
        RightsServer.withToken(userId, authCallback, callback, new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(RightsServer.templates());
            }
        });
    }
}
