/*
 * Holds a plain snapshot of a transaction's outcome: project name, server name or URL, and
 * exception message. Equality and hashing cover exactly these three fields, so identical outcomes
 * merge in a set.
 */
package com.talnolio.jrebel.remoting;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TransactionInfo {
  
  private String project;
  private String server;
  private String exception;
  
  public TransactionInfo() {
  }

  public TransactionInfo(Transaction transaction) {
    project = transaction.getProject().getName();
    server = transaction.getRemoteServer().getNameOrUrl();
    // exception stays null for a transaction without a failure, and callers read that null as
    // success.
    if (transaction.hasException()) {
      exception = transaction.getException().getMessage();
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Compares exact classes, so a subclass instance never equals a TransactionInfo.
    if (obj.getClass() != getClass()) {
      return false;
    }
    TransactionInfo other = (TransactionInfo) obj;
    return new EqualsBuilder().
        append(project, other.project).
        append(server, other.server).
        append(exception, other.exception).
        isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, which keeps set membership consistent.
    HashCodeBuilder builder = new HashCodeBuilder();
    builder.append(project);
    builder.append(server);
    builder.append(exception);
    return builder.toHashCode();
  }

  public String getException() {
    return exception;
  }

  public String getProject() {
    return project;
  }

  public String getServer() {
    return server;
  }
}
