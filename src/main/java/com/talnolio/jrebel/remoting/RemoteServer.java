/*
 * Collects the transactions run against one server and picks out those that ended with an
 * exception. The copy-on-write list lets transactions be added while another thread iterates it.
 */
package com.talnolio.jrebel.remoting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One server taking part in a SyncOperation, with the transactions run against it.
 */
public class RemoteServer {
  private final List<Transaction> transactions = new CopyOnWriteArrayList<Transaction>();

  public void addTransaction(Transaction transaction) {
    transactions.add(transaction);
  }

  public List<Transaction> getAllTransactions() {
    return transactions;
  }

  /**
   * Returns a new list on each call, in the order the transactions were added; it is empty when
   * none failed.
   */
  public List<Transaction> getFailedTransactions() {
    List<Transaction> failed = new ArrayList<Transaction>();
    for (Transaction transaction : transactions) {
      if (transaction.hasException()) {
        failed.add(transaction);
      }
    }
    return failed;
  }
}
