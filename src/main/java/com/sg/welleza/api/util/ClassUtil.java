package com.sg.welleza.api.util;

/**
 * Instances of classes loaded by name; the same as com.ellazo.smart.common.util.ClassUtil.
 */
public class ClassUtil {

    /** A new instance by the no-argument constructor, or null when the class can't be made. */
    public static Object getInstance(String className) {
        return com.ellazo.smart.common.util.ClassUtil.getClass(className);
    }
}
