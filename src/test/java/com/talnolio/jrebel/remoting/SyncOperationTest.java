/*
 * Tests the notification that SyncOperation prints to System.out at the end of a sync. The first
 * test runs three transactions against two local RemoteAgent servers, then checks the listener
 * events, the line for each transaction and the file that arrived on the server. The second test
 * builds transactions that are either not run or fail on a null URL, then checks the level,
 * heading and wording for each mix of results. System.out is swapped for a buffer before each test
 * and restored after it.
 */
package com.talnolio.jrebel.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RemoteAgent;

public class SyncOperationTest {
  /**
   * The link expected at the end of the notifications that count several transactions and include
   * a failure.
   */
  private static final String CHECK_LOG = "<a href=\"openRemotingConsole\">Check the log for details.</a>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream stdout;

  @Before
  public void setUp() throws Exception {
    // user.home points into the temporary folder, so anything written under the home directory
    // goes there.
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    stdout = System.out;
    // Autoflush puts each print into the buffer at once; the listener reads this buffer while
    // finished runs.
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void tearDown() {
    System.setOut(stdout);
  }

  @Test
  public void oneSyncAcrossServersShowsOneNotification() throws Exception {
    File servedA = tmp.newFolder("a");
    File servedB = tmp.newFolder("b");
    new File(servedA, "one").mkdir();
    new File(servedB, "two").mkdir();
    // Port 0 lets each agent take a free port. B serves a folder for two but none for bad, and
    // only bad is expected to fail.
    RemoteAgent agentA = new RemoteAgent(0, servedA);
    RemoteAgent agentB = new RemoteAgent(0, servedB);
    String urlA = "http://localhost:" + agentA.getPort() + "/";
    String urlB = "http://localhost:" + agentB.getPort() + "/";
    final List<String> events = new CopyOnWriteArrayList<String>();
    SyncOperation operation = new SyncOperation();
    operation.addListener(new SyncOperation.Listener() {
      @Override
      public void started() {
        events.add("started");
      }

      @Override
      public void finished() {
        // Records whether the notification was already printed when finished fired.
        events.add(out.toString().startsWith("WARNING") ? "finished after notification" : "finished");
      }
    });
    RemoteServer serverA = new RemoteServer();
    RemoteServer serverB = new RemoteServer();
    operation.addServer(serverA);
    operation.addServer(serverB);
    Transaction one = new Transaction(TestProjects.project(tmp.newFolder(), "one", urlA), null);
    Transaction two = new Transaction(TestProjects.project(tmp.newFolder(), "two", urlB), null);
    Transaction bad = new Transaction(TestProjects.project(tmp.newFolder(), "bad", urlB), null);
    serverA.addTransaction(one);
    serverB.addTransaction(two);
    serverB.addTransaction(bad);

    // All the work is counted up before any is counted down, so the count reaches zero only after
    // the third transaction, and the operation finishes once.
    for (Transaction transaction : Arrays.asList(one, two, bad)) {
      operation.incrementWork();
    }
    for (Transaction transaction : Arrays.asList(one, two, bad)) {
      // The transactions run one after another on the test thread, so the order of the output is
      // fixed.
      transaction.synchronize();
      operation.decrementWork();
    }
    agentA.stop();
    agentB.stop();

    // Two servers and three transactions still give one started event and one finished event, with
    // the notification printed before finished.
    assertEquals(Arrays.asList("started", "finished after notification"), events);
    String notification = out.toString().trim();
    assertTrue(notification, notification.startsWith("WARNING | JRebel synchronization complete | "));
    assertTrue(notification, notification.contains("OK: one to " + urlA));
    assertTrue(notification, notification.contains("OK: two to " + urlB));
    // bad fails on server B while two succeeds on the same server, which gives the WARNING level.
    assertTrue(notification, notification.contains("Failed: bad to " + urlB));
    assertTrue(notification, notification.endsWith("<br><br>" + CHECK_LOG));
    // Checks that project two's upload reached the folder that agent B serves.
    assertTrue(new File(servedB, "two/index.html").exists());
  }

  @Test
  public void notificationLayoutFollowsTheDistinctResults() throws Exception {
    // With a single transaction, the message names the project and the server instead of giving
    // counts, and a failure adds the error text, here from the null URL.
    assertEquals("SUCCESS | JRebel synchronization complete | Synchronization of p0 to s succeeded.", notification(1, 0, 0));
    assertEquals("ERROR | JRebel synchronization failed | Synchronization of p0 to s failed: Invalid remote server URL",
        notification(0, 1, 0));
    // A mix of results gives WARNING with counts; for example, 4 succeeding and 1 failing give "4
    // of 5".
    assertEquals("WARNING | JRebel synchronization complete | 4 of 5 transactions succeeded. " + CHECK_LOG, notification(4, 1, 0));
    assertEquals("SUCCESS | JRebel synchronization complete | All 5 transactions succeeded.", notification(5, 0, 0));
    // Three repeats of the first failure count once.
    assertEquals("ERROR | JRebel synchronization failed | 0 of 5 transactions succeeded. " + CHECK_LOG, notification(0, 5, 3));
  }

  /**
   * Succeeding transactions are never run; failing ones run against a server with no URL.
   */
  private String notification(int succeeding, int failing, int repeated) throws Exception {
    SyncOperation operation = new SyncOperation();
    RemoteServer server = new RemoteServer();
    operation.addServer(server);
    for (int i = 0; i < succeeding + failing + repeated; i++) {
      boolean fails = i >= succeeding;
      // Repeated transactions reuse the name of the last failing project. For example,
      // notification(0, 5, 3) makes p0 to p4 and then three more p4, eight transactions in all,
      // which the notification reports as 5.
      String name = "p" + Math.min(i, succeeding + failing - 1);
      // A null URL makes synchronize fail, which gives the INVALID_URL text seen in the
      // single-failure case.
      URI url = fails ? null : new URI("http://localhost/");
      Transaction transaction = new Transaction(new Project(name, name, null, new EnvironmentOptions(),
          Arrays.asList(new RemoteServerConfiguration("s", url, null, null))), null);
      if (fails) {
        transaction.synchronize();
      }
      server.addTransaction(transaction);
    }
    // Drops any output from the failed runs, so only the notification is returned.
    out.reset();
    operation.sendNotification();
    return out.toString().trim();
  }
}
