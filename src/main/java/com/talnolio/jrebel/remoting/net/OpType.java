/*
 * The kinds of file change; RemotingClient sends the constant's name as the x-rebel-op operation.
 */
package com.talnolio.jrebel.remoting.net;

public enum OpType {
  fileAdded, fileModified, fileDeleted
}
