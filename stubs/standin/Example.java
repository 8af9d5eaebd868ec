package standin;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.EnvironmentOptions.Property;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServer;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

/**
 * Stand-in for the IDE: does the plug-in's part and no more. It syncs a project folder, whose
 * name is the project id and which holds a classes folder and a web folder, to one server.
 * Usage: Example serverUrl projectFolder
 */
public class Example {

  public static void main(String[] args) throws Exception {
    File dir = new File(args[1]).getAbsoluteFile();
    EnvironmentOptions options = new EnvironmentOptions();
    options.setProperty(Property.PROPERTY_IDE, "example");
    options.setProperty(Property.PROPERTY_SYNC_AUTOMATICALLY, "false");
    options.setProperty(Property.PROPERTY_REBEL_CONFIG_DIR, JRebelCommon.getUserHomeDir().getPath());
    Configuration conf = new Configuration(Collections.singletonList(new Dir(new File(dir, "classes").getPath())),
        Collections.singletonList(new Link("/", Collections.singletonList(new Dir(new File(dir, "web").getPath())))));
    RemoteServerConfiguration server = new RemoteServerConfiguration(null, new URI(args[0]), null, null);
    Project project = new Project(dir.getName(), dir.getName(), conf, options, Collections.singletonList(server));
    project.setDeleteFilesOnSync(true);
    List<Project> projects = Collections.singletonList(project);

    RemotingMetrics metrics = RemotingMetrics.init(projects, null);
    SyncOperation operation = new SyncOperation();
    RemoteServer remoteServer = new RemoteServer();
    operation.addServer(remoteServer);
    Transaction transaction = new Transaction(project, server);
    remoteServer.addTransaction(transaction);
    operation.incrementWork();
    transaction.synchronize();
    operation.decrementWork();
    metrics.stop();
    System.exit(transaction.hasException() ? 1 : 0);
  }
}
