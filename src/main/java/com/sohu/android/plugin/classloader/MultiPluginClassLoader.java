/*
 * Class loader that searches several plugins' class loaders, in the order the names are given,
 * once normal parent delegation has failed.
 */
package com.sohu.android.plugin.classloader;

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

public class MultiPluginClassLoader extends ClassLoader {
	private PluginClassLoader[] classLoaders;

	public MultiPluginClassLoader(SHPluginMananger pluginManager, ClassLoader parent, String[] pluginName) {
		super(parent);

		classLoaders = new PluginClassLoader[pluginName.length];

		for (int i = 0, N = classLoaders.length; i < N; ++i) {
			SHPluginLoader loader = pluginManager.loadPlugin(pluginName[i]);
			// The loader is fetched again by the name stored in its own plugin info, so each slot
			// holds the loader registered under that name.
			loader = pluginManager.loadPlugin(loader.getPluginInfo().pluginName);
			classLoaders[i] = loader.getClassLoader();
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// The first loader that finds the class wins; misses are skipped, and super.findClass ends
		// the search by throwing.
		for (ClassLoader cl : classLoaders) {
			try {
				return Class.forName(name, false, cl);
			} catch (ClassNotFoundException ignored) {
			}
		}

		return super.findClass(name);
	}

	@Override
	protected String findLibrary(String libraryName) {
		return findLibraryInLoaders(libraryName);
	}

	/**
	 * Also reached from PluginClassLoader when this is its parent; returns the first non-null path
	 * in array order, else super.findLibrary.
	 */
	String findLibraryInLoaders(String libraryName) {
		String result = null;

		for (PluginClassLoader loaders : classLoaders) {
			result = loaders.resolveLibrary(libraryName);
			if (result != null) {
				break;
			}
		}

		if (result == null)	{
			result = super.findLibrary(libraryName);
		}

		return result;
	}
}
