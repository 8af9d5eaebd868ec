/*
 * For each operation, the headers are built from a copy of the project's additional headers plus
 * the x-rebel ones. For uploads, the action's source is opened as the body. The request is posted
 * through a new HttpClientHelper with the server's credentials and the proxy chosen for the URL.
 * The response is read in full into RemotingHttpResponse, with its body gunzipped. Any IOException
 * from encoding, sending, reading or decoding becomes a RemotingException with IO_EXCEPTION.
 * begin, commit and rollback send no path and no body.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * The requests of one transaction. Each is a POST to the transaction's URL naming its operation in
 * x-rebel-op, with the project's id, the stored deployment id and the transaction id; the server
 * answers with its response code in x-rebel-response and a gzip body.
 */
public class RemotingClient {
  private final Transaction transaction;

  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;
  }

  public RemotingHttpResponse beginTransaction() {
    return post("begin", null);
  }

  public RemotingHttpResponse commitTransaction() {
    return post("commit", null);
  }

  public RemotingHttpResponse rollbackTransaction() {
    return post("rollback", null);
  }

  /**
   * Sends the action's file, or for fileDeleted the delete of its remote path.
   */
  public RemotingHttpResponse send(RebelAction action) {
    // The enum constant's name is the operation; for example, fileModified sends x-rebel-op:
    // fileModified.
    return post(action.opType.name(), action);
  }

  private RemotingHttpResponse post(String op, RebelAction action) {
    Project project = transaction.getProject();
    RemoteServerConfiguration server = transaction.getRemoteServer();
    URL url = transaction.getUrl();
    try {
      // Copied, so that the x-rebel headers don't go into the project's shared map. They are put
      // after the copy, so they replace any project header with the same name.
      Map<String, String> headers = new HashMap<String, String>(project.getAdditionalHeaders());
      headers.put("x-rebel-op", op);
      headers.put("x-rebel-id", project.getId());
      // A null deployment id or transaction id is not sent at all, because HttpClientHelper skips
      // headers with null values.
      headers.put("x-rebel-deployment-id", transaction.getDeploymentId());
      headers.put("x-rebel-transaction-id", transaction.getId());
      HttpEntity entity = null;
      if (action != null) {
        // The path is URL-encoded as UTF-8; for example, "/WEB-INF/classes/a b.class" becomes
        // "%2FWEB-INF%2Fclasses%2Fa+b.class".
        headers.put("x-rebel-path", URLEncoder.encode(action.rebelFile.getRemotePath(), "UTF-8"));
        // A delete carries only the path; its RebelFile may have a null source, as Synchronizer
        // builds for files that only the server holds.
        if (action.opType != OpType.fileDeleted) {
          // The file is opened here, and its stream is read while the request executes.
          entity = new InputStreamEntity(action.rebelFile.getSource().getInputStream());
        }
      }
      HttpClientHelper helper = new HttpClientHelper(url, server.getHttpBasicAuthenticationUser(),
          server.getHttpBasicAuthenticationPassword(), project.getEnvironmentOptions().getProxySettings(url));
      return new RemotingHttpResponse(helper.makePostRequest(headers, entity));
    } catch (IOException e) {
      // Covers failures in encoding the path, opening the source, executing the request and
      // reading the response.
      throw new RemotingException(ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * The server's answer, read in full.
   */
  public static class RemotingHttpResponse {
    private final HttpResponse response;
    private final String responseBody;

    RemotingHttpResponse(HttpResponse response) throws IOException {
      this.response = response;
      // A missing or empty entity gives a null body, not an empty string; otherwise the whole
      // entity is read here, before the caller sees the response.
      byte[] bytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
      // Any body that is not empty is taken to be gzip; a plain body makes decodeGzip throw an
      // IOException.
      responseBody = bytes.length == 0 ? null : new String(IoUtil.decodeGzip(bytes), "UTF-8");
    }

    /**
     * Reads only the first header with this name, and returns null when there is none.
     */
    private String header(String name) {
      Header header = response.getFirstHeader(name);
      return header == null ? null : header.getValue();
    }

    public String getRebelResponse() {
      return header("x-rebel-response");
    }

    public String getResponseMessage() {
      return header("x-rebel-message");
    }

    public String getServerVersion() {
      return header("x-rebel-server-version");
    }

    public String getTransactionId() {
      return header("x-rebel-transaction-id");
    }

    public String getDeploymentId() {
      return header("x-rebel-deployment-id");
    }

    public String getResponseBody() {
      return responseBody;
    }
  }
}
