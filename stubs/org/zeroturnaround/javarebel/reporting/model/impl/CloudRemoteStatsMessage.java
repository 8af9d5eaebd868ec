package org.zeroturnaround.javarebel.reporting.model.impl;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Stand-in for the remote servers' figures as a metrics message. It reads as its kind, the user
 * metadata and the figures' JSON.
 */
public class CloudRemoteStatsMessage implements ReportMessage {
  private final JSONObject stats;
  private final boolean identify;
  private final UserMetadata userMetadata;

  public CloudRemoteStatsMessage(JSONObject stats, boolean identify, UserMetadata userMetadata, JRebelMetadata metadata) {
    this.stats = stats;
    this.identify = identify;
    this.userMetadata = userMetadata;
  }

  @Override
  public String toString() {
    return (identify ? "IDENTIFY" : "STATS") + " user=" + userMetadata + " " + stats.toJSONString();
  }
}
