/*
 * Checks the Download plugin's getFiles action against a local HTTP server. Each test queues
 * downloads through app.step, then runs the "downloads" step to perform the pending requests. It
 * then checks three things: the count and error totals the page receives, the files left under the
 * files dir, and the Authorization header the server saw for each path.
 */
package com.lanterex.cordova;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  final CordovaApp app = new CordovaApp();
  /** The Authorization header of each request, by path; the server answers a path with itself, and /missing with 404. */
  final Map<String, String> authorizations = new ConcurrentHashMap<>();
  HttpServer server;
  File files;

  @Before
  public void start() throws Exception {
    app.start();
    files = app.activity.getFilesDir();
    // Port 0 lets the system pick a free port, which getFiles later reads back from
    // server.getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // ConcurrentHashMap rejects null values, so String.valueOf turns a missing header into the
      // text "null".
      authorizations.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      // The length in chars equals the byte count only because the request paths used here are
      // ASCII.
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.length());
      exchange.getResponseBody().write(path.getBytes(UTF_8));
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String getFiles(String... fullPathsAndUrlPaths) {
    StringBuilder list = new StringBuilder();
    for (int i = 0; i < fullPathsAndUrlPaths.length; i += 2) {
      list.append(i == 0 ? "" : ",").append("{\"fullPath\":\"").append(fullPathsAndUrlPaths[i])
          .append("\",\"url\":\"http://127.0.0.1:").append(server.getAddress().getPort()).append(fullPathsAndUrlPaths[i + 1]).append("\"}");
    }
    return "Download getFiles [[\"tok\",[" + list + "]]]";
  }

  @Test
  public void getFilesFetchesEachFileWithTheTokenToItsPlace() throws Exception {
    assertTrue(app.step(getFiles("maps/one.zip", "/one", "two.zip", "/two")).startsWith("OK \"OK\"\n"));
    assertTrue(app.step("downloads").endsWith("{count: 2, errors: 0}}))\n"));
    assertEquals("/one", app.read("maps/one.zip"));
    assertEquals("/two", app.read("two.zip"));
    assertEquals("Bearer tok", authorizations.get("/one"));
    assertEquals("Bearer tok", authorizations.get("/two"));
  }

  @Test
  public void getFilesCountsFailedAndOutsideFilesAsErrorsAndFilesInPlaceWithoutARequest() throws Exception {
    Files.write(new File(files, "have.zip").toPath(), "kept".getBytes(UTF_8));
    app.step(getFiles("one.zip", "/one", "gone.zip", "/missing", "have.zip", "/have", "../out.zip", "/out"));
    // Count 2 covers one.zip, fetched, and have.zip, already present; errors 2 covers the 404 for
    // /missing and ../out.zip, which lies outside the files dir.
    assertTrue(app.step("downloads").endsWith("{count: 2, errors: 2}}))\n"));
    assertEquals("/one", app.read("one.zip"));
    assertEquals("kept", app.read("have.zip"));
    assertFalse(new File(files, "gone.zip").exists());
    // Only /one and /missing reach the server, since have.zip and ../out.zip are never requested.
    assertEquals(2, authorizations.size());
    // Arguments without a file list are answered with a plain error.
    assertEquals("ERROR \"Error\"\n", app.step("Download getFiles [\"tok\"]"));
  }

  @Test
  public void getFilesWithAnEmptyListMovesDownloadsThatFinishedUnannounced() throws Exception {
    app.step(getFiles("maps/one.zip", "/one"));
    // Without the completion broadcast the finished download stays where the service wrote it.
    app.step("downloads unannounced");
    assertFalse(new File(files, "maps/one.zip").exists());
    // An empty list still makes the plugin move downloads that finished earlier.
    app.step(getFiles());
    assertEquals("/one", app.read("maps/one.zip"));
  }
}
