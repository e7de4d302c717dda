/*
 * Reads or writes one field through reflection, lifting Java access checks first.
 */
package com.sohu.android.plugin.sohufix;

import java.lang.reflect.Field;

/**
 * Reads and writes a field as declared on the given class, private ones included.
 */
public class ReflectionUtils {

    public static Object getField(Object target, Class<?> declaringClass, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField searches only declaringClass and not its superclasses, so pass the
        // class that declares the field. For a static field the target is ignored and may be null.
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void setField(Object target, Class<?> declaringClass, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }
}
