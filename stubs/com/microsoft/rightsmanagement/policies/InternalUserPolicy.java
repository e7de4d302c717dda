// Stand-in for the Microsoft RMS SDK: a policy with its publishing license and content key.
package com.microsoft.rightsmanagement.policies;

import com.microsoft.rightsmanagement.UserPolicy;
import com.microsoft.rightsmanagement.UserRights;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class InternalUserPolicy extends UserPolicy {
    public static final String CRYPTO_PROTOCOL = "AES128_CBC";

    public static class UsageRestrictions {
        public String getCryptoProtocol() {
            return CRYPTO_PROTOCOL;
        }
    }

    public static class PublishingPolicy {
        private final UsageRestrictions usageRestrictions = new UsageRestrictions();

        public UsageRestrictions getUsageRestrictions() {
            return usageRestrictions;
        }
    }

    private final byte[] serializedContentPolicy;
    private final byte[] contentKey;
    private final PublishingPolicy publishingPolicy = new PublishingPolicy();

    public InternalUserPolicy(byte[] serializedContentPolicy, Properties license, String issuedTo, byte[] contentKey) {
        this.serializedContentPolicy = serializedContentPolicy;
        this.contentKey = contentKey;
        this.issuedTo = issuedTo;
        this.name = license.getProperty("name");
        this.description = license.getProperty("description");
        this.owner = license.getProperty("owner");
        this.contentId = license.getProperty("contentId");
        int count = Integer.parseInt(license.getProperty("rights.count", "0"));
        for (int i = 0; i < count; i++) {
            rights.add(new UserRights(Arrays.asList(license.getProperty("rights." + i + ".users", "").split(";")),
                    Arrays.asList(license.getProperty("rights." + i + ".rights", "").split(";"))));
        }
        encryptedAppData = new HashMap<String, String>();
        for (String k : license.stringPropertyNames()) {
            if (k.startsWith("appdata.")) {
                encryptedAppData.put(k.substring("appdata.".length()), license.getProperty(k));
            }
        }
    }

    public PublishingPolicy getPublishingPolicy() {
        return publishingPolicy;
    }

    public byte[] getSerializedContentPolicy() {
        return serializedContentPolicy;
    }

    public byte[] getContentKey() {
        return contentKey;
    }
}
