package com.jaldedex.lostprices.utils;

public class JavaUtils {
    /**
     * Drops every backslash, e.g. the escapes left in text read from a receipt.
     */
    public static String removeBackslashes(String text) {
        return text.replace("\\", "");
    }
}
