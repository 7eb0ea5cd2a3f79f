/*
 * Reflection and conversion helpers: a toString-style dump of a bean's fields, a null-skipping
 * Properties put, lenient int parsing with defaults and a bytes-to-megabytes label.
 */
package com.yunos.tv.as.lib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * 值工具
 */
public class ValueUtil {

    public static String printBean(Object bean, Class<?> cls) {
        StringBuilder sb = new StringBuilder(cls.getSimpleName()).append('{');
        boolean first = true;
        // Only fields declared by cls itself are printed, not inherited ones.
        for (Field f : cls.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                continue;
            }
            try {
                f.setAccessible(true);
                sb.append(first ? "" : ", ").append(f.getName()).append('=').append(f.get(bean));
                first = false;
            } catch (IllegalAccessException e) {
                // skip the field
            }
        }
        return sb.append('}').toString();
    }

    public static void putPropertiesIfNotNull(Properties p, String key, String value) {
        if (value != null) {
            p.put(key, value);
        }
    }

    public static int convertToInt(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // Non-numeric objects are parsed from their toString; null yields 0.
        return o == null ? 0 : convertToInt(o.toString(), 0);
    }

    public static int convertToInt(String s, int defaultValue) {
        try {
            // A null or non-numeric string throws NullPointerException or NumberFormatException,
            // both caught, giving defaultValue.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * bytes -> "12.56M"
     */
    public static String parseK2M(long bytes) {
        // Example: 13,170,000 / 1,048,576 ≈ 12.56, giving "12.56M"; the default locale decides the
        // decimal separator.
        return String.format("%.2fM", bytes / (1024f * 1024f));
    }
}
