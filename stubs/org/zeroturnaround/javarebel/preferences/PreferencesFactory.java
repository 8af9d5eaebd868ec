package org.zeroturnaround.javarebel.preferences;

import java.io.File;

/**
 * Stand-in for the IDE client's preferences factory: the preferences of a folder live in its
 * preferences.properties file.
 */
public class PreferencesFactory {

  public static Preferences getInstance(File folder) {
    return new Preferences(new File(folder, "preferences.properties"));
  }
}
