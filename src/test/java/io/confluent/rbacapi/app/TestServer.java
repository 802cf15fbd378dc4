/*
 * Builds test servers from config/rbac-api.properties and talks to them over java.net.http.
 * config() puts each server on a port that was free when probed, start() builds and starts it
 * through RbacApiMain, and shared() starts one server on first use that all test classes then
 * reuse. call() sends any method with optional auth and body.
 */
package io.confluent.rbacapi.app;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Properties;

/**
 * Servers made from the example config as RbacApiMain makes them, each on a free port, and
 * calls to them.
 */
public class TestServer {
  /**
   * The JSON scope of the example cluster, used as the request body in binding and lookup calls.
   */
  public static final String SCOPE = "{\"clusters\":{\"kafka-cluster\":\"example-cluster\"}}";
  private static final HttpClient client = HttpClient.newHttpClient();
  private static String shared;

  /** The example config on a free port, with the given key and value pairs. */
  public static Properties config(String... overrides) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream("config/rbac-api.properties")) {
      props.load(in);
    }
    // Port 0 lets the OS choose a free port, which is read and then released for the server to
    // bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      props.setProperty("listeners", "http://127.0.0.1:" + socket.getLocalPort());
    }
    // Overrides come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < overrides.length; i += 2) {
      props.setProperty(overrides[i], overrides[i + 1]);
    }
    return props;
  }

  /** Starts a server and returns its base URL. */
  public static String start(Properties props) throws Exception {
    RbacApiMain.create(props).start();
    // The returned URL is the listener plus /security/1.0, which tests strip to get the server
    // root.
    return props.getProperty("listeners") + "/security/1.0";
  }

  /**
   * Synchronized, so tests running in parallel start only one shared server.
   */
  public static synchronized String shared() throws Exception {
    if (shared == null) {
      shared = start(config());
    }
    return shared;
  }

  /** Basic credentials of an example user, whose password is "<user>-secret". */
  public static String basic(String user) {
    return "Basic "
        + Base64.getEncoder().encodeToString((user + ":" + user + "-secret").getBytes());
  }

  public static HttpResponse<String> call(String method, String url, String auth, String body)
      throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body))
        .header("Content-Type", "application/json");
    if (auth != null) {
      request.header("Authorization", auth);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
