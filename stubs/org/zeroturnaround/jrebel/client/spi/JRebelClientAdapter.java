package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Stand-in for the IDE client's adapter, which is not available here. It only hands out logs.
 */
public class JRebelClientAdapter {
  private static final JRebelClientAdapter instance = new JRebelClientAdapter();

  public static JRebelClientAdapter getInstance() {
    return instance;
  }

  public Log getLogger(Class<?> owner) {
    return new Log(owner);
  }
}
