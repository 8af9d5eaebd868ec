package com.talnolio.jrebel.remoting;

/**
 * Lets the IDE cancel a running upload; the transaction polls it.
 */
public class CancellationTrigger {
  private volatile boolean aborted;

  public void abort() {
    aborted = true;
  }

  public boolean isAborted() {
    return aborted;
  }
}
