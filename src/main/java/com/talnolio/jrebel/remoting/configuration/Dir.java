package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;

/**
 * A local folder whose files are synced.
 */
public class Dir {
  public final String dirPath;

  public Dir(String dirPath) {
    this.dirPath = new File(dirPath).getAbsolutePath();
  }

  /**
   * The source's path below this folder with '/' separators, or null when it lies elsewhere.
   */
  public String relativePath(Source src) {
    String prefix = dirPath + File.separator;
    if (!src.getPath().startsWith(prefix)) {
      return null;
    }
    return src.getPath().substring(prefix.length()).replace(File.separatorChar, '/');
  }
}
