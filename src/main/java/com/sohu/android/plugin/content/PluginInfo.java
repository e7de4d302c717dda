/*
 * A plain holder with public fields and no logic, filled in by whoever loads a plugin. Paths are
 * kept as strings, not File objects.
 */
package com.sohu.android.plugin.content;

/**
 * Where one plugin lives on disk and what its deploy properties say.
 */
public class PluginInfo {

    public String pluginName;

    /**
     * Private data directory of the plugin; dex output and files go here.
     */
    public String dataDir;

    /**
     * Native libraries extracted for the current CPU architecture.
     */
    public String libraryDir;

    /**
     * Directory that holds the deployed plugin file; internal or external storage.
     */
    public String deployDir;

    /**
     * The deployed plugin archive, deployDir/deploy_plugin_v2.jar.
     */
    public String pluginFile;

    /**
     * 0 when the host has no built-in copy of the plugin.
     */
    public int buildInVersion;
    /**
     * Split and build time of the built-in copy; they go with buildInVersion.
     */
    public int buildInSplit;
    public long buildInBuildTime;

    /**
     * Other plugins this one relies on, each described by its own PluginInfo.
     */
    public PluginInfo[] depends;
    public String pluginUUID;
    /**
     * The fields below are stored exactly as filled in; nothing here checks them or ties them to
     * the others.
     */
    public int hostVersion;
    public int minSTeamerVersion;
    public boolean isLibrary;
    public long buildTime;
    public boolean isPatch;
    public int patchVersion;
    public String buildUid;
    public String hostUuid;
}
