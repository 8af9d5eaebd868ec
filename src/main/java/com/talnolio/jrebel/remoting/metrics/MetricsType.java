/*
 * The kinds of metrics query; IDENTIFY is sent after a successful commit.
 */
package com.talnolio.jrebel.remoting.metrics;

public enum MetricsType {
  IDENTIFY, STATS
}
