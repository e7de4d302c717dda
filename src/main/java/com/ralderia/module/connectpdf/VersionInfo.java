/*
 * Holds a version's id, title and description, each defaulting to empty.
 */
package com.ralderia.module.connectpdf;

class VersionInfo {
    String versionId = "";
    String title = "";
    String description = "";
}
