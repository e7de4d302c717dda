/*
 * Builds java.lang.reflect.Proxy instances of an interface whose calls are forwarded by reflection
 * to any target object, so declared fields and public methods can be reached without compile-time
 * types. Each target class gets one MemberCache in a static map. That cache resolves each
 * interface method once into a handler, chosen in this order: a FieldProxy annotation reads a
 * declared field, a FieldsProxy annotation writes the first argument into fields, and otherwise
 * the public target method with the same name and parameter types is called. If a handler cannot
 * be built, it stays null and the proxied call returns null.
 */
package com.sohu.android.plugin.helper;

import android.text.TextUtils;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectProxy {
    @SuppressWarnings("unchecked")
    public static <T> T newProxy(Class<T> interfaceClass, Object target) {
        if (target == null) return null;
        InvocationHandler handler = new ProxyInvocationHandler(target);
        return (T)Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class[] { interfaceClass }, handler);
    }

    private static class ProxyInvocationHandler implements InvocationHandler {

        private MemberCache cache;
        private Object target;

        /**
         * The cache is keyed by the target's runtime class, so proxies over objects of the same
         * class share resolved handlers.
         */
        public ProxyInvocationHandler(Object target) {
            this.target = target;
            Class targetClass = target.getClass();
            MemberCache tempCache = handlerCache.get(targetClass);
            if (tempCache == null) {
                tempCache = new MemberCache(targetClass);
                handlerCache.put(targetClass, tempCache);
            }
            cache = tempCache;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            // With no handler, null is returned. For a primitive return type, the proxy machinery
            // turns that null into a NullPointerException.
            MemberCache.MemberHandler handler = cache.getHandler(method);
            if (handler == null) {
                return null;
            }
            return handler.invoke(target, objects);
        }
    }

    /**
     * Shared by every proxy in the process, with one entry per target class and no eviction.
     */
    private static Map<Class, MemberCache> handlerCache = new HashMap<Class, MemberCache>();

    private static class MemberCache {

        private Class targetClass;

        private interface MemberHandler {
            public Object invoke(Object target, Object[] objects) throws Throwable;
        }

        MemberCache(Class targetClass) {
            this.targetClass = targetClass;
        }

        private Map<Method, HandlerInfo> handlers = new HashMap<Method, HandlerInfo>();
        private class HandlerInfo {
            MemberHandler handler;
        }

        /**
         * FieldProxy is checked before FieldsProxy. If a constructor throws, the error is logged
         * and a HandlerInfo with a null handler is still cached, so that method is never resolved
         * again.
         */
        public MemberHandler getHandler(Method method) {
            HandlerInfo handlerInfo = handlers.get(method);
            if (handlerInfo == null) {
                handlerInfo = new HandlerInfo();
                Annotation annotation;
                try {
                    annotation = method.getAnnotation(FieldProxy.class);
                    if (annotation != null) {
                        handlerInfo.handler = new FieldGetter((FieldProxy)annotation);
                    } else {
                        annotation = method.getAnnotation(FieldsProxy.class);
                        if (annotation != null) {
                            handlerInfo.handler = new FieldSetter((FieldsProxy)annotation);
                        } else {
                            handlerInfo.handler = new MethodHandler(method);
                        }
                    }
                } catch (Exception e) {
                    Log.e("STeamer", "Current  of '" + method.getName());
                }
                handlers.put(method, handlerInfo);
            }
            return handlerInfo.handler;
        }

        private class MethodHandler implements MemberHandler {
            Method method;
            MethodHandler(Method sourceMethod) throws NoSuchMethodException {
                // getMethod finds only public methods, inherited ones included. A missing match
                // throws NoSuchMethodException, which getHandler catches.
                method = targetClass.getMethod(sourceMethod.getName(), sourceMethod.getParameterTypes());
            }

            @Override
            public Object invoke(Object target, Object[] objects) throws Throwable {
                try {
                    return method.invoke(target, objects);
                } catch (InvocationTargetException e) {
                    // The target's own exception is rethrown instead of the reflection wrapper. A
                    // checked one the interface does not declare reaches the caller wrapped in
                    // UndeclaredThrowableException.
                    throw e.getCause() != null ? e.getCause() : e;
                }
            }
        }

        private class FieldGetter implements MemberHandler {

            private Field field;
            private Class fieldType;
            FieldGetter(FieldProxy fp) throws NoSuchFieldException, ClassNotFoundException {
                // The class to search is type() unless it is void, then the class named by
                // className(). If neither resolves to a supertype of the target class, the target
                // class itself is used. With type void and an empty className, the field is looked
                // up on targetClass. getDeclaredField searches only that one class, not its
                // superclasses.
                fieldType = fp.type();
                if (fieldType == void.class) {
                    fieldType = null;
                }
                if (fieldType == null) {
                    String fieldClassName = fp.className();
                    if (!TextUtils.isEmpty(fieldClassName)) {
                        try {
                            fieldType = Class.forName(fieldClassName);
                        } catch (ClassNotFoundException cnfe) {
                            cnfe.printStackTrace();
                        }
                    }
                }
                if (fieldType == null || !fieldType.isAssignableFrom(targetClass)) {
                    fieldType = targetClass;
                }
                field = fieldType.getDeclaredField(fp.fieldName());
                field.setAccessible(true);
            }

            @Override
            public Object invoke(Object target, Object[] objects) throws Throwable {
                // Primitive field values come back boxed.
                return field.get(target);
            }
        }

        // Writes the first argument into every matching field along the class hierarchy.
        private class FieldSetter implements MemberHandler {

            private Field[] fields;
            FieldSetter(FieldsProxy fps) throws NoSuchFieldException, ClassNotFoundException {
                Class[] types = fps.types();
                String[] classNames = fps.classNames();
                String fieldName = fps.fieldName();
                // Listed types and class names count only when they are strict supertypes of the
                // target class. The target's own declared field is added last. Each failed lookup
                // is printed and skipped, so the array may be empty, and a class listed twice adds
                // its field twice.
                int typeNum = types == null ? 0 : types.length;
                int classNameNum = classNames == null ? 0 : classNames.length;
                List<Field> tempFields = new ArrayList<Field>(typeNum + classNameNum + 1);
                for (int i = 0; i < typeNum; ++i) {
                    try {
                        Class fieldType = types[i];
                        if (fieldType != targetClass && fieldType.isAssignableFrom(targetClass)) {
                            Field field = fieldType.getDeclaredField(fieldName);
                            field.setAccessible(true);
                            tempFields.add(field);
                        }
                    } catch (Exception e) { e.printStackTrace();}
                }
                for (int i = 0; i < classNameNum; ++i) {
                    try {
                        Class fieldType = Class.forName(classNames[i]);
                        if (fieldType != targetClass && fieldType.isAssignableFrom(targetClass)) {
                            Field field = fieldType.getDeclaredField(fieldName);
                            field.setAccessible(true);
                            tempFields.add(field);
                        }
                    } catch (Exception e) { e.printStackTrace();}
                }
                try {
                    Field field = targetClass.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    tempFields.add(field);
                } catch (Exception e) { e.printStackTrace();}
                fields = tempFields.toArray(new Field[tempFields.size()]);
            }

            @Override
            public Object invoke(Object target, Object[] objects) throws Throwable {
                // The interface method must take at least one argument. With none, objects is null
                // and this line throws.
                Object src = objects[0];
                for (Field field : fields) {
                    field.set(target, src);
                }
                return null;
            }
        }
    }
}
