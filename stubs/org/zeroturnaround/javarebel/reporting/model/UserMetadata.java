package org.zeroturnaround.javarebel.reporting.model;

import java.util.Arrays;

/**
 * Stand-in for the user and IDE facts sent with a metrics message.
 */
public class UserMetadata {
  private final String[] values;

  public UserMetadata(String user, String ide, String ideProduct, String ideVersion, String pluginVersion) {
    values = new String[] { user, ide, ideProduct, ideVersion, pluginVersion };
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
