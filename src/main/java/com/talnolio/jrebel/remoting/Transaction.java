/*
 * Carries out one synchronization of one project to one remote server. The client begins a
 * server-side transaction, and if the server answers SYNC_NEEDED, the actions computed by
 * Synchronizer are queued. The project's pending file actions are then queued too. Actions are
 * kept in two maps keyed by remote path, one for changes and one for deletions, and are filtered
 * against a per-server hash cache. The upload runs deletions first, then changes, on a thread
 * pool, and ends with a commit, or with a rollback if the upload was cancelled. Listeners are
 * notified at each stage, and synchronize() stores any failure for getException() instead of
 * throwing it.
 */
package com.talnolio.jrebel.remoting;

import static com.talnolio.jrebel.remoting.net.OpType.fileAdded;
import static com.talnolio.jrebel.remoting.net.OpType.fileDeleted;

import com.talnolio.jrebel.remoting.Project.FileAction;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsTransactionListener;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class Transaction {
  private static final Logger log = Logger.getInstance();
  /**
   * Size of the fixed thread pool created for each upload list.
   */
  private static final int NR_THREADS = 5;

  private String id;

  private Project project;
  /**
   * Keyed by remote path, so at most one pending change is kept per remote file.
   */
  private final Map<String, RebelAction> changedFileMap;
  private final Map<String, RebelAction> removedFileMap;
  private CancellationTrigger cancellationTrigger;

  private final Set<EventListener> listeners = new HashSet<EventListener>(); 

  /**
   * Volatile so that a failure stored by the synchronizing thread can be seen by other threads
   * that read it.
   */
  private volatile Throwable failureException;

  private RemotingClient remotingClient;

  private final RemoteServerConfiguration remoteServer;

  private long uploadBeginTime;

  /**
   * Creates a transaction for the given project on the given remote server.
   * If the server is null then project must have
   * a single configured remote server available.
   */
  public Transaction(Project p_project, RemoteServerConfiguration p_remoteServer) {
    // When p_remoteServer is null, the project's single remote server is used instead, and
    // IllegalStateException is thrown if there is none.
    project = p_project;
    if (p_remoteServer != null) {
      remoteServer = p_remoteServer;
    } else {
      remoteServer = project.getSingleRemoteServer();
      if (remoteServer == null) {
        throw new IllegalStateException("Cannot begin transaction - no remote server configured");
      }
    }
    remotingClient = new RemotingClient(this);
    changedFileMap = new HashMap<String, RebelAction>();
    removedFileMap = new HashMap<String, RebelAction>();
    // Every transaction gets a metrics listener before any caller can add its own.
    addListener(new RemotingMetricsTransactionListener(this));
  }

  public String getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
    this.cancellationTrigger = cancellationTrigger;
  }

  public void addListener(EventListener p_listener) {
    listeners.add(p_listener);
  }
  
  public Set<EventListener> getEventListeners() {
    return listeners;
  }

  public String getDeploymentId() {
    // Deployment ids are stored on the project per server URL, so one project can hold a different
    // id for each server.
    return getProject().getDeploymentId(getUrl());
  }

  public void setDeploymentId(String p_deploymentId) {
    getProject().setDeploymentId(p_deploymentId, getUrl());
  }

  public RemotingClient getRemotingClient() {
    return remotingClient;
  }

  public RemoteServerConfiguration getRemoteServer() {
    return remoteServer;
  }

  @Nullable
  public Throwable getException() {
    return failureException;
  }

  public boolean hasException() {
    return failureException != null;
  }

  public void begin() {
    try {

      // getUrl() returns null both when no URL is configured and when the URI cannot be converted,
      // and both cases fail here.
      if (getUrl() == null) {
        throw new RemotingException(ErrorCode.INVALID_URL);
      }

  
      for (EventListener listener : listeners) {
        listener.transactionStarting();
      }
      log.info(getLoggingPrefix() + "Connecting to server to sync project");
      RemotingHttpResponse response = remotingClient.beginTransaction();

      String rebelResponse = response.getRebelResponse();

      // Only SYNC_NEEDED and OK let the transaction continue; every other answer is turned into a
      // RemotingException.
      if (!"SYNC_NEEDED".equals(rebelResponse) && !"OK".equals(rebelResponse)) {
        if ("ERR_UNKNOWN_REBEL_ID".equals(rebelResponse)) {
          log.error(getLoggingPrefix() + "Error: Cannot find such project on the remote server. Maybe it is not deployed, or project's id in rebel-remote.xml file is different.");
        throw new RemotingException(getLoggingPrefix(), ErrorCode.ERR_UNKNOWN_REBEL_ID, response.getServerVersion());
        } else if ("ERROR".equals(rebelResponse) && "No valid license.".equals(response.getResponseMessage())) {
          log.error(getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
          throw new RemotingException(ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
        } else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(rebelResponse)) {
          throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
        } else {
          // The "<null>" placeholders only make the log line readable; the exception receives the
          // raw message.
          String message = response.getResponseMessage();
          if (message == null) {
            message = "<null>";
          }
          message += rebelResponse == null ? "[<null>]" : "[" + rebelResponse + "]";
          log.error(getLoggingPrefix() + "Server responded with an error: " + message);
          throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
        }
      }

      id = response.getTransactionId();
      // The id is checked after the response code, so a successful answer without an id still
      // fails.
      if (id == null || id.length() == 0) {
        log.error("Error: remote server did not return a transactionId");
        throw new RemotingException(ErrorCode.ERR_MISSING_TRANSACTION_ID);
      }

      if ("SYNC_NEEDED".equals(rebelResponse)) {
        synchronize(response);
      } else {
        log.info(getLoggingPrefix() + "Project is in sync");
      }

      for (EventListener listener : listeners) {
        listener.transactionStarted();
      }


    } catch (RemotingException e) {
      log.error(getLoggingPrefix() + "Synchronization failed!");
      log.error(e.getMessage());
      throw e;
    }
  }

  public void synchronize() {
    // Never throws: any Throwable from begin, queuing, upload, commit or rollback is logged and
    // kept in failureException.
    try {

      begin();

      addFileActionsToTransaction();

      // upload() returns false only when a cancellation stopped the pool, and in that case the
      // server transaction is rolled back.
      if (upload()) {
        commit();
      } else {
        rollback();
        
      }

    } catch (Throwable t) {
      log.error(getLoggingPrefix() + "Got exception:");
      log.error(t);
      failureException = t;
    }
  }

  protected void addFileActionsToTransaction() {
    for (FileAction fs : project.getFilesForSync()) {
      addFile(fs.src, fs.opType);
    }
  }
  
  protected void synchronize(RemotingHttpResponse response) {
    log.debug("SYNC_NEEDED");
    for (EventListener listener : listeners) {
      listener.synchronizationStarting();
    }

    String deploymentId = response.getDeploymentId();
    // The deployment id is required and stored before Synchronizer.synchronize receives this
    // transaction.
    if (null == deploymentId || deploymentId.length() == 0) {
      log.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
      throw new RemotingException(ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
    }
    setDeploymentId(deploymentId);

    logUsedDirectories();
    for (RebelAction action : Synchronizer.synchronize(this, response.getResponseBody()).values()) {
      addFile(action);
    }

    for (EventListener listener : listeners) {
      listener.synchronizationFinished();
    }
  }

  private void logUsedDirectories() {
    Configuration conf = project.getConf();

    List<Dir> dirs = conf.getClassPaths();
    logDirPaths(dirs);

    List<Link> linkedDirs = conf.getWebPaths();
    for (Link link : linkedDirs) {
      logDirPaths(link.dirs);
    }
  }

  private void logDirPaths(List<Dir> dirs) {
    for (Dir dir : dirs) {
      log.info(getLoggingPrefix() + dir.dirPath + " will be used for uploading");
    }
  }

  public URL getUrl() {
    // Returns null if the URI is missing or cannot be converted to a URL.
    if (remoteServer.getUrl() != null) {
      try {
        return remoteServer.getUrl().toURL();
      } catch (MalformedURLException e) {
        log.warn("Failed to convert URI [" + remoteServer.getUrl() + "]");
      }
    }
    return null;
  }

  private boolean isAlreadyInList(RebelFile rebelFile, OpType opType) {
    String remotePath = rebelFile.getRemotePath();
    // Decides whether an action for the same remote path already pending should block the new one;
    // returning false lets the caller queue the new action.
    if (removedFileMap.containsKey(remotePath) || changedFileMap.containsKey(remotePath)) {
      log.debug(String.format("File %s is already in sync list", remotePath));  
      // Example: a path waiting for deletion that is then added has its delete dropped and returns
      // false, so the add is queued instead.
      if (opType == fileAdded && !changedFileMap.containsKey(remotePath) && removedFileMap.containsKey(remotePath)) {
        log.debug("removing 'delete' event");
        removedFileMap.remove(remotePath);
        return false;
      }
      // If a queued change compares older than the new file (compare > 0), the old entry is
      // dropped so the newer one replaces it. A delete for a path that already has a pending
      // change falls through to true and is ignored.
      if (opType != fileDeleted && changedFileMap.containsKey(remotePath)) {
        RebelAction raction = changedFileMap.get(remotePath);
        if (project.compare(rebelFile, raction.rebelFile) > 0) {
          log.debug("removing 'modified' event");
          changedFileMap.remove(remotePath);
          return false;
        }
      }    
      return true; 
    }
    return false;
  }

  public AddFileResult addFile(Source src, OpType opType) {
    // Sources that the project configuration does not map to a remote file are reported as
    // NOT_MANAGED.
    RebelFile rebelFile = project.getConf().getRebelFile(src);
    if (rebelFile == null) {
      log.debug(src.getPath() + " is not a managed resource");
      return AddFileResult.NOT_MANAGED;
    }
    if (isAlreadyInList(rebelFile, opType)) {
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    // Deletions skip the hash check. For other operations, an equal hash in this server's cache
    // means NOT_CHANGED.
    if (opType != OpType.fileDeleted) {
      String fileHash = src.getHash();
      if (fileHash == null) {
        log.debug(String.format("Detected null hash for file %s", src.getPath()));
        return AddFileResult.NOT_CHANGED;
      }
      String hash = project.getHashCache(getUrl()).get(src.getPath());

      if (fileHash.equals(hash)) {
        log.debug(String.format("File %s is not modified, skipping upload", src.getPath()));
        return AddFileResult.NOT_CHANGED;
      }
      log.debug(String.format("File hashes differ: fileHash=%s cached=%s", fileHash, hash));

      // The cache is updated before the action is queued, so later calls with the same content for
      // this server count as unchanged.
      project.getHashCache(getUrl()).put(src.getPath(), fileHash);

    }

    addFile(new RebelAction(rebelFile, opType));
    return AddFileResult.OK;
  }

  private boolean isFileAlreadyPresent(RebelAction raction, Collection<RebelAction> actions) {
    if (raction == null) {
      return false;
    }
    if (actions.contains(raction)) {
      return true;
    }
    return false;
  }

  private void addFile(RebelAction raction) {
    // A missing Source is accepted only for deletions, which do not need file content.
    if (raction.rebelFile.getSource() == null) {
      if (raction.opType != OpType.fileDeleted) {
        log.error(getLoggingPrefix() + "Error: missing Source");
        throw new RemotingException(ErrorCode.IO_EXCEPTION);
      }
    }

    if (raction.opType == OpType.fileDeleted) {
      // When the project does not delete files on sync, a deletion is dropped here, but listeners
      // below are still told about it.
      if (project.getDeleteFilesOnSync()) {
        // The duplicate test uses RebelAction equality on the map's values; put then replaces any
        // entry that has the same remote path.
        if (!isFileAlreadyPresent(raction, removedFileMap.values())) {
          removedFileMap.put(raction.rebelFile.getRemotePath(), raction);
        } else {
          log.debug("Rejected duplicated action to a removed file [" + raction + ']');
        }
      }
    } else {
      if (!isFileAlreadyPresent(raction, changedFileMap.values())) {
        changedFileMap.put(raction.rebelFile.getRemotePath(), raction);
      } else {
        log.debug("Rejected duplicated action to a modified file [" + raction + ']');
      }
    }

    // Listeners are called even when the action was rejected as a duplicate or dropped.
    for (EventListener listener : listeners) {
      listener.fileAdded(raction);
    }
  }

  public void uploadAndCommit() throws InterruptedException {
    // Only RemotingException is stored here; InterruptedException and other exceptions reach the
    // caller.
    try {
      if (upload()) {
        commit();
      }
      else {
        rollback();
      }
    } catch (RemotingException e) {
      log.error(e);
      failureException = e;
    }
  }

  protected boolean upload() throws InterruptedException {
    uploadBeginTime = System.currentTimeMillis();
    boolean allOK = true;
    
    // Deleted files are uploaded before the changed ones.
    log.debug("Uploading removed files to " + getUrl());
    // Because &= always evaluates its right side, the changed list is uploaded even when the
    // removed list returned false.
    allOK &= uploadList(removedFileMap.values()); 

    log.debug("Uploading changed files");
    allOK &= uploadList(changedFileMap.values());
    return allOK;
  }

  private boolean uploadList(Collection<RebelAction> actions) throws InterruptedException {
    // An empty list returns true without creating a thread pool.
    if (actions.size() == 0) {
      return true;
    }
    ExecutorService pool = Executors.newFixedThreadPool(NR_THREADS);

    for (RebelAction action : actions) {
      // Each action receives its transaction before it runs on a pool thread.
      action.transaction = this;
      pool.execute(action);
    }

    pool.shutdown();

    // Polls once a second. A terminated pool returns true, since no outcome of the individual
    // actions is read here. An abort from the trigger stops the running actions, returns the
    // queued ones and yields false. Without a trigger, the loop waits until every action has run.
    do {
      pool.awaitTermination(1, TimeUnit.SECONDS);

      if (pool.isTerminated()) {
        return true;
      } else if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
        List<Runnable> skippedActions = pool.shutdownNow();
        log.warn("Number of skipped files due to cancel request: " + skippedActions.size());
        return false;
      }

    } while (true);
  }

  protected void commit() {
    for (EventListener listener : listeners) {
      listener.commitStarting();
    }

    log.debug("Committing transaction");
    RemotingHttpResponse rh = remotingClient.commitTransaction();
    String rebelResponse = rh.getRebelResponse();

    // Listeners hear commited and finished(true) only after the server answers OK; any other
    // answer throws ERR_COMMIT_FAILED.
    if (!"OK".equals(rebelResponse)) {
      log.error("Failed to commit: " + rh.getResponseMessage());
      throw new RemotingException(getLoggingPrefix(), ErrorCode.ERR_COMMIT_FAILED);
    }
    for (EventListener listener : listeners) {
      listener.commited(true);
      listener.finished(true);
    }
    // The reported time is measured from the start of upload(), so it covers both the upload and
    // the commit.
    log.info(getLoggingPrefix() + "Upload succeeded in " + (System.currentTimeMillis() - uploadBeginTime) + " ms");

  }

  protected void rollback() {
    for (EventListener listener : listeners) {
      listener.rollbackStarting();
    }

    log.warn(getLoggingPrefix() + "Rolling back transaction");
    RemotingHttpResponse rh = remotingClient.rollbackTransaction();
    String rebelResponse = rh.getRebelResponse();
    if (!"OK".equals(rebelResponse)) {
      String message = rh.getResponseMessage();
      // For the log line, the response code is used when the server sent no message.
      if (message == null || message.length() == 0) {
        message = rebelResponse;
      }
      log.error(getLoggingPrefix() + "Rollback failed: " + message);
      throw new RemotingException(ErrorCode.ERR_ROLLBACK_FAILED);
    }
    for (EventListener listener : listeners) {
      // finished(false) tells listeners that the transaction ended without a commit.
      listener.rolledBack(true);
      listener.finished(false);
    }
  }

  protected final int getRemovedFilesSize() {
    return removedFileMap.size();
  }

  protected final int getChangedFilesSize() {
    return changedFileMap.size();
  }

  public String getLoggingPrefix() {
    // Produces, for example, "[Project p, server s] " as a prefix for log lines.
    return String.format("[Project %s, server %s] ", project.getName(), remoteServer.getNameOrUrl());
  }
}
