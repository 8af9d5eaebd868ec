/*
 * Runs Transaction over HTTP against a RemoteAgent on a free port. The agent serves each
 * sub-folder of a temporary served folder as one application, while TestProjects builds the
 * IDE-side project in a second temporary folder. Tests change files on either side, drive the
 * transaction through synchronize() or through begin(), addFile() and uploadAndCommit(), and then
 * compare the served files, the recorded callbacks and the error code from getException(). Each
 * test gets fresh folders and a fresh agent, and tearDown stops the agent to free its port.
 */
package com.talnolio.jrebel.remoting;

import static com.talnolio.jrebel.remoting.TestProjects.read;
import static com.talnolio.jrebel.remoting.TestProjects.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.TestProjects.Recorder;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RemoteAgent;

public class TransactionTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File served;
  private RemoteAgent agent;
  private File dir;
  private Project project;

  @Before
  public void setUp() throws Exception {
    served = tmp.newFolder("served");
    // The empty app folder is what lets the agent accept the project id "app".
    new File(served, "app").mkdir();
    // Port 0 lets the system choose a free port, which getPort() reads back for the project's URL.
    agent = new RemoteAgent(0, served);
    dir = tmp.newFolder("ide");
    project = TestProjects.project(dir, "app", "http://localhost:" + agent.getPort() + "/");
  }

  @After
  public void tearDown() {
    agent.stop();
  }

  @Test
  public void fullSyncUploadsLocalFilesAndDeletesServerOnlyOnes() throws Exception {
    // Turned on so the sync is expected to remove files that exist only on the server, such as
    // old.txt.
    project.setDeleteFilesOnSync(true);
    File serverOnly = write(new File(served, "app/old.txt"), "old");
    Transaction transaction = new Transaction(project, null);
    Recorder recorder = new Recorder();
    transaction.addListener(recorder);

    transaction.synchronize();

    assertNull(transaction.getException());
    // Classes end up under WEB-INF/classes and web content at the application root, following the
    // project's Dir and Link("/") setup.
    assertEquals("class A", read(new File(served, "app/WEB-INF/classes/a/A.class")));
    assertEquals("<p>hi</p>", read(new File(served, "app/index.html")));
    assertFalse(serverOnly.exists());
    // A full sync fires its synchronization events before transactionStarted, while a plain
    // begin() in cancelRollsTheUploadBack fires transactionStarted first.
    assertEquals(Arrays.asList("transactionStarting", "synchronizationStarting", "fileAdded", "fileAdded", "fileAdded",
        "synchronizationFinished", "transactionStarted", "commitStarting", "commited true", "finished true"), recorder.events);
  }

  @Test
  public void singleChangesReachTheServerOnlyWhenChanged() throws Exception {
    // A first full sync puts the same files on the server, so the unchanged A.class is reported
    // NOT_CHANGED below.
    new Transaction(project, null).synchronize();
    File index = write(new File(dir, "web/index.html"), "<p>new</p>");
    // The server's A.class is changed directly, but the local file is not, so it is never uploaded
    // and the server copy survives the commit.
    File serverClass = write(new File(served, "app/WEB-INF/classes/a/A.class"), "server copy");
    Transaction transaction = new Transaction(project, null);

    transaction.begin();
    // A file outside the classes and web folders gives NOT_MANAGED, and adding the same file a
    // second time gives ALREADY_IN_TRANSACTION.
    assertEquals(AddFileResult.NOT_MANAGED, transaction.addFile(new Source(tmp.newFile("outside.txt")), OpType.fileModified));
    assertEquals(AddFileResult.NOT_CHANGED, transaction.addFile(new Source(new File(dir, "classes/a/A.class")), OpType.fileModified));
    assertEquals(AddFileResult.OK, transaction.addFile(new Source(index), OpType.fileModified));
    assertEquals(AddFileResult.ALREADY_IN_TRANSACTION, transaction.addFile(new Source(index), OpType.fileModified));
    transaction.uploadAndCommit();

    assertEquals("<p>new</p>", read(new File(served, "app/index.html")));
    assertEquals("server copy", read(serverClass));

    Transaction failing = new Transaction(project, null);
    failing.begin();
    // Stopping the agent after begin() makes the commit's HTTP call fail; uploadAndCommit() does
    // not throw but leaves a RemotingException with IO_EXCEPTION in getException().
    agent.stop();
    failing.uploadAndCommit();
    assertEquals(ErrorCode.IO_EXCEPTION, ((RemotingException) failing.getException()).getErrorCode());
  }

  @Test
  public void cancelRollsTheUploadBack() throws Exception {
    new Transaction(project, null).synchronize();
    File index = write(new File(dir, "web/index.html"), "<p>new</p>");
    final CancellationTrigger trigger = new CancellationTrigger();
    Transaction transaction = new Transaction(project, null);
    transaction.setCancellationTrigger(trigger);
    Recorder recorder = new Recorder();
    transaction.addListener(recorder);

    transaction.begin();
    // The upload is cancelled as it starts, then stays running past the transaction's poll.
    transaction.addFile(new Source(index) {
      @Override
      public InputStream getInputStream() {
        // Aborting from inside getInputStream fires the trigger only once the transaction has
        // started reading this file.
        trigger.abort();
        return new InputStream() {
          @Override
          public int read() throws IOException {
            try {
              // If the uploading thread is interrupted during the five-second sleep, the interrupt
              // is rethrown as InterruptedIOException, the form an InputStream read can throw.
              Thread.sleep(5000);
            } catch (InterruptedException e) {
              throw new InterruptedIOException();
            }
            return -1;
          }
        };
      }
    }, OpType.fileModified);
    transaction.uploadAndCommit();

    // No commit events appear: a rollback runs instead, and the transaction finishes with false.
    assertEquals(Arrays.asList("transactionStarting", "transactionStarted", "fileAdded", "rollbackStarting",
        "rolledBack true", "finished false"), recorder.events);
    // The server still holds the first sync's page, since RemoteAgent drops a transaction's staged
    // uploads on rollback.
    assertEquals("<p>hi</p>", read(new File(served, "app/index.html")));
  }

  @Test
  public void failuresEndInTheMatchingErrorCode() throws Exception {
    // The agent has no folder named "other", so it answers ERR_UNKNOWN_REBEL_ID.
    Transaction unknownId = new Transaction(TestProjects.project(tmp.newFolder(), "other", "http://localhost:" + agent.getPort() + "/"), null);
    unknownId.synchronize();
    assertEquals(ErrorCode.ERR_UNKNOWN_REBEL_ID, ((RemotingException) unknownId.getException()).getErrorCode());

    Transaction noUrl = new Transaction(TestProjects.project(tmp.newFolder(), "app", null), null);
    noUrl.synchronize();
    assertEquals(ErrorCode.INVALID_URL, ((RemotingException) noUrl.getException()).getErrorCode());
    // The served folder still holds only the empty app folder, so the failed syncs wrote nothing.
    assertEquals(Arrays.asList("app"), Arrays.asList(served.list()));
    assertEquals(0, new File(served, "app").list().length);

    // fromServerResponse maps a known response code to its ErrorCode.
    assertEquals(ErrorCode.ERR_ENCRYPTION_NOT_ENABLED, RemotingException.fromServerResponse("ERR_ENCRYPTION_NOT_ENABLED", null, "1.0").getErrorCode());
    RemotingException unknownCode = RemotingException.fromServerResponse("ERROR", "Disk full", null);
    // An unknown code such as ERROR becomes ERR_SERVER_ERROR, and the message joins the server's
    // text, the code in brackets and a fixed suffix.
    assertEquals(ErrorCode.ERR_SERVER_ERROR, unknownCode.getErrorCode());
    assertEquals("Disk full [ERROR] - Remote server responded with an error", unknownCode.getMessage());
  }
}
