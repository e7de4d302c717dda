/*
 * Resolves fields and methods of a class and wraps them in handles whose get, set and invoke
 * report failure as null instead of exceptions. field and method return private subclasses that
 * hold the accessible member, or hold null when the lookup failed. The base get, set and invoke
 * are no-ops, so the same null comes from a class-level helper, from invoke on a field handle and
 * from get on a method handle.
 */
package com.sohu.android.plugin.hookcore.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {
	
	public static ReflectionHelper of(Class cls) {
		return new ReflectionHelper(cls);
	}
	
	public static ReflectionHelper of(String className) {
		return new ReflectionHelper(forName(className));
	}
	
	/**
	 * A missing class becomes an unchecked RuntimeException, so a static initializer calling
	 * of(String) fails at class load.
	 */
	public static Class forName(String fullClassName) {
		try {
			return Class.forName(fullClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	private final Class targetClass;
	
	private ReflectionHelper(Class cls) {
		this.targetClass = cls;
	}
	
	public final ReflectionHelper field(String fieldName) {
		Field field = null;
		try {
			// getDeclaredField sees only members declared on targetClass itself; a miss leaves
			// field null and produces an inert handle.
			field = targetClass.getDeclaredField(fieldName);
			field.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}
		return new ReflectField(targetClass, field);
	}
	
	public final ReflectionHelper method(String methodName, Class... parameterTypes) {
		Method method = null;
		try {
			method = targetClass.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}
		return new ReflectMethod(targetClass, method);
	}
	
	public <T> T get(Object object) {
		return null;
	}
	
	public void set(Object object, Object value) {
	}
	
	public <T> T invoke(Object object, Object... args) {
		return null;
	}
	
	private static class ReflectField extends ReflectionHelper {
		
		private final Field field;

		ReflectField(Class cls, Field field) {
			super(cls);
			this.field = field;
		}

		@Override
		public <T> T get(Object object) {
			if (field == null) {
				return null;
			}
			try {
				// A wrong or null receiver for an instance field throws from Field.get uncaught;
				// only IllegalAccessException maps to null.
				return (T) field.get(object);
			} catch (IllegalAccessException e) {
				return null;
			}
		}

		@Override
		public void set(Object object, Object value) {
			if (field == null) {
				return;
			}
			try {
				field.set(object, value);
			} catch (IllegalAccessException e) {
			}
		}
	}
	
	private static class ReflectMethod extends ReflectionHelper {
		
		private final Method method;

		ReflectMethod(Class cls, Method method) {
			super(cls);
			this.method = method;
		}

		@Override
		public <T> T invoke(Object object, Object... args) {
			if (method == null) {
				return null;
			}
			try {
				// Catching Exception also swallows InvocationTargetException, so an exception
				// thrown by the target method itself becomes null.
				return (T) method.invoke(object, args);
			} catch (Exception e) {
				return null;
			}
		}
		
	}
}
