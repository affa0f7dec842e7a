package com.elrozo.plugin.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A small fluent wrapper over Java reflection: wraps a class or an object, creates instances,
 * calls methods and reads or writes fields, whatever their visibility, searching the class and its
 * superclasses. Failures are thrown as {@link ReflectException}.
 */
public class Reflect {

    private final Object object;
    private final boolean isClass;

    private Reflect(Class<?> type) {
        this.object = type;
        this.isClass = true;
    }

    private Reflect(Object object) {
        this.object = object;
        this.isClass = false;
    }

    /** Wraps the class of that name. */
    public static Reflect on(String name) {
        try {
            return on(Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
    }

    public static Reflect on(Class<?> type) {
        return new Reflect(type);
    }

    public static Reflect on(Object object) {
        return new Reflect(object);
    }

    /** The wrapped class, or the class of the wrapped object. */
    public Class<?> type() {
        return isClass ? (Class<?>) object : object.getClass();
    }

    /** Creates an instance of the wrapped class with the constructor that takes args. */
    public Reflect create(Object... args) {
        for (Constructor<?> constructor : type().getDeclaredConstructors()) {
            if (matches(constructor.getParameterTypes(), args)) {
                try {
                    constructor.setAccessible(true);
                    return on(constructor.newInstance(args));
                } catch (Exception e) {
                    throw new ReflectException(e);
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type().getName() + ".<init>"));
    }

    /** Calls the method of that name that takes args; its result is wrapped (null when void). */
    public Reflect call(String name, Object... args) {
        for (Class<?> t = type(); t != null; t = t.getSuperclass()) {
            for (Method method : t.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                    try {
                        method.setAccessible(true);
                        return on(method.invoke(isClass ? null : object, args));
                    } catch (Exception e) {
                        throw new ReflectException(e);
                    }
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type().getName() + "." + name));
    }

    /** The value of the field of that name, wrapped. */
    public Reflect field(String name) {
        try {
            return on(findField(name).get(isClass ? null : object));
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
    }

    /** Writes the field of that name. */
    public Reflect set(String name, Object value) {
        try {
            findField(name).set(isClass ? null : object, value);
            return this;
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
    }

    /** The wrapped object (or class). */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    private Field findField(String name) {
        for (Class<?> t = type(); t != null; t = t.getSuperclass()) {
            try {
                Field field = t.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new ReflectException(new NoSuchFieldException(type().getName() + "." + name));
    }

    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /** A reflective call that failed. */
    public static class ReflectException extends RuntimeException {
        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}
