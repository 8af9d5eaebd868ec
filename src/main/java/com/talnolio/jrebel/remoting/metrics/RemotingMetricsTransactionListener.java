package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;

import java.util.Collections;

/**
 * Once its transaction has committed, identifies the project's servers to the metrics, so that a
 * server first synced after start-up is identified too. Does nothing before RemotingMetrics.init.
 */
public class RemotingMetricsTransactionListener extends EventListener {
  private final Transaction transaction;

  public RemotingMetricsTransactionListener(Transaction transaction) {
    this.transaction = transaction;
  }

  @Override
  public void commited(boolean success) {
    RemotingMetrics metrics = RemotingMetrics.getInstanceOrNull();
    if (success && metrics != null) {
      metrics.queryRemoteServersAndForwardMetrics(Collections.singletonList(transaction.getProject()), MetricsType.IDENTIFY);
    }
  }
}
