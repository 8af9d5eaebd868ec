/*
 * A checked error of a metrics query; the three-argument form puts the HTTP status, the
 * x-rebel-response value and the body into its message.
 */
package com.talnolio.jrebel.remoting.metrics;

public class RemotingMetricsQueryException extends Exception {

  public RemotingMetricsQueryException(String message) {
    super(message);
  }

  public RemotingMetricsQueryException(int status, String rebelResponse, String body) {
    super("HTTP status " + status + ", x-rebel-response " + rebelResponse + ", body: " + body);
  }

  public RemotingMetricsQueryException(Throwable cause) {
    super(cause);
  }
}
