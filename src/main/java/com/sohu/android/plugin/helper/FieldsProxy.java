/*
 * Like FieldProxy, but writes one value to every declaration of the field named across the listed
 * supertypes. With both lists left empty, only the target's own class is written.
 */
package com.sohu.android.plugin.helper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a ReflectProxy interface method that writes its first argument into the field fieldName
 * as declared on each of types and classNames that the target extends, and on the target's own
 * class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FieldsProxy {

    String fieldName();

    /**
     * A listed type that the target does not extend is passed over rather than written.
     */
    Class<?>[] types() default {};

    String[] classNames() default {};
}
