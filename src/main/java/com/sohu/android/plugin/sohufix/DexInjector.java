/*
 * Puts a dex file's classes ahead of the app's own in its class loader through reflection. It
 * builds a DexClassLoader for the file, reads the dexElements arrays from both loaders' pathList
 * objects, and writes a merged array back with the new elements first. Class lookup walks that
 * array in order, so classes in the injected file win over same-named classes in the app.
 * DexInjector's own loader must be a PathClassLoader, or the cast throws ClassCastException.
 */
package com.sohu.android.plugin.sohufix;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Array;

public class DexInjector {
    /**
     * Loads the dex file at dexPath and puts its elements in front of the
     * dexElements of the app's own class loader.
     */
    public static void injectDex(String dexPath, String optimizedDirectory) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        // dexPath is also given as the native library search path, with the app loader as parent.
        DexClassLoader dexClassLoader = new DexClassLoader(dexPath, optimizedDirectory,
                dexPath, getPathClassLoader());
        // Both arrays are read before pathList is written, so the merge starts from the app
        // loader's current elements.
        Object baseDexElements = getDexElements(getPathList(getPathClassLoader()));
        Object newDexElements = getDexElements(getPathList(dexClassLoader));
        Object allDexElements = mergeElements(newDexElements, baseDexElements);
        Object pathList = getPathList(getPathClassLoader());
        // Swaps in the merged array on the app loader's pathList, so later lookups through that
        // loader see the injected classes first.
        ReflectionUtils.setField(pathList, pathList.getClass(), "dexElements", allDexElements);
    }

    private static PathClassLoader getPathClassLoader() {
        return (PathClassLoader) DexInjector.class.getClassLoader();
    }

    private static Object getDexElements(Object pathList) throws NoSuchFieldException, IllegalAccessException {
        return ReflectionUtils.getField(pathList, pathList.getClass(), "dexElements");
    }

    private static Object getPathList(Object baseDexClassLoader) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException {
        // pathList is declared on BaseDexClassLoader, so the field is looked up on that class
        // rather than the loader's runtime class.
        return ReflectionUtils.getField(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    /**
     * The result has the first array's component type and both lengths summed. Example: 2 new and
     * 3 base elements give 5, with indices 0–1 from the new array and 2–4 from the base.
     */
    private static Object mergeElements(Object dexElements, Object obj2) {
        Class<?> localClass = dexElements.getClass().getComponentType();
        int i = Array.getLength(dexElements);
        int j = i + Array.getLength(obj2);
        Object result = Array.newInstance(localClass, j);
        for (int k = 0; k < j; ++k) {
            if (k < i) {
                Array.set(result, k, Array.get(dexElements, k));
            } else {
                Array.set(result, k, Array.get(obj2, k - i));
            }
        }
        return result;
    }
}
