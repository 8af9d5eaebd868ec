package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the server's file list with the files under the project's folders.
 */
public class Synchronizer {

  /**
   * The response body holds one "hash remotePath" line per server file. A local file the server
   * lacks or holds with another hash gives an upload, a server file with no local one a delete.
   * The local hashes go into the project's hash cache for the server.
   */
  public static Map<String, RebelAction> synchronize(Transaction transaction, String responseBody) {
    Map<String, String> serverHashes = new HashMap<String, String>();
    if (responseBody != null) {
      for (String line : responseBody.split("\n")) {
        int space = line.indexOf(' ');
        if (space > 0) {
          serverHashes.put(line.substring(space + 1), line.substring(0, space));
        }
      }
    }
    Configuration conf = transaction.getProject().getConf();
    Map<String, String> hashCache = transaction.getProject().getHashCache(transaction.getUrl());
    List<Dir> dirs = new ArrayList<Dir>(conf.getClassPaths());
    for (Link link : conf.getWebPaths()) {
      dirs.addAll(link.dirs);
    }
    List<File> files = new ArrayList<File>();
    for (Dir dir : dirs) {
      listFiles(new File(dir.dirPath), files);
    }

    Map<String, RebelAction> actions = new HashMap<String, RebelAction>();
    for (File file : files) {
      Source src = new Source(file);
      RebelFile rebelFile = conf.getRebelFile(src);
      String hash = src.getHash();
      if (rebelFile == null || hash == null) {
        continue;
      }
      hashCache.put(src.getPath(), hash);
      String serverHash = serverHashes.remove(rebelFile.getRemotePath());
      if (!hash.equals(serverHash)) {
        OpType opType = serverHash == null ? OpType.fileAdded : OpType.fileModified;
        actions.put(rebelFile.getRemotePath(), new RebelAction(rebelFile, opType));
      }
    }
    for (String remotePath : serverHashes.keySet()) {
      actions.put(remotePath, new RebelAction(new RebelFile(remotePath, null), OpType.fileDeleted));
    }
    return actions;
  }

  private static void listFiles(File dir, List<File> files) {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          listFiles(child, files);
        } else {
          files.add(child);
        }
      }
    }
  }
}
