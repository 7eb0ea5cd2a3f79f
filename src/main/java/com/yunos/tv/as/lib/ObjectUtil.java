/*
 * Creates an instance through the no-argument constructor, logging and returning null on any
 * failure.
 */
package com.yunos.tv.as.lib;

import java.lang.reflect.Constructor;

/**
 * 对象工具
 */
public class ObjectUtil {

    public static Object newInstance(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            // Lets private constructors be called too.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            ALog.e("alimarket", "newInstance " + c, e);
            return null;
        }
    }
}
