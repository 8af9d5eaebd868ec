package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Stand-in for the metrics service's callback, called once a message has been sent.
 */
public interface MessagingCallback {
  void callback(ReportMessage data);
}
