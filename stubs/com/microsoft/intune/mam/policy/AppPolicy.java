// Stand-in for the Intune app SDK: the managed app policy.
package com.microsoft.intune.mam.policy;

public interface AppPolicy {
    boolean getIsSaveToPersonalAllowed();
}
