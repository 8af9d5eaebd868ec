package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IDE project being synced: its folders, its remote servers and the IDE's settings. The id is
 * the one the remote server knows the application by. Deployment ids and hash caches are kept per
 * server URL.
 */
public class Project {

  /**
   * A file change reported by the IDE, waiting for the next sync.
   */
  public static class FileAction {
    public final Source src;
    public final OpType opType;

    public FileAction(Source src, OpType opType) {
      this.src = src;
      this.opType = opType;
    }
  }

  private final String name;
  private final String id;
  private final Configuration conf;
  private final EnvironmentOptions environmentOptions;
  private final List<RemoteServerConfiguration> remoteServers;
  private final Map<String, String> additionalHeaders = new HashMap<String, String>();
  private final Map<String, String> deploymentIds = new HashMap<String, String>();
  private final Map<String, Map<String, String>> hashCaches = new HashMap<String, Map<String, String>>();
  private List<FileAction> filesForSync = new ArrayList<FileAction>();
  private boolean deleteFilesOnSync;

  public Project(String name, String id, Configuration conf, EnvironmentOptions environmentOptions,
      List<RemoteServerConfiguration> remoteServers) {
    this.name = name;
    this.id = id;
    this.conf = conf;
    this.environmentOptions = environmentOptions;
    this.remoteServers = remoteServers;
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public Configuration getConf() {
    return conf;
  }

  public EnvironmentOptions getEnvironmentOptions() {
    return environmentOptions;
  }

  /**
   * Extra headers sent with every request to the remote servers.
   */
  public Map<String, String> getAdditionalHeaders() {
    return additionalHeaders;
  }

  public List<RemoteServerConfiguration> getRemoteServersForSync() {
    return remoteServers;
  }

  /**
   * The one configured server, or null when there are none or several.
   */
  public RemoteServerConfiguration getSingleRemoteServer() {
    return remoteServers.size() == 1 ? remoteServers.get(0) : null;
  }

  public synchronized String getDeploymentId(URL url) {
    return deploymentIds.get(url.toString());
  }

  public synchronized void setDeploymentId(String deploymentId, URL url) {
    deploymentIds.put(url.toString(), deploymentId);
  }

  /**
   * Content hashes by local path, of the files the server at this URL is known to hold.
   */
  public synchronized Map<String, String> getHashCache(URL url) {
    Map<String, String> cache = hashCaches.get(url.toString());
    if (cache == null) {
      cache = new ConcurrentHashMap<String, String>();
      hashCaches.put(url.toString(), cache);
    }
    return cache;
  }

  /**
   * Called on the IDE's file events; the action is handed to the next sync.
   */
  public synchronized void addFileForSync(Source src, OpType opType) {
    filesForSync.add(new FileAction(src, opType));
  }

  /**
   * The file actions reported since the last call.
   */
  public synchronized List<FileAction> getFilesForSync() {
    List<FileAction> files = filesForSync;
    filesForSync = new ArrayList<FileAction>();
    return files;
  }

  /**
   * Above 0 when a's source was modified after b's.
   */
  public int compare(RebelFile a, RebelFile b) {
    return Long.signum(lastModified(a) - lastModified(b));
  }

  private static long lastModified(RebelFile file) {
    return file.getSource() == null ? 0 : file.getSource().lastModified();
  }

  public boolean getDeleteFilesOnSync() {
    return deleteFilesOnSync;
  }

  public void setDeleteFilesOnSync(boolean deleteFilesOnSync) {
    this.deleteFilesOnSync = deleteFilesOnSync;
  }
}
