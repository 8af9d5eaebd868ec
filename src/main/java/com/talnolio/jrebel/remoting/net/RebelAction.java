/*
 * An action is built with its file and operation, and its transaction is set afterwards in a field
 * that run reads. run sends the action through the transaction's RemotingClient and logs the
 * outcome; a RemotingException is logged and does not reach the caller. Equality ignores the local
 * source, so a map or set of actions holds one entry per remote path and operation.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

/**
 * Sends one file, or the delete of its remote path, within its transaction. Two actions are equal
 * when they have the same remote path and operation.
 */
public class RebelAction implements Runnable {
  private static final Logger log = Logger.getInstance();

  public final RebelFile rebelFile;
  public final OpType opType;
  /**
   * Must be set before run, which reads it with no null check; it is volatile so that a thread
   * running the action sees the value set on another thread.
   */
  public volatile Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  public void run() {
    try {
      RemotingHttpResponse response = transaction.getRemotingClient().send(this);
      // Only the response code OK counts as sent. Any other code, or a missing header, is logged
      // with the server's message, and the action is not tried again.
      if ("OK".equals(response.getRebelResponse())) {
        log.info(transaction.getLoggingPrefix() + "Sent " + this);
      } else {
        log.error(transaction.getLoggingPrefix() + "Failed to send " + this + ": " + response.getResponseMessage());
      }
    } catch (RemotingException e) {
      log.error(transaction.getLoggingPrefix() + "Failed to send " + this + ": " + e.getMessage());
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RebelAction)) {
      return false;
    }
    RebelAction other = (RebelAction) obj;
    // Both the remote path and the operation must match, so fileAdded and fileModified for the
    // same path are different actions.
    return opType == other.opType && rebelFile.getRemotePath().equals(other.rebelFile.getRemotePath());
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal actions have equal hash codes.
    return 31 * rebelFile.getRemotePath().hashCode() + opType.hashCode();
  }

  @Override
  public String toString() {
    return opType + " " + rebelFile.getRemotePath();
  }
}
