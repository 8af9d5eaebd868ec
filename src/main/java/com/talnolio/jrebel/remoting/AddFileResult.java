package com.talnolio.jrebel.remoting;

/**
 * What Transaction.addFile did with a file.
 */
public enum AddFileResult {
  OK, NOT_MANAGED, ALREADY_IN_TRANSACTION, NOT_CHANGED
}
