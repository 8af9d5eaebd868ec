/*
 * Checks that RemotingMetrics asks the projects' servers for their figures and forwards what the
 * first answering server reports. MetricsBuilder prints each sent message to standard output as a
 * line starting with "metrics IDENTIFY" or "metrics STATS". One project points at a closed port,
 * and two point at a RemoteAgent serving both their applications. One synchronize in between adds
 * a sync and a commit. Preferences live under a temporary user.home, so the sync counters read
 * back at the end start from nothing.
 */
package com.talnolio.jrebel.remoting.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.EnvironmentOptions.Property;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.TestProjects;
import com.talnolio.jrebel.remoting.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

import standin.RemoteAgent;

public class RemotingMetricsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void forwardsTheFirstAnsweringServersFiguresAndResetsTheSyncCount() throws Exception {
    // Must run before anything calls JRebelCommon.getUserHomeDir(), which reads user.home on each
    // call, so the counters go to a fresh .rebel folder.
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    new SyncOperation();
    File served = tmp.newFolder("served");
    new File(served, "one").mkdir();
    new File(served, "two").mkdir();
    RemoteAgent agent = new RemoteAgent(0, served);
    // Binding port 0 and then closing the socket yields a port with nothing listening, so the
    // project "down" cannot be reached.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    Project down = project("down", closed.getLocalPort());
    Project one = project("one", agent.getPort());
    Project two = project("two", agent.getPort());
    // These headers are expected to come back in the IDENTIFY message as guid and license-type.
    one.getAdditionalHeaders().put("x-rebel-inst-id", "inst-1");
    one.getAdditionalHeaders().put("x-rebel-rl-type", "evaluation");
    List<Project> projects = Arrays.asList(down, one, two);

    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard output is captured because the metrics messages are printed there; autoflush pushes
    // each line straight into the buffer.
    System.setOut(new PrintStream(out, true));
    try {
      RemotingMetrics metrics = RemotingMetrics.init(projects, null);
      new Transaction(one, null).synchronize();
      metrics.queryRemoteServersAndForwardMetrics(projects, MetricsType.STATS);
      metrics.stop();
    } finally {
      System.setOut(stdout);
      agent.stop();
    }

    String[] sent = out.toString().trim().split("\n");
    // The lines come in this order: a first IDENTIFY, the IDENTIFY sent with the commit, and the
    // STATS from the explicit query.
    assertEquals(3, sent.length);
    // The user part is UserMetadata's array form of the options set in project(): user, IDE,
    // product, IDE version and plug-in version.
    assertTrue(sent[0], sent[0].startsWith("metrics IDENTIFY user=[dev, idea, ultimate, 2026.3, 1.2] {"));
    // The transaction's commit identifies the server again, with the commit counted.
    assertTrue(sent[1], sent[1].startsWith("metrics IDENTIFY ") && sent[1].contains("\"commits\":1"));
    assertTrue(sent[2], sent[2].startsWith("metrics STATS "));
    JSONObject identify = (JSONObject) JSONValue.parse(sent[0].substring(sent[0].indexOf('{')));
    // The value is 2 because the answering agent counts the sub-folders one and two; json-simple
    // parses whole numbers as Long, hence 2L.
    assertEquals(2L, identify.get("applications"));
    assertNotNull(identify.get("remote-installation-guid"));
    assertEquals("idea", identify.get("ide"));
    assertEquals("inst-1", identify.get("guid"));
    assertEquals("evaluation", identify.get("license-type"));
    assertEquals("true", identify.get("license-remoting"));
    assertEquals(Boolean.TRUE, identify.get("sync-automatically"));
    assertEquals(1L, identify.get("remote.sync-count"));
    assertEquals(1L, identify.get("remote.sync-count-total"));
    Preferences preferences = PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
    // After sending, the sync count in the preferences is reset to 0, while the total stays at 1.
    assertEquals("0", preferences.get(RemotingMetrics.SyncCounter.PREF_SYNC_COUNT, null));
    assertEquals("1", preferences.get(RemotingMetrics.SyncCounter.PREF_SYNC_COUNT_TOTAL, null));
  }

  /**
   * The environment options fill the user metadata, and the config dir points at the same .rebel
   * folder whose preferences are checked above.
   */
  private Project project(String id, int port) throws Exception {
    Project project = TestProjects.project(tmp.newFolder(), id, "http://localhost:" + port + "/");
    EnvironmentOptions options = project.getEnvironmentOptions();
    options.setProperty(Property.PROPERTY_REBEL_USER, "dev");
    options.setProperty(Property.PROPERTY_IDE, "idea");
    options.setProperty(Property.PROPERTY_IDE_PRODUCT, "ultimate");
    options.setProperty(Property.PROPERTY_IDE_VERSION, "2026.3");
    options.setProperty(Property.PROPERTY_IDE_PLUGIN_VERSION, "1.2");
    options.setProperty(Property.PROPERTY_SYNC_AUTOMATICALLY, "true");
    options.setProperty(Property.PROPERTY_REBEL_CONFIG_DIR, JRebelCommon.getUserHomeDir().getPath());
    return project;
  }
}
