package com.dalvevia.scanner.scan;

import com.google.common.base.Strings;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

/**
 * Scanner settings kept as named properties ("dalvevia.url", "dalvevia.username", ...). A
 * property keeps the first value set, so callers set the most important source first.
 */
public abstract class AbstractScannerProperties implements IScannerProperties {

    private static final int DEFAULT_PROXY_PORT = 80;

    /**
     * TreeMap keeps the keys sorted and throws on a null key.
     */
    private final Map<String, String> properties = new TreeMap<>();

    @Override
    public Map<String, String> getProperties() {
        // The live map is returned, so changes made through it show up in every getter.
        return properties;
    }

    /**
     * Sets the key only while it has no value, and only to a non-null value.
     */
    public void setPropertyIfEmpty(String key, String value) {
        // An empty string counts as unset, so a value set over "" still wins. A null value never
        // sets or clears a key.
        if (value != null && Strings.isNullOrEmpty(properties.get(key))) {
            properties.put(key, value);
        }
    }

    /**
     * Fills the keys still empty from a configuration; its token, if any, stands for both
     * username and password.
     */
    public void setPropertiesIfEmpty(Configuration configuration) {
        setPropertyIfEmpty("dalvevia.username", configuration.getUsername());
        setPropertyIfEmpty("dalvevia.password", configuration.getPassword());
        setPropertyIfEmpty("dalvevia.url", configuration.getUrl());
        setPropertyIfEmpty("dalvevia.group", configuration.getGroup());
        setPropertyIfEmpty("dalvevia.proxyHost", configuration.getProxyHost());
        Integer proxyPort = configuration.getProxyPort();
        // A missing port stays null, which leaves the key unset.
        setPropertyIfEmpty("dalvevia.proxyPort", proxyPort == null ? null : proxyPort.toString());
        setPropertyIfEmpty("dalvevia.proxyUser", configuration.getProxyUser());
        setPropertyIfEmpty("dalvevia.proxyPassword", configuration.getProxyPassword());
    }

    @Override
    public String getUsername() {
        return properties.get("dalvevia.username");
    }

    @Override
    public String getPassword() {
        return properties.get("dalvevia.password");
    }

    @Override
    public String getServerUrl() {
        return properties.get("dalvevia.url");
    }

    @Override
    public String getGroupName() {
        return properties.get("dalvevia.group");
    }

    @Override
    public String getProjectName() {
        return properties.get("dalvevia.projectName");
    }

    @Override
    public String getQuery() {
        return properties.get("dalvevia.query");
    }

    @Override
    public String getProxyUser() {
        return properties.get("dalvevia.proxyUser");
    }

    @Override
    public String getProxyPassword() {
        return properties.get("dalvevia.proxyPassword");
    }

    /**
     * Null without a proxy host; the port defaults to 80.
     */
    @Override
    public InetSocketAddress getProxy() {
        String host = properties.get("dalvevia.proxyHost");
        if (Strings.isNullOrEmpty(host)) {
            return null;
        }
        String port = properties.get("dalvevia.proxyPort");
        // The port is trimmed before parsing: " 8080 " gives 8080 and no port gives 80. A
        // non-numeric value throws NumberFormatException, and a port outside 0 to 65535 throws
        // IllegalArgumentException.
        return new InetSocketAddress(host, Strings.isNullOrEmpty(port) ? DEFAULT_PROXY_PORT : Integer.parseInt(port.trim()));
    }
}
