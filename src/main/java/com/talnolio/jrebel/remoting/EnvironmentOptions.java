/*
 * Keeps the IDE's settings in a map keyed by Property and finds the proxy for a server URL through
 * the JVM's default ProxySelector. The map is a synchronized EnumMap, so single reads and writes
 * may come from different threads. Each Property carries the string in its metricsKey, and two
 * arrays group the IDE and license properties.
 */
package com.talnolio.jrebel.remoting;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The IDE's settings that the library reads.
 */
public class EnvironmentOptions {

  public enum Property {
    PROPERTY_SYNC_AUTOMATICALLY("sync-automatically"),
    PROPERTY_REBEL_USER("user"),
    PROPERTY_IDE("ide"),
    PROPERTY_IDE_PRODUCT("ide-product"),
    PROPERTY_IDE_VERSION("ide-version"),
    PROPERTY_IDE_PLUGIN_VERSION("ide-plugin-version"),
    PROPERTY_REBEL_CONFIG_DIR("config-dir"),
    PROPERTY_LICENSE_GUID("guid"),
    PROPERTY_LICENSE_SOURCE("license-source"),
    PROPERTY_LICENSE_TYPE("license-type");

    /**
     * The IDE's own settings that go with the remote servers' figures.
     */
    public static final Property[] IDE_PROPERTIES = { PROPERTY_SYNC_AUTOMATICALLY, PROPERTY_IDE,
        PROPERTY_IDE_PRODUCT, PROPERTY_IDE_VERSION, PROPERTY_IDE_PLUGIN_VERSION };
    /**
     * None of the license properties is in IDE_PROPERTIES, and PROPERTY_REBEL_USER and
     * PROPERTY_REBEL_CONFIG_DIR are in neither array.
     */
    public static final Property[] LICENSE_PROPERTIES = { PROPERTY_LICENSE_GUID,
        PROPERTY_LICENSE_SOURCE, PROPERTY_LICENSE_TYPE };

    public final String metricsKey;

    Property(String metricsKey) {
      this.metricsKey = metricsKey;
    }
  }

  /**
   * synchronizedMap guards each get and put on its own; a property that was never set reads as
   * null.
   */
  private final Map<Property, String> properties =
      Collections.synchronizedMap(new EnumMap<Property, String>(Property.class));

  public String getProperty(Property property) {
    return properties.get(property);
  }

  public void setProperty(Property property, String value) {
    properties.put(property, value);
  }

  /**
   * The proxy that the JVM's ProxySelector chooses for the URL.
   */
  public Proxy getProxySettings(URL url) {
    try {
      // select gives the proxies to try for the URI, and only the first entry is used.
      return ProxySelector.getDefault().select(url.toURI()).get(0);
    } catch (URISyntaxException e) {
      // A URL that can't become a URI is sent with no proxy instead of failing.
      return Proxy.NO_PROXY;
    }
  }
}
