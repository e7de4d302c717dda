// Stand-in for ADAL: when a token request shows the sign-in page.
package com.microsoft.aad.adal;

public enum PromptBehavior {
    /**
     * Only two values here; ADAL also has REFRESH_SESSION and FORCE_PROMPT.
     */
    Auto, Always
}
