package org.zeroturnaround.javarebel.reporting.model;

/**
 * Stand-in for the agent facts sent with a metrics message; remoting sends none, so nothing is kept.
 */
public class JRebelMetadata {

  public JRebelMetadata(String version, String build) {
  }
}
