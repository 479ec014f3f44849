/*
 * Stand-in for Facebook's Graph API and web dialog servers, a sign-in service that can't be had
 * here: a small local HTTPS server on the JDK's com.sun.net.httpserver that the example and the
 * tests start and stop. Settings.setFacebookDomain points the SDK at it ("fbtest:<port>"; the test
 * hosts file maps graph.fbtest and m.fbtest to the loopback address, and the build's keystore,
 * trusted by the test JVM, holds its certificate). It knows the tokens it issued or was given and
 * their users' profiles, answers /me, /me/permissions, what was POSTed to a path, batches item by
 * item, and Graph's OAuth error for an unknown token. answerDialog plays the user of a web dialog.
 */
package com.king.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

public final class GraphServer implements AutoCloseable {
  private static final List<String> PROTOCOL_PARAMS = Arrays.asList(
      "access_token", "sdk", "format", "method", "display", "redirect_uri", "app_id", "client_id",
      "type", "answer", "batch_app_id");

  private final HttpsServer server;
  private final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
  private final Map<String, String> tokenUsers = new HashMap<String, String>();
  /** Permissions belong to the user, whichever of the user's tokens asks for them. */
  private final Map<String, Set<String>> userPermissions = new HashMap<String, Set<String>>();
  private final Map<String, JSONArray> posts = new HashMap<String, JSONArray>();
  private int lastId = 1000;

