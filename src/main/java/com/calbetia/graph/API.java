/*
 * Reads a build version and a Thrift API version once, when the class is initialized, from a
 * version.properties resource next to this class, and exposes them as constants along with helpers
 * that return the text before the first dot. If loading fails, each constant holds a fallback
 * string carrying the exception message instead of throwing.
 */
package com.calbetia.graph;

import java.io.InputStream;
import java.util.Properties;

public class API {

    public static final int dataModelVersion = 4;
    public static final String version = getVersion();
    public static final String thriftVersion = getGraphAPIVersion();

    public static String majorVersion() {
        // Takes the text before the first dot, so "4.2.1" gives "4".
        return version.split("\\.")[0];
    }

    public static String thriftMajorVersion() {
        return thriftVersion.split("\\.")[0];
    }

    private static String getVersion() {
        // If the resource is absent, getResourceAsStream returns null and Properties.load throws,
        // so the catch below supplies the fallback text.
        try (InputStream is = API.class.getResourceAsStream("version.properties")) {
            Properties prop = new Properties();
            prop.load(is);
            return prop.getProperty("version");
        }
        catch (Exception e) {
            return "Version unknown: " + e.getMessage();
        }
    }

    private static String getGraphAPIVersion() {
        try (InputStream is = API.class.getResourceAsStream("version.properties")) {
            Properties prop = new Properties();
            prop.load(is);
            return prop.getProperty("graph_api_version");
        }
        catch (Exception e) {
            return "THIS IS NOT A PIPE: " + e.getMessage();
        }
    }
}
