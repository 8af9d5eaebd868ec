package org.zeroturnaround.jrebel.client.common;

import java.io.File;

/**
 * Stand-in for the IDE client's common helpers, which are not available here.
 */
public class JRebelCommon {

  /**
   * The per-user settings folder, read from the user.home system property on every call.
   */
  public static File getUserHomeDir() {
    return new File(System.getProperty("user.home"), ".rebel");
  }
}
