/*
 * A checked error that wraps the cause of a failed metrics send.
 */
package com.talnolio.jrebel.remoting.metrics;

public class RemotingMetricsSendException extends Exception {

  public RemotingMetricsSendException(Throwable cause) {
    super(cause);
  }
}
