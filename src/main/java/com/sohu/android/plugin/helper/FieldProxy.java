/*
 * Keeps RUNTIME retention because the proxy reads it by reflection when the method is called. A
 * target supertype is chosen through type or className, whose defaults mean not given.
 */
package com.sohu.android.plugin.helper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a ReflectProxy interface method that reads the field fieldName of the target. The field
 * is looked up on type, or else on the class named className, when that is a supertype of the
 * target; otherwise on the target's own class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FieldProxy {

    String fieldName();

    /**
     * Annotation members cannot default to null, so void.class stands for no type given.
     */
    Class<?> type() default void.class;

    String className() default "";
}
