package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * Callbacks for the steps of a transaction. Every callback defaults to a no-op, so subclasses
 * override only what they need.
 */
public abstract class EventListener {

  public void transactionStarting() {
  }

  public void transactionStarted() {
  }

  public void synchronizationStarting() {
  }

  public void synchronizationFinished() {
  }

  public void fileAdded(RebelAction action) {
  }

  public void commitStarting() {
  }

  public void commited(boolean success) {
  }

  public void finished(boolean success) {
  }

  public void rollbackStarting() {
  }

  public void rolledBack(boolean success) {
  }
}
