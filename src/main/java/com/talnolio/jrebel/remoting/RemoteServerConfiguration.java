/*
 * An immutable holder for a configured server's display name, URL and HTTP basic credentials.
 */
package com.talnolio.jrebel.remoting;

import java.net.URI;

/**
 * A remote server as configured in the IDE.
 */
public class RemoteServerConfiguration {
  private final String name;
  private final URI url;
  private final String user;
  private final String password;

  public RemoteServerConfiguration(String name, URI url, String user, String password) {
    this.name = name;
    this.url = url;
    this.user = user;
    this.password = password;
  }

  public URI getUrl() {
    return url;
  }

  /**
   * With no name, the URL's text is used, and with no URL either the result is "null", so the
   * label is never null.
   */
  public String getNameOrUrl() {
    return name != null ? name : String.valueOf(url);
  }

  public String getHttpBasicAuthenticationUser() {
    return user;
  }

  public String getHttpBasicAuthenticationPassword() {
    return password;
  }
}
