/*
 * Tracks one round of synchronization across several remote servers with a shared work counter,
 * and reports its outcome when that counter drops back to zero. The call that raises the counter
 * from zero records the start time and calls started() on the listeners. The call that brings it
 * back to zero logs the elapsed time, collects every registered server's transactions, and shows a
 * single summary notification. Only then does it call finished() on the listeners. The form of the
 * summary depends on how many distinct transaction outcomes remain after duplicates are removed.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class SyncOperation {

  protected static final String SYNC_COMPLETE_TITLE = "JRebel synchronization complete";
  protected static final String SYNC_FAIL_TITLE = "JRebel synchronization failed";

  /**
   * Appended to failure and partial-failure messages, which are built as HTML (entries are joined
   * with <br>).
   */
  private static final String CHECK_LOG = "<a href=\"openRemotingConsole\">Check the log for details.</a>";
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncOperation.class);

  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  /**
   * Count of outstanding work units; only the transitions 0→1 and 1→0 trigger start and finish
   * handling.
   */
  private AtomicInteger workCount = new AtomicInteger();

  private CopyOnWriteArrayList<RemoteServer> servers = new CopyOnWriteArrayList<RemoteServer>();

  /**
   * Set on each 0→1 transition and read on the following 1→0 transition to log the total duration.
   */
  private long beginTimeInMs;

  /**
   * Every callback has an empty body, so a subclass overrides only the events it needs.
   */
  public static abstract class Listener {

    public void started() {
    }

    public void statusTextUpdated(String statusText) {
    }

    public void finished() {
    }
  }

  public SyncOperation() {
    // Each constructed operation is counted once in the sync metrics, whether or not any work is
    // later added.
    RemotingMetrics.SyncCounter.increaseSyncCount();
  }

  public void addListener(Listener l) {
    listeners.add(l);
  }

  public void removeListener(Listener l) {
    listeners.remove(l);
  }

  public boolean hasFinished() {
    // Also true when the counter has gone below zero.
    return workCount.get() <= 0;
  }

  public void incrementWork() {
    // If work is added again after the counter has returned to zero, a new cycle starts: the timer
    // is reset and started() fires again.
    if (workCount.incrementAndGet() == 1)
    {
      beginTimeInMs = System.currentTimeMillis();
      notifySyncStatusChange(true);
    }
  }

  public void decrementWork() {
    int value = workCount.decrementAndGet();
    // Only the exact transition to zero finishes the operation; a counter that goes negative is
    // only logged and sends no notification.
    if (value == 0) {
      Logger.getInstance().info("Synchronization took " + (System.currentTimeMillis() - beginTimeInMs) + " ms in total.");
      notifySyncStatusChange(false);
    }
    if (value < 0) {
      log.debug("Error: Remote sync work count miscalculated: " + value);
    }
  }

  private void notifySyncStatusChange(boolean beginning) {
    if (!beginning) {
      // The summary notification is shown before listeners are told finished().
      sendNotification();
    }
    for (Listener l : listeners) {
      try {
        if (beginning) {
          l.started();
        } else {
          l.finished();
        }
      } catch (Exception e) {
        // A failing listener is logged and skipped, so the remaining listeners are still called.
        log.error(e);
      }
    }
  }

  public void addServer(RemoteServer server) {
    servers.add(server);
  }

  /**
   * All transactions regardless of any issues the transaction might have had.
   */
  protected List<Transaction> findAllTransactions() {
    List<Transaction> resultList = new ArrayList<Transaction>();
    for (RemoteServer server : servers) {
      resultList.addAll(server.getAllTransactions());
    }
    return resultList;
  }
  
  public List<Transaction> findFailedTransactions() {
    List<Transaction> resultList = new ArrayList<Transaction>();
    for (RemoteServer server : servers) {
      resultList.addAll(server.getFailedTransactions());
    }
    return resultList;
  }

  protected void sendNotification() {
    // Both lists are gathered from all servers and then reduced to distinct summaries, so the
    // second log line can report smaller counts than the first.
    List<Transaction> failedList = findFailedTransactions();
    List<Transaction> allList = findAllTransactions();
    log.info("Finished syncOp with {} out of {} transactions failing", failedList.size(), allList.size());
    List<TransactionInfo> failedInfos = transactionsToTransactionInfos(failedList);
    List<TransactionInfo> allInfos = transactionsToTransactionInfos(allList);
    log.info("Showing notification with result {} out of {} transactions failing", failedInfos.size(), allInfos.size());
    // Uses the deduplicated count: 1 gives the single form, 2 to 4 the listed form, 5 or more the
    // grouped form; 0 also falls into the listed branch and shows a success notification with
    // empty text.
    if (allInfos.size() == 1) {
      showSingleTransactionNotification(allInfos.get(0));
    } else if (allInfos.size() <= 4) {
      showListedTransactionsNotification(allInfos, failedInfos);
    } else {
      showGroupedTransactionsNotification(allInfos, failedInfos);
    }
  }

  private void showSingleTransactionNotification(TransactionInfo transaction) {
    if (transaction.getException() == null) {
      RemotingNotifier.createSingleSuccessNotification(SYNC_COMPLETE_TITLE,
        String.format("Synchronization of %s to %s succeeded.", transaction.getProject(), transaction.getServer()));
    } else {
      RemotingNotifier.createSingleErrorNotification(SYNC_FAIL_TITLE,
        String.format("Synchronization of %s to %s failed: %s", transaction.getProject(), transaction.getServer(), transaction.getException()));
    }
  }

  private void showListedTransactionsNotification(List<TransactionInfo> allList, List<TransactionInfo> failedList) {
    StringBuilder content = new StringBuilder();
    // An explicit iterator is used so that "<br>" goes only between entries, never after the last
    // one.
    for (Iterator<TransactionInfo> iterator = allList.iterator() ; iterator.hasNext(); ) {
      TransactionInfo transaction = iterator.next();
      if (transaction.getException() == null) {
        content.append(String.format("OK: %s to %s", transaction.getProject(), transaction.getServer()));
      } else {
        content.append(String.format("Failed: %s to %s", transaction.getProject(), transaction.getServer()));
      }
      if (iterator.hasNext()) {
        content.append("<br>");
      }
    }
    if (failedList.isEmpty()) {
      RemotingNotifier.createSingleSuccessNotification(SYNC_COMPLETE_TITLE, content.toString());
    } else {
      content.append("<br><br>");
      content.append(CHECK_LOG);
      // If every entry failed, an error is shown; if only some failed, a warning is shown under
      // the completion title.
      if (allList.size() == failedList.size()) {
        // Nothing was successful. Notify that the synchronization failed completely.
        RemotingNotifier.createSingleErrorNotification(SYNC_FAIL_TITLE, content.toString());
      } else {
        // Some were successful, some were not. Notify about the failure.
        RemotingNotifier.createSingleWarningNotification(SYNC_COMPLETE_TITLE, content.toString());
      }
    }
  }

  private void showGroupedTransactionsNotification(List<TransactionInfo> allList, List<TransactionInfo> failedList) {
    if (failedList.isEmpty()) {
      RemotingNotifier.createSingleSuccessNotification(SYNC_COMPLETE_TITLE,
        String.format("All %d transactions succeeded.", allList.size()));
    } else {
      // For example, 6 distinct outcomes with 2 failures gives "4 of 6 transactions succeeded."
      // and a warning.
      String message = String.format("%d of %d transactions succeeded. %s",
              allList.size() - failedList.size(), allList.size(), CHECK_LOG);
      if (allList.size() == failedList.size()) {
        // Nothing was successful. Notify that the synchronization failed completely.
        RemotingNotifier.createSingleErrorNotification(SYNC_FAIL_TITLE, message);
      } else {
        // Some were successful, some were not. Notify about the failure.
        RemotingNotifier.createSingleWarningNotification(SYNC_COMPLETE_TITLE, message);
      }
    }
  }

  private List<TransactionInfo> transactionsToTransactionInfos(List<Transaction> allList) {
    // A HashSet merges transactions whose project name, server and exception message are all
    // equal, and the returned list is in no particular order.
    Set<TransactionInfo> resultSet = new HashSet<TransactionInfo>();
    for (Transaction transaction : allList) {
      boolean added = resultSet.add(new TransactionInfo(transaction));
      if (!added) {
        log.trace("Skipped duplicate TransactionInfo for {}", transaction.getProject().getName());
      }
    }
    return new ArrayList<TransactionInfo>(resultSet);
  }
}
