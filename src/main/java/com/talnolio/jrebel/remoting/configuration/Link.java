package com.talnolio.jrebel.remoting.configuration;

import java.util.List;

/**
 * Web folders and the web path, such as "/" or "/static/", that their files are uploaded under.
 */
public class Link {
  public final String path;
  public final List<Dir> dirs;

  public Link(String path, List<Dir> dirs) {
    this.path = path.endsWith("/") ? path : path + "/";
    this.dirs = dirs;
  }
}
