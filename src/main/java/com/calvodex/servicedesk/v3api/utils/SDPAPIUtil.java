/*
 * Looks up user-facing texts by key in the messages resource bundle, optionally filling
 * placeholders.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The user-facing texts, from messages.properties.
 */
public class SDPAPIUtil {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

    public static String getI18NString(String key) {
        return MESSAGES.getString(key);
    }

    public static String getI18NString(String key, Object[] args) {
        // MessageFormat fills {0}, {1}, … from args in order.
        return MessageFormat.format(getI18NString(key), args);
    }
}
