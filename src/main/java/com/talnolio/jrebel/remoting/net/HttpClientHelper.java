/*
 * Builds a new Apache HttpClient for each POST, with connection reuse switched off. The client
 * goes through the given proxy only when it is an HTTP proxy. Basic authentication is added when a
 * user is set, then the caller's headers and the optional body are applied. The caller gets the
 * raw response and must read its entity.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * POSTs to a remote server with basic authentication and the proxy given. The connection closes
 * once the response's entity has been read.
 */
public class HttpClientHelper {
  private final URL url;
  private final String user;
  private final String password;
  private final Proxy proxy;

  public HttpClientHelper(URL url, String user, String password, Proxy proxy) {
    this.url = url;
    this.user = user;
    this.password = password;
    this.proxy = proxy;
  }

  public HttpResponse makePostRequest(Map<String, String> headers) throws IOException, RemotingException {
    return makePostRequest(headers, null);
  }

  /**
   * Headers with a null value are left out.
   */
  public HttpResponse makePostRequest(Map<String, String> headers, HttpEntity entity) throws IOException, RemotingException {
    // Because each request has its own client and NoConnectionReuseStrategy, no connection is kept
    // for a later call.
    HttpClientBuilder builder = HttpClients.custom().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
    // Only Proxy.Type.HTTP is used; a SOCKS proxy or NO_PROXY makes the client connect directly.
    // getHostString keeps a host name as given, with no reverse lookup.
    if (proxy != null && proxy.type() == Proxy.Type.HTTP) {
      InetSocketAddress address = (InetSocketAddress) proxy.address();
      builder.setProxy(new HttpHost(address.getHostString(), address.getPort()));
    }
    HttpPost post;
    try {
      post = new HttpPost(url.toURI());
    } catch (URISyntaxException e) {
      // Wrapped so that callers get an INVALID_URL RemotingException and not a URISyntaxException.
      throw new RemotingException(ErrorCode.INVALID_URL, e);
    }
    if (user != null) {
      // The credentials are "user:password" as UTF-8 in Base64; for example, user "u" and password
      // "p" give "Basic dTpw".
      post.setHeader("Authorization", "Basic " + Base64.encodeBase64String((user + ":" + password).getBytes("UTF-8")));
    }
    // The caller's headers are set after Authorization, and setHeader replaces, so a caller's
    // Authorization entry takes precedence.
    for (Map.Entry<String, String> header : headers.entrySet()) {
      if (header.getValue() != null) {
        post.setHeader(header.getKey(), header.getValue());
      }
    }
    // A null entity sends a POST with no body.
    post.setEntity(entity);
    return builder.build().execute(post);
  }
}