  private GraphServer() throws Exception {
    String store = System.getProperty("javax.net.ssl.trustStore");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Throwable e) {
        e.printStackTrace(System.out);
        throw e;
      }
    });
    server.start();
  }

  /** Starts the server and points the SDK at it. */
  public static GraphServer start() throws Exception {
    GraphServer graph = new GraphServer();
    Settings.setFacebookDomain("fbtest:" + graph.server.getAddress().getPort());
    return graph;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Registers a user's profile; a null field is left out of it. */
  public synchronized void addUser(String id, String name, String firstName, String lastName, String link, String username) {
    String[] fields = {"id", id, "name", name, "first_name", firstName, "last_name", lastName, "link", link, "username", username};
    JSONObject profile = new JSONObject();
    for (int i = 0; i < fields.length; i += 2) {
      try {
        profile.putOpt(fields[i], fields[i + 1]);
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
    profiles.put(id, profile);
  }

  /** Makes a token known as the given user's, who grants the given permissions. */
  public synchronized void giveToken(String token, String userId, String... permissions) {
    tokenUsers.put(token, userId);
    if (!userPermissions.containsKey(userId)) {
      userPermissions.put(userId, new LinkedHashSet<String>());
    }
    userPermissions.get(userId).addAll(Arrays.asList(permissions));
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
    }
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("multipart/form-data")) {
      params.putAll(parseMultipart(new String(body, StandardCharsets.UTF_8), type.substring(type.indexOf("boundary=") + 9)));
    } else if (body.length > 0) {
      params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
    }
    String path = exchange.getRequestURI().getPath().replaceFirst("^/(v\\d+\\.\\d+/?)?", "");
    String[] answer;
    synchronized (this) {
      answer = path.startsWith("dialog/")
          ? dialog(path.substring(7), params)
          : graph(exchange.getRequestMethod(), path, params);
    }
    if (answer[0].equals("302")) {
      exchange.getResponseHeaders().set("Location", answer[1]);
      exchange.sendResponseHeaders(302, -1);
    } else {
      byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
      exchange.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
      try (OutputStream stream = exchange.getResponseBody()) {
        stream.write(out);
      }
    }
    exchange.close();
  }

  /** Answers {status, JSON body} for one Graph request or a batch. */
  private String[] graph(String method, String path, Map<String, String> params) {
    try {
      if (params.containsKey("batch")) {
        JSONArray items = new JSONArray(params.get("batch"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          String relative = item.getString("relative_url");
          int query = relative.indexOf('?');
          Map<String, String> itemParams = parseQuery(query < 0 ? null : relative.substring(query + 1));
          itemParams.putAll(parseQuery(item.optString("body", null)));
          String itemPath = (query < 0 ? relative : relative.substring(0, query)).replaceFirst("^/?(v\\d+\\.\\d+/)?", "");
          String[] answer = graph(item.optString("method", "GET"), itemPath, itemParams);
          results.put(new JSONObject().put("code", Integer.parseInt(answer[0])).put("body", answer[1]));
        }
        return new String[] {"200", results.toString()};
      }
      String token = params.get("access_token");
      String user = tokenUsers.get(token);
      if (user == null) {
        return error("Invalid OAuth access token.", "OAuthException", 190);
      }
      if (method.equals("POST")) {
        JSONObject post = new JSONObject().put("id", String.valueOf(++lastId));
        for (Map.Entry<String, String> param : params.entrySet()) {
          if (!PROTOCOL_PARAMS.contains(param.getKey())) {
            post.put(param.getKey(), param.getValue());
          }
        }
        if (!posts.containsKey(path)) {
          posts.put(path, new JSONArray());
        }
        posts.get(path).put(post);
        return new String[] {"200", new JSONObject().put("id", post.getString("id")).toString()};
      }
      if (path.equals("me")) {
        return new String[] {"200", profiles.get(user).toString()};
      }
      if (path.equals("me/permissions")) {
        JSONArray data = new JSONArray();
        for (String permission : userPermissions.get(user)) {
          data.put(new JSONObject().put("permission", permission).put("status", "granted"));
        }
        return new String[] {"200", new JSONObject().put("data", data).toString()};
      }
      if (posts.containsKey(path)) {
        return new String[] {"200", new JSONObject().put("data", posts.get(path)).toString()};
      }
      return error("Unsupported get request.", "GraphMethodException", 100);
    } catch (JSONException e) {
      return error(e.getMessage(), "GraphMethodException", 100);
    }
  }

  private static String[] error(String message, String type, int code) {
    try {
      JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
      return new String[] {"400", new JSONObject().put("error", error).toString()};
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Answers a web dialog that its user submitted with "answer" ("cancel" or else accepted) by a
   * redirect. oauth logs in the submitting "user" (or the access_token's user) and grants the
   * permissions in "grant" (by default all of "scope") with a new token; another action needs a
   * known access_token, stores the dialog's own parameters under its name and returns them with a
   * new id.
   */
  private String[] dialog(String action, Map<String, String> params) {
    StringBuilder redirect = new StringBuilder(params.get("redirect_uri"));
    boolean cancelled = "cancel".equals(params.get("answer"));
    if (action.equals("oauth")) {
      String user = params.containsKey("access_token") ? tokenUsers.get(params.get("access_token")) : params.get("user");
      if (cancelled) {
        redirect.append("?error=access_denied&error_description=Permissions+error");
      } else if (!profiles.containsKey(user)) {
        redirect.append("?error_code=100&error_msg=Unknown+user");
      } else {
        List<String> asked = split(params.get("scope"));
        List<String> granted = params.containsKey("grant") ? split(params.get("grant")) : asked;
        List<String> denied = new ArrayList<String>(asked);
        denied.removeAll(granted);
        String token = "token" + (++lastId);
        giveToken(token, user, granted.toArray(new String[0]));
        redirect.append("#access_token=").append(token).append("&expires_in=3600&granted_scopes=")
            .append(String.join(",", granted)).append("&denied_scopes=").append(String.join(",", denied));
      }
    } else if (!tokenUsers.containsKey(params.get("access_token"))) {
      redirect.append("?error_code=190&error_msg=").append(encode("Invalid OAuth access token."));
    } else if (cancelled) {
      redirect.append("?error_code=4201&error_msg=").append(encode("User canceled the Dialog flow"));
    } else {
      Map<String, String> stored = new LinkedHashMap<String, String>();
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (!PROTOCOL_PARAMS.contains(param.getKey())) {
          stored.put(param.getKey(), param.getValue());
        }
      }
      graph("POST", action, new HashMap<String, String>(params));
      redirect.append("?id=").append(lastId);
      for (Map.Entry<String, String> param : stored.entrySet()) {
        redirect.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
      }
    }
    return new String[] {"302", redirect.toString()};
  }

  /**
   * Plays the user of the web dialog on screen: submits the page the dialog loaded with the
   * user's input (name and value pairs) and lets the dialog follow the server's redirect.
   */
  public static void answerDialog(String... input) throws IOException {
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    WebView webView = findWebView(dialog.getWindow().getDecorView());
    // The dialog's Uri encodes the port's ':' in its authority; the page is fetched from the
    // decoded authority.
    Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
    StringBuilder url = new StringBuilder(page.getScheme() + "://" + page.getAuthority() + page.getEncodedPath() + "?" + page.getEncodedQuery());
    for (int i = 0; i < input.length; i += 2) {
      url.append('&').append(encode(input[i])).append('=').append(encode(input[i + 1]));
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
    connection.setInstanceFollowRedirects(false);
    String location = connection.getHeaderField("Location");
    connection.disconnect();
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
  }

  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView found = findWebView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static List<String> split(String list) {
    List<String> items = new ArrayList<String>();
    for (String item : list == null ? new String[0] : list.split(",")) {
      if (!item.isEmpty()) {
        items.add(item);
      }
    }
    return items;
  }

  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> params = new LinkedHashMap<String, String>();
    if (query != null && !query.isEmpty()) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        String name = eq < 0 ? pair : pair.substring(0, eq);
        params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  private static Map<String, String> parseMultipart(String body, String boundary) {
    Map<String, String> params = new LinkedHashMap<String, String>();
    for (String part : body.split("--" + boundary)) {
      int split = part.indexOf("\r\n\r\n");
      int name = part.indexOf("name=\"");
      if (split < 0 || name < 0 || name > split) {
        continue;
      }
      String value = part.substring(split + 4);
      params.put(part.substring(name + 6, part.indexOf('"', name + 6)),
          value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
    }
    return params;
  }
}
