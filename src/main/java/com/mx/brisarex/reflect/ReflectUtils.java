package com.mx.brisarex.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection on one class or one object: reads and writes fields (private ones and those
 * declared in superclasses too), calls methods and makes instances.
 *
 * <pre>
 * ReflectUtils.forObject(view).setField("mScroller", scroller);
 * Object value = ReflectUtils.forClassName("a.b.C").getField("sInstance");
 * Object event = ReflectUtils.forClassName("a.b.Event").withArgs(new Object[]{url}).create();
 * </pre>
 */
public class ReflectUtils {

    private final Class<?> mClass;

    private final Object mObject;

    private Object[] mArgs = new Object[0];

    private ReflectUtils(Class<?> clazz, Object object) {
        mClass = clazz;
        mObject = object;
    }

    /**
     * Static access to the named class. A class that cannot be loaded gives a wrapper whose
     * getField returns null.
     */
    public static ReflectUtils forClassName(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            clazz = null;
        } catch (LinkageError e) {
            clazz = null;
        }
        return new ReflectUtils(clazz, null);
    }

    /**
     * Access to the fields and methods of one object.
     */
    public static ReflectUtils forObject(Object object) {
        return new ReflectUtils(object == null ? null : object.getClass(), object);
    }

    /**
     * The value of the field, looked up in the class and its superclasses; null when the class or
     * the field is missing or cannot be read.
     */
    public Object getField(String name) {
        Field field = findField(name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : mObject);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the field, looked up in the class and its superclasses.
     *
     * @throws IllegalStateException when there is no such field or it cannot be written
     */
    public void setField(String name, Object value) {
        Field field = findField(name);
        if (field == null) {
            throw new IllegalStateException("no field " + name + " in " + mClass);
        }
        try {
            field.set(Modifier.isStatic(field.getModifiers()) ? null : mObject, value);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set " + name + " in " + mClass, e);
        }
    }

    /**
     * Calls the method of that name whose parameters take the given arguments (boxed values
     * match primitive parameters) and returns its result.
     *
     * @throws IllegalStateException when there is no such method or the call fails
     */
    public Object invoke(String name, Object[] args) {
        Object[] callArgs = args == null ? new Object[0] : args;
        for (Class<?> c = mClass; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), callArgs)) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : mObject, callArgs);
                    } catch (Exception e) {
                        throw new IllegalStateException("cannot invoke " + name + " on " + mClass, e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name + " in " + mClass);
    }

    /**
     * Sets the arguments that {@link #create()} passes to the constructor.
     */
    public ReflectUtils withArgs(Object[] args) {
        mArgs = args == null ? new Object[0] : args;
        return this;
    }

    /**
     * A new instance of the class made by the constructor that takes the arguments of
     * {@link #withArgs}.
     *
     * @throws IllegalStateException when the class is missing, no constructor fits or it throws
     */
    public Object create() {
        if (mClass == null) {
            throw new IllegalStateException("class not found");
        }
        for (Constructor<?> constructor : mClass.getDeclaredConstructors()) {
            if (accepts(constructor.getParameterTypes(), mArgs)) {
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(mArgs);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot create " + mClass, e);
                }
            }
        }
        throw new IllegalStateException("no constructor of " + mClass + " fits " + mArgs.length + " arguments");
    }

    private Field findField(String name) {
        for (Class<?> c = mClass; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = wrapperOf(types[i]);
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrapperOf(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }
}
