package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.simple.JSONObject;

/**
 * Stand-in for the remote server agent inside the deployed application, which can't be had here.
 * It serves one application per sub-folder of its folder, named by the project id. A begin gets
 * a new transaction and, unless the client holds the application's current deployment id,
 * SYNC_NEEDED with that id and a "hash remotePath" line per file. Uploads and deletes are staged
 * per transaction, applied to the folder on commit and dropped on rollback. A request with
 * x-rebel-stats gets the figures this server counts. Usage: RemoteAgent port folder
 */
public class RemoteAgent implements HttpHandler {
  private static final String VERSION = "1.0";

  private final File root;
  private final HttpServer server;
  private final String guid = UUID.randomUUID().toString();
  private final Map<String, String> deploymentIds = new HashMap<String, String>();
  private final Map<String, Map<String, byte[]>> transactions = new HashMap<String, Map<String, byte[]>>();
  private int commits;

  public RemoteAgent(int port, File root) throws IOException {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", this);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static void main(String[] args) throws IOException {
    RemoteAgent agent = new RemoteAgent(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Remote server stand-in on port " + agent.getPort() + ", serving " + args[1]);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public void handle(HttpExchange exchange) throws IOException {
    // The body is read outside the lock: an upload may take a while.
    byte[] body = read(exchange.getRequestBody());
    String answer = answer(exchange.getRequestHeaders(), body, exchange.getResponseHeaders());
    if (answer == null) {
      exchange.sendResponseHeaders(200, -1);
    } else {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      OutputStream gzip = new GZIPOutputStream(bytes);
      gzip.write(answer.getBytes("UTF-8"));
      gzip.close();
      exchange.sendResponseHeaders(200, bytes.size());
      exchange.getResponseBody().write(bytes.toByteArray());
    }
    exchange.close();
  }

  private synchronized String answer(Headers request, byte[] body, Headers response) throws IOException {
    response.set("x-rebel-server-version", VERSION);
    if ("true".equals(request.getFirst("x-rebel-stats"))) {
      int applications = 0;
      for (File app : root.listFiles()) {
        applications += app.isDirectory() ? 1 : 0;
      }
      JSONObject stats = new JSONObject();
      stats.put("guid", guid);
      stats.put("version", VERSION);
      stats.put("applications", applications);
      stats.put("commits", commits);
      return reply(response, "OK", null, stats.toJSONString());
    }
    String id = request.getFirst("x-rebel-id");
    File app = new File(root, String.valueOf(id));
    if (id == null || !app.isDirectory()) {
      return reply(response, "ERR_UNKNOWN_REBEL_ID", "No application " + id, null);
    }
    String op = request.getFirst("x-rebel-op");
    if ("begin".equals(op)) {
      String deploymentId = deploymentIds.get(id);
      if (deploymentId == null) {
        deploymentId = UUID.randomUUID().toString();
        deploymentIds.put(id, deploymentId);
      }
      String transactionId = UUID.randomUUID().toString();
      transactions.put(transactionId, new LinkedHashMap<String, byte[]>());
      response.set("x-rebel-transaction-id", transactionId);
      response.set("x-rebel-deployment-id", deploymentId);
      if (deploymentId.equals(request.getFirst("x-rebel-deployment-id"))) {
        return reply(response, "OK", null, null);
      }
      StringBuilder list = new StringBuilder();
      listFiles(app, "/", list);
      return reply(response, "SYNC_NEEDED", null, list.toString());
    }
    String transactionId = request.getFirst("x-rebel-transaction-id");
    Map<String, byte[]> staged = transactions.get(transactionId);
    if (staged == null) {
      return reply(response, "ERR_MISSING_TRANSACTION_ID", "No open transaction " + transactionId, null);
    }
    String path = request.getFirst("x-rebel-path");
    if ("commit".equals(op)) {
      transactions.remove(transactionId);
      for (Map.Entry<String, byte[]> file : staged.entrySet()) {
        File target = new File(app, file.getKey());
        if (file.getValue() == null) {
          target.delete();
        } else {
          target.getParentFile().mkdirs();
          Files.write(target.toPath(), file.getValue());
        }
      }
      commits++;
    } else if ("rollback".equals(op)) {
      transactions.remove(transactionId);
    } else if (path == null) {
      return reply(response, "ERROR", "Unknown operation " + op, null);
    } else {
      staged.put(URLDecoder.decode(path, "UTF-8"), "fileDeleted".equals(op) ? null : body);
    }
    return reply(response, "OK", null, null);
  }

  private static String reply(Headers response, String rebelResponse, String message, String body) {
    response.set("x-rebel-response", rebelResponse);
    if (message != null) {
      response.set("x-rebel-message", message);
    }
    return body;
  }

  private static void listFiles(File dir, String prefix, StringBuilder list) throws IOException {
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        listFiles(file, prefix + file.getName() + "/", list);
      } else {
        list.append(DigestUtils.md5Hex(Files.readAllBytes(file.toPath()))).append(' ').append(prefix).append(file.getName()).append('\n');
      }
    }
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
