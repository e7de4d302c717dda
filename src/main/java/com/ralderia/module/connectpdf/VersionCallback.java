/*
 * Receives a VersionInfo result through its single method.
 */
package com.ralderia.module.connectpdf;

interface VersionCallback {
    void onReceive(VersionInfo versionInfo);
}
