package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the IDE client's preferences, which are not available here. Values are kept in a
 * properties file, read on every get and written on every put, so they last from one run to the
 * next.
 */
public class Preferences {
  private final File file;

  Preferences(File file) {
    this.file = file;
  }

  public String get(String key, String def) {
    synchronized (Preferences.class) {
      return load().getProperty(key, def);
    }
  }

  public void put(String key, String value) {
    synchronized (Preferences.class) {
      Properties props = load();
      props.setProperty(key, value);
      file.getParentFile().mkdirs();
      try {
        OutputStream out = new FileOutputStream(file);
        try {
          props.store(out, null);
        } finally {
          out.close();
        }
      } catch (IOException e) {
        throw new IllegalStateException("Cannot write " + file, e);
      }
    }
  }

  private Properties load() {
    Properties props = new Properties();
    if (file.isFile()) {
      try {
        InputStream in = new FileInputStream(file);
        try {
          props.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read " + file, e);
      }
    }
    return props;
  }
}
