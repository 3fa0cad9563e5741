package com.pelsalia.kaavefali.utils;

/**
 * String checks.
 */
public class StringUtils {

    /**
     * True for null, empty, or whitespace only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
