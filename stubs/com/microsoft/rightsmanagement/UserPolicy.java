// Stand-in for the Microsoft RMS SDK: the rights of one user to protected content.
package com.microsoft.rightsmanagement;

import com.microsoft.rightsmanagement.exceptions.ProtectionException;
import com.microsoft.rightsmanagement.policies.InternalUserPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class UserPolicy {
    protected String name;
    protected String description;
    protected String owner;
    protected String issuedTo;
    protected String contentId;
    protected List<UserRights> rights = new ArrayList<UserRights>();
    protected Map<String, String> encryptedAppData;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }

    public String getIssuedTo() {
        return issuedTo;
    }

    public String getContentId() {
        return contentId;
    }

    public Map<String, String> getEncryptedAppData() {
        return encryptedAppData;
    }

    /** Whether the user this policy is issued to holds the right; the owner holds every right. */
    public boolean accessCheck(String right) {
        if (issuedTo != null && issuedTo.equalsIgnoreCase(owner)) {
            return true;
        }
        for (UserRights r : rights) {
            if (holds(r.getUsers()) && (r.getRights().contains(right) || r.getRights().contains("OWNER"))) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Collection<String> users) {
        for (String u : users) {
            if (RightsServer.ANYONE.equalsIgnoreCase(u) || (issuedTo != null && issuedTo.equalsIgnoreCase(u))) {
                return true;
            }
        }
        return false;
    }

    /** A policy from a template of the rights server, owned by userId. */
    public static void create(final TemplateDescriptor template, final String userId, AuthenticationRequestCallback authCallback, int flags,
                              Map<String, String> signedAppData, final Map<String, String> encryptedAppData,
                              final CreationCallback<UserPolicy> callback) {
        RightsServer.withToken(userId, authCallback, callback, new Runnable() {
            @Override
            public void run() {
                List<UserRights> rights = new ArrayList<UserRights>();
                rights.add(new UserRights(Arrays.asList(RightsServer.ANYONE), template.getRights()));
                callback.onSuccess(RightsServer.issue(callback.getContext(), template.getName(), template.getDescription(), userId, rights, encryptedAppData));
            }
        });
    }

    /** A custom policy: the descriptor's rights for its users, owned by userId. */
    public static void create(final PolicyDescriptor descriptor, final String userId, AuthenticationRequestCallback authCallback, int flags,
                              final CreationCallback<UserPolicy> callback) {
        RightsServer.withToken(userId, authCallback, callback, new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(RightsServer.issue(callback.getContext(), descriptor.getName(), descriptor.getDescription(), userId,
                        new ArrayList<UserRights>(descriptor.getUserRightsList()), descriptor.getEncryptedAppData()));
            }
        });
    }

    /** The policy of protected content, from its publishing license. */
    public static void acquire(final byte[] serializedContentPolicy, final String userId, AuthenticationRequestCallback authCallback, int flags,
                               final CreationCallback<UserPolicy> callback) {
        RightsServer.withToken(userId, authCallback, callback, new Runnable() {
            @Override
            public void run() {
                InternalUserPolicy policy;
                try {
                    policy = RightsServer.acquire(callback.getContext(), serializedContentPolicy, userId);
                } catch (ProtectionException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(policy);
            }
        });
    }
}
