/*
 * Builds the shared fixtures for the remoting tests. project() writes one class file and one web
 * page into a folder, then wraps them in a Project whose configuration treats classes as a class
 * directory and web as the content linked at "/", with one remote server at the given URL. write()
 * and read() move UTF-8 text to and from files. Recorder keeps the name of each transaction
 * callback, in the order they fire, so tests can compare whole event sequences.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds projects as a plug-in would: a folder with classes/a/A.class and web/index.html.
 */
public class TestProjects {

  /**
   * The id is passed as both of the project's first two constructor arguments; tests rely on it
   * naming an application folder of the agent, since an unknown id ends in ERR_UNKNOWN_REBEL_ID.
   */
  public static Project project(File dir, String id, String url) throws Exception {
    write(new File(dir, "classes/a/A.class"), "class A");
    write(new File(dir, "web/index.html"), "<p>hi</p>");
    Configuration conf = new Configuration(Arrays.asList(new Dir(dir + "/classes")),
        Arrays.asList(new Link("/", Arrays.asList(new Dir(dir + "/web")))));
    // A null url gives a server with no URI, which the tests expect synchronize() to report as
    // INVALID_URL.
    RemoteServerConfiguration server = new RemoteServerConfiguration(null, url == null ? null : new URI(url), null, null);
    return new Project(id, id, conf, new EnvironmentOptions(), Arrays.asList(server));
  }

  public static File write(File file, String text) throws IOException {
    // Missing parent folders are created first, so nested paths such as classes/a/A.class work; an
    // existing file is overwritten.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  public static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /**
   * Records the transaction's callbacks in order.
   */
  public static class Recorder extends EventListener {
    /**
     * A copy-on-write list lets callbacks add entries from any thread while a test compares the
     * list.
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();

    public void transactionStarting() { events.add("transactionStarting"); }
    public void transactionStarted() { events.add("transactionStarted"); }
    public void synchronizationStarting() { events.add("synchronizationStarting"); }
    public void synchronizationFinished() { events.add("synchronizationFinished"); }
    public void fileAdded(RebelAction action) { events.add("fileAdded"); }
    public void commitStarting() { events.add("commitStarting"); }
    /**
     * The outcome is appended, for example "commited true", so one entry records both the callback
     * and its result.
     */
    public void commited(boolean success) { events.add("commited " + success); }
    public void finished(boolean success) { events.add("finished " + success); }
    public void rollbackStarting() { events.add("rollbackStarting"); }
    public void rolledBack(boolean success) { events.add("rolledBack " + success); }
  }
}
