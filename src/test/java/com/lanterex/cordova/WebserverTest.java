/*
 * Drives the Webserver plugin end to end on a free loopback port, serving the "site" folder under
 * the files dir. Each test fetches URLs through app.step's GET and compares status, content type,
 * CORS header and body. It also checks that starting, stopping and setting the folder are refused
 * when the server's state does not allow them.
 */
package com.lanterex.cordova;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebserverTest {
  final CordovaApp app = new CordovaApp();
  int port;
  String url;

  @Before
  public void start() throws Exception {
    app.start();
    File files = app.activity.getFilesDir();
    new File(files, "site/css").mkdirs();
    Files.write(new File(files, "site/css/a.css").toPath(), "p{}".getBytes(UTF_8));
    Files.write(new File(files, "site/aura_loader_v1.html").toPath(), "loader".getBytes(UTF_8));
    // secret.txt sits beside the files dir, outside anything the server should reach.
    Files.write(new File(files.getParentFile(), "secret.txt").toPath(), "secret".getBytes(UTF_8));
    // The socket is closed before start, so the plugin can bind the port it found free.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    url = "http://127.0.0.1:" + port;
    assertEquals("OK \"OK\"\n", app.step("Webserver start [" + port + "]"));
    assertEquals("OK \"OK\"\n", app.step("Webserver setUserDir [\"site\"]"));
  }

  @After
  public void stop() throws Exception {
    // In tests that already stopped the server, this call only returns an error, which is ignored.
    app.step("Webserver stop []");
  }

  @Test
  public void servesTheUserDirUntilStopped() throws Exception {
    assertEquals("200 text/css http://localhost\np{}\n", app.step("GET " + url + "/css/a.css"));
    // A path containing aura_loader_v1.html is answered with the site's loader file, whatever
    // comes before or after it.
    assertEquals("200 text/html http://localhost\nloader\n", app.step("GET " + url + "/maps/aura_loader_v1.html/12"));
    assertEquals("OK \"OK\"\n", app.step("Webserver stop []"));
    // Once stopped, nothing listens on the port, so the connection is refused.
    assertTrue(app.step("GET " + url + "/css/a.css").startsWith("java.net.ConnectException"));
  }

  @Test
  public void answersMissingFilesPathsOutsideTheFilesDirAndOtherMethodsWithErrors() throws Exception {
    assertEquals("404 text/html null\nFile not found\n", app.step("GET " + url + "/none.css"));
    // A path climbing above the site folder gets the same 404 as a missing file.
    assertEquals("404 text/html null\nFile not found\n", app.step("GET " + url + "/../../secret.txt"));
    HttpURLConnection post = (HttpURLConnection) new URL(url + "/css/a.css").openConnection();
    post.setRequestMethod("POST");
    assertEquals(400, post.getResponseCode());
  }

  @Test
  public void refusesCallsThatDoNotFitTheServersState() throws Exception {
    assertEquals("ERROR \"Server is running\"\n", app.step("Webserver start [" + port + "]"));
    assertEquals("OK \"OK\"\n", app.step("Webserver stop []"));
    assertEquals("ERROR \"Server is not running\"\n", app.step("Webserver stop []"));
    assertEquals("ERROR \"Server is not running\"\n", app.step("Webserver setUserDir [\"site\"]"));
    // Unknown actions are refused with an error message naming the action.
    assertEquals("ERROR \"\\\"serve\\\" is not a recognized action.\"\n", app.step("Webserver serve []"));
  }
}
