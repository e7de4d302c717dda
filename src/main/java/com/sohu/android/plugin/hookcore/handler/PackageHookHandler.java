/*
 * Forwards every call on the wrapped object by reflection. Before forwarding, it rewrites the
 * package name argument of the 4-argument overridePendingTransition and the 10-argument
 * getIntentSender calls. The replacement package is resolved on first use and then cached in the
 * handler.
 */
package com.sohu.android.plugin.hookcore.handler;

import com.sohu.android.plugin.internal.SHPluginMananger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PackageHookHandler implements InvocationHandler {

    private final Object target;
    private String packageName;
    public PackageHookHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object obj, Method method, Object[] args) throws Throwable {
        // Replace the caller package argument with the host application's package.
        if ("overridePendingTransition".equals(method.getName())
                && args != null && args.length == 4) {
            // In the 4-argument overridePendingTransition form, the package name is at index 1.
            args[1] = resolvePackageName((String) args[1]);
        } else if ("getIntentSender".equals(method.getName())
                && args != null && args.length == 10) {
            // In the 10-argument getIntentSender form, the package name is also at index 1.
            args[1] = resolvePackageName((String) args[1]);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The target's own exception is rethrown instead of the reflection wrapper.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    /**
     * Uses the manager's app context when a manager exists, otherwise the argument. Whichever
     * value is found first is cached, so a fallback stays in use even after the manager appears.
     */
    private String resolvePackageName(String defaultPkg) {
        if (packageName != null) {
            return packageName;
        }
        packageName = SHPluginMananger.mananger != null
            ? SHPluginMananger.mananger.getAppContext().getPackageName()
            : defaultPkg;
        return packageName;
    }
}
