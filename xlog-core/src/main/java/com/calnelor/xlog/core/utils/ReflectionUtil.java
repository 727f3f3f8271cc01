package com.calnelor.xlog.core.utils;

import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.lang.reflect.Field;

import lombok.SneakyThrows;

public class ReflectionUtil {

    private ReflectionUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Makes the annotation's type count as @Inherited, so that Class.getAnnotation on a subclass
     * (an AOP proxy, for example) built afterwards finds it. Needs
     * --add-opens java.base/java.lang=ALL-UNNAMED; null does nothing.
     */
    @SneakyThrows
    public static void makeAnnotationInherited(Annotation annotation) {
        if (annotation == null || annotation.annotationType().isAnnotationPresent(Inherited.class)) {
            return;
        }
        Field typeField = Class.class.getDeclaredField("annotationType");
        typeField.setAccessible(true);
        Object annotationType = typeField.get(annotation.annotationType());
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field inherited = annotationType.getClass().getDeclaredField("inherited");
        unsafe.putBoolean(annotationType, unsafe.objectFieldOffset(inherited), true);
    }
}
