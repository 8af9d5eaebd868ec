package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

/**
 * Stand-in for the cloud metrics service's client, which is not rebuilt here. build() gives the
 * builder itself as the sender; a sent message is printed to standard output as "metrics " and
 * the message, then the callback is called, or the error callback when printing fails.
 */
public class MetricsBuilder {
  private MessagingErrorCallback errorCallback;

  public static MetricsBuilder getInstance(Preferences preferences, UserMetadata userMetadata, JRebelMetadata metadata) {
    return new MetricsBuilder();
  }

  public MetricsBuilder addGlobalErrorCallback(MessagingErrorCallback callback) {
    errorCallback = callback;
    return this;
  }

  public MetricsBuilder build() {
    return this;
  }

  public void sendCloudRemoteStatsMessage(CloudRemoteStatsMessage message, MessagingCallback callback) {
    try {
      System.out.println("metrics " + message);
    } catch (RuntimeException e) {
      if (errorCallback != null) {
        errorCallback.callback(message, e);
      }
      return;
    }
    callback.callback(message);
  }
}
