/*
 * Serves the product settings from product.properties, which is read once when the class
 * initializes into the single instance. Each lookup lets a JVM system property of the same name
 * win over the file, so a setting can change while the program runs.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The product settings from product.properties. A system property of the same name overrides a
 * setting.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();
    private final Properties settings = new Properties();

    private SDDataManager() {
        // A read failure is rethrown unchecked while the class initializes, so getInstance never
        // becomes usable after it.
        try (InputStream in = SDDataManager.class.getResourceAsStream("/product.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public String getSetting(String name) {
        // The system property is checked on every call, so setting au.enabled=false takes effect
        // at once; the file value only serves as the default.
        return System.getProperty(name, settings.getProperty(name));
    }

    public String getBuildNumber() {
        return getSetting("build.number");
    }

    public String getProductName() {
        return getSetting("product.name");
    }
}
