// Stand-in for ADAL: the token cache.
package com.microsoft.aad.adal;

import java.util.HashMap;
import java.util.Map;

public class ITokenCacheStore {
    /**
     * Items live only in memory and are lost when the process ends, unlike ADAL's default cache,
     * which keeps them in shared preferences.
     */
    private final Map<String, TokenCacheItem> items = new HashMap<String, TokenCacheItem>();

    public synchronized TokenCacheItem getItem(String key) {
        return items.get(key);
    }

    public synchronized void setItem(String key, TokenCacheItem item) {
        items.put(key, item);
    }

    public synchronized void removeItem(String key) {
        items.remove(key);
    }
}
