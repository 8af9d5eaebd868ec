package com.talnolio.jrebel.remoting.io;

/**
 * A file as the remote server sees it: its remote path, and its local source, which is null for a
 * file that only the server holds.
 */
public class RebelFile {
  private final String remotePath;
  private final Source source;

  public RebelFile(String remotePath, Source source) {
    this.remotePath = remotePath;
    this.source = source;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public Source getSource() {
    return source;
  }
}
