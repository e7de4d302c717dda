/*
 * Extends the library's standard authentication so every CMIS request of the session also carries
 * the account token.
 */
package com.ralderia.home.cloud.oauth;

import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Authentication of the account cloud's CMIS session (CmisSessionProvider names this class in
 * its session parameters): besides the standard headers, every request carries the account's
 * access token, the session parameter "org.apache.chemistry.opencmis.oauth.accessToken", as an
 * OAuth bearer token.
 */
public class ZalteroOAuthenticationProvider extends StandardAuthenticationProvider {

    @Override
    public Map<String, List<String>> getHTTPHeaders(String url) {
        // The standard headers come first, so anything the parent adds is kept.
        Map<String, List<String>> headers = super.getHTTPHeaders(url);
        String token = getBearerToken();
        if (token == null || token.length() == 0) {
            // With no token, the standard headers are returned untouched.
            return headers;
        }
        // A new map is filled, so the parent's map itself is never changed. put replaces any
        // Authorization header the parent set.
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        if (headers != null) {
            result.putAll(headers);
        }
        result.put("Authorization", Collections.singletonList("Bearer " + token));
        return result;
    }
}
