/*
 * Loads a plugin's dex file through DexClassLoader, using the plugin info's data directory for
 * optimized output and its library directory for native code, and resolves native libraries up a
 * chain of plugin loaders.
 */
package com.sohu.android.plugin.classloader;

import com.sohu.android.plugin.content.PluginInfo;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;

public class PluginClassLoader extends DexClassLoader {

	private PluginInfo pluginInfo;
	private ClassLoader parentLoader;

	public PluginClassLoader(PluginInfo pluginInfo, ClassLoader parent) {
		super(pluginInfo.pluginFile, pluginInfo.dataDir, pluginInfo.libraryDir, parent);
		this.pluginInfo = pluginInfo;
		this.parentLoader = parent;
	}

	public PluginInfo getPluginInfo() {
		return pluginInfo;
	}

	@Override
	public String findLibrary(String name) {
		return resolveLibrary(name);
	}

	/**
	 * Checks the plugin's own library directory first, so name "foo" gives libraryDir +
	 * "/libfoo.so"; if that file is absent it asks the parent by its type, recursing through
	 * plugin loaders and ending at the default lookup.
	 */
	String resolveLibrary(String name) {
		String libPath = pluginInfo.libraryDir + "/lib" + name + ".so";
		if (new File(libPath).exists()) {
			return libPath;
		}

		if (parentLoader == null)
		{
			return super.findLibrary(name);
		} else if (parentLoader instanceof MultiPluginClassLoader)
		{
			return ((MultiPluginClassLoader) parentLoader).findLibraryInLoaders(name);
		} else if (parentLoader instanceof PluginClassLoader)
		{
			return ((PluginClassLoader) parentLoader).resolveLibrary(name);
		} else if (parentLoader instanceof BaseDexClassLoader)
		{
			return ((BaseDexClassLoader) parentLoader).findLibrary(name);
		}

		return super.findLibrary(name);
	}
}
