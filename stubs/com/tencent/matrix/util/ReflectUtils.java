// Stands in for Tencent Matrix's com.tencent.matrix.util.ReflectUtils (not served here).
package com.tencent.matrix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
    private static final String TAG = "Matrix.ReflectUtils";

    /** The accessible field of that name, declared by clazz or a superclass; null if none. */
    public static Field getField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Calls clazz's no-argument method of that name on instance; null if that fails. */
    public static Object invoke(Class<?> clazz, String methodName, Object instance) {
        try {
            Method method = clazz.getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(instance);
        } catch (Throwable t) {
            MatrixLog.e(TAG, "invoke --> " + methodName + " error : " + t);
            return null;
        }
    }
}
