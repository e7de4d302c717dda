// Stand-in for ADAL: key of a cached token.
package com.microsoft.aad.adal;

import java.util.Locale;

public class CacheKey {
    public static String createCacheKey(String authority, String resource, String clientId, boolean isMultiResourceRefreshToken, String userId) {
        return (authority + "$" + resource + "$" + clientId + "$" + (isMultiResourceRefreshToken ? "y" : "n") + "$" + userId).toLowerCase(Locale.US);
    }
}
