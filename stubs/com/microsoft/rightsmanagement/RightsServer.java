// Stand-in for the Microsoft RMS SDK: a small local rights server. It issues policies with a
// content key that it keeps itself (in the app's files), and gives a policy back for its
// publishing license only after a token from the sign-in service.
package com.microsoft.rightsmanagement;

import android.content.Context;

import com.microsoft.rightsmanagement.exceptions.ProtectionException;
import com.microsoft.rightsmanagement.policies.InternalUserPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

class RightsServer {
    static final String AUTHORITY = "https://login.windows.net/common";
    static final String RESOURCE = "https://api.aadrm.com";
    static final String ANYONE = "ANYONE";

    private static final Map<String, byte[]> keys = new HashMap<String, byte[]>();

    /** Asks the app for a token, then runs the request; a refused sign-in fails the request. */
    static void withToken(String userId, AuthenticationRequestCallback auth, final CreationCallback<?> callback, final Runnable request) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("oauth2.authority", AUTHORITY);
        parameters.put("oauth2.resource", RESOURCE);
        parameters.put("oauth2.scope", "");
        parameters.put("userId", userId);
        auth.getToken(parameters, new AuthenticationCompletionCallback() {
            @Override
            public void onSuccess(String accessToken) {
                if (accessToken == null || accessToken.length() == 0) {
                    callback.onFailure(new ProtectionException("No access token"));
                } else {
                    request.run();
                }
            }

            @Override
            public void onFailure() {
                callback.onFailure(new ProtectionException("Sign-in to the rights server failed"));
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    /**
     * Always the same two fixed templates, where RMS reads the organization's templates from its
     * server.
     */
    static List<TemplateDescriptor> templates() {
        List<TemplateDescriptor> list = new ArrayList<TemplateDescriptor>();
        list.add(new TemplateDescriptor("b2c3d4e5-0001-4000-8000-000000000001", "Confidential - View Only",
                "Anyone in the organization can view this content but cannot change, print or copy it.",
                Arrays.asList("VIEW")));
        list.add(new TemplateDescriptor("b2c3d4e5-0002-4000-8000-000000000002", "Confidential",
                "Anyone in the organization can view, edit, comment and print this content.",
                Arrays.asList("VIEW", "EDIT", "COMMENT", "PRINT", "EXTRACT")));
        return list;
    }

    static InternalUserPolicy issue(Context context, String name, String description, String owner, List<UserRights> rights,
                                    Map<String, String> encryptedAppData) {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String contentId = "{" + UUID.randomUUID().toString() + "}";
        storeKey(context, contentId, key);
        Properties p = new Properties();
        p.setProperty("name", name == null ? "" : name);
        p.setProperty("description", description == null ? "" : description);
        p.setProperty("owner", owner == null ? "" : owner);
        p.setProperty("contentId", contentId);
        p.setProperty("issued", Long.toString(new Date().getTime()));
        p.setProperty("rights.count", Integer.toString(rights.size()));
        for (int i = 0; i < rights.size(); i++) {
            p.setProperty("rights." + i + ".users", join(rights.get(i).getUsers()));
            p.setProperty("rights." + i + ".rights", join(rights.get(i).getRights()));
        }
        if (encryptedAppData != null) {
            for (Map.Entry<String, String> e : encryptedAppData.entrySet()) {
                p.setProperty("appdata." + e.getKey(), e.getValue());
            }
        }
        // The license is the policy written as Java properties text, unlike the XrML document that
        // RMS issues as a publishing license.
        byte[] license = write(p);
        return new InternalUserPolicy(license, p, owner, key);
    }

    static InternalUserPolicy acquire(Context context, byte[] license, String userId) throws ProtectionException {
        Properties p = read(license);
        String contentId = p.getProperty("contentId");
        if (contentId == null) {
            throw new ProtectionException("Not a publishing license");
        }
        byte[] key = loadKey(context, contentId);
        if (key == null) {
            throw new ProtectionException("The rights server does not know this content");
        }
        InternalUserPolicy policy = new InternalUserPolicy(license, p, userId, key);
        if (!policy.accessCheck("VIEW")) {
            throw new ProtectionException("You have no rights to this content");
        }
        return policy;
    }

    static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) sb.append(';');
            sb.append(s);
        }
        return sb.toString();
    }

    private static byte[] write(Properties p) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.store(out, "RMS publishing license");
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties read(byte[] license) throws ProtectionException {
        try {
            Properties p = new Properties();
            p.load(new ByteArrayInputStream(license));
            return p;
        } catch (Exception e) {
            throw new ProtectionException("Not a publishing license", e);
        }
    }

    private static File keyFile(Context context, String contentId) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "rms_rights_server");
        dir.mkdirs();
        return new File(dir, contentId.replaceAll("[^A-Za-z0-9-]", "") + ".key");
    }

    private static synchronized void storeKey(Context context, String contentId, byte[] key) {
        keys.put(contentId, key);
        File f = keyFile(context, contentId);
        if (f == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            out.write(key);
            out.close();
        } catch (Exception ignored) {
        }
    }

    private static synchronized byte[] loadKey(Context context, String contentId) {
        byte[] key = keys.get(contentId);
        File f = keyFile(context, contentId);
        if (key != null || f == null || !f.exists()) {
            return key;
        }
        try {
            FileInputStream in = new FileInputStream(f);
            key = new byte[(int) f.length()];
            int off = 0;
            for (int n; off < key.length && (n = in.read(key, off, key.length - off)) > 0; ) {
                off += n;
            }
            in.close();
            keys.put(contentId, key);
            return key;
        } catch (Exception e) {
            return null;
        }
    }
}
