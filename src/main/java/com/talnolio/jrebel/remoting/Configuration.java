package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;

import java.util.List;

/**
 * Where a project's files come from: class folders, uploaded under /WEB-INF/classes/, and web
 * folders, uploaded under the web path of their link.
 */
public class Configuration {
  private static final String CLASSES_PATH = "/WEB-INF/classes/";

  private final List<Dir> classPaths;
  private final List<Link> webPaths;

  public Configuration(List<Dir> classPaths, List<Link> webPaths) {
    this.classPaths = classPaths;
    this.webPaths = webPaths;
  }

  public List<Dir> getClassPaths() {
    return classPaths;
  }

  public List<Link> getWebPaths() {
    return webPaths;
  }

  /**
   * The file with its remote path, or null when the source lies under none of the folders.
   */
  public RebelFile getRebelFile(Source src) {
    for (Dir dir : classPaths) {
      String relativePath = dir.relativePath(src);
      if (relativePath != null) {
        return new RebelFile(CLASSES_PATH + relativePath, src);
      }
    }
    for (Link link : webPaths) {
      for (Dir dir : link.dirs) {
        String relativePath = dir.relativePath(src);
        if (relativePath != null) {
          return new RebelFile(link.path + relativePath, src);
        }
      }
    }
    return null;
  }
}
