/*
 * Checks whether a URL answers a GET request, either directly or through the HTTP proxy named by
 * the proxy.host and proxy.port settings. Both public methods share one path that logs the
 * response code or the failure.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks that the update server can be reached, directly or through the proxy that the settings
 * name (proxy.host, proxy.port). The outcome is logged, never thrown.
 */
public class HttpClientUtil {

    /**
     * Shares the DeltaAgent logger with SDAutoUpgradeUtil.
     */
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");

    public static void connectToCreator(String url) {
        connect(url, Proxy.NO_PROXY);
    }

    public static void connectToCreatorViaProxy(String url) {
        SDDataManager settings = SDDataManager.getInstance();
        // Both settings are read on each call, so a test can point proxy.port at its own listening
        // socket.
        connect(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.getSetting("proxy.host"), Integer.parseInt(settings.getSetting("proxy.port")))));
    }

    private static void connect(String url, Proxy proxy) {
        try {
            // With Proxy.NO_PROXY the connection goes direct, ignoring the JVM's proxy properties.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setRequestMethod("GET");
            // getResponseCode sends the request. Any failure, including unknown host, refused
            // connection or a proxy that closes, goes to the catch and is logged as a warning.
            LOGGER.log(Level.INFO, "{0} answered HTTP {1}", new Object[]{url, connection.getResponseCode()});
            connection.disconnect();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, url + " not reachable: " + e, e);
        }
    }
}
