package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Stand-in for the metrics service's callback, called when a message could not be sent.
 */
public interface MessagingErrorCallback {
  void callback(ReportMessage data, Exception e);
}
