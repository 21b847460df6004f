package com.lanterex.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import system.DownloadService;

/**
 * The app's part: an Activity with Cordova's own interface and web view, given the plugins that
 * plugin.xml declares, as the Cordova CLI copies them into config.xml. run() reads the file named by
 * -Dcalls, one step a line, and prints what the page would get back.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaApp {
  /** One thread, so that a task handed on after a call's work shows when that work is done. */
  final ExecutorService threadPool = Executors.newSingleThreadExecutor();
  final StringBuilder out = new StringBuilder();
  Activity activity;
  CordovaWebViewImpl webView;
  int callbackId;

  @Before
  public void start() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
    xml.setInput(new FileReader("plugin.xml"));
    ConfigXmlParser config = new ConfigXmlParser();
    config.parse(xml);
    webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
      @Override
      public void sendPluginResult(PluginResult result, String callbackId) {
        out.append(PluginResult.Status.values()[result.getStatus()]).append(' ').append(result.getMessage()).append('\n');
        super.sendPluginResult(result, callbackId);
      }

      @Override
      public void loadUrl(String url) {
        out.append(url).append('\n');
        super.loadUrl(url);
      }
    };
    webView.init(new CordovaInterfaceImpl(activity, threadPool), config.getPluginEntries(), config.getPreferences());
  }

  @Test
  public void run() throws Exception {
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      System.out.println("> " + line);
      System.out.print(step(line));
    }
  }

  /** Runs one step: "Service action JSON-args", "GET url", "downloads" or "downloads unannounced". */
  String step(String line) throws Exception {
    out.setLength(0);
    String[] words = line.trim().split(" ", 3);
    if (words[0].equals("GET")) {
      get(words[1]);
    } else if (words[0].equals("downloads")) {
      DownloadService.finish(activity, words.length == 1);
    } else if (words.length == 3) {
      webView.getPluginManager().exec(words[0], words[1], "cb" + ++callbackId, words[2]);
      threadPool.submit(() -> { }).get();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return out.toString();
  }

  /** The content of a file in the app's files dir. */
  String read(String path) throws IOException {
    return new String(Files.readAllBytes(activity.getFilesDir().toPath().resolve(path)), StandardCharsets.UTF_8);
  }

  private void get(String url) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      int code = connection.getResponseCode();
      out.append(code).append(' ').append(connection.getContentType()).append(' ')
          .append(connection.getHeaderField("Access-Control-Allow-Origin")).append('\n');
      try (InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        out.append(new String(body.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
      }
    } catch (IOException e) {
      out.append(e).append('\n');
    }
  }
}
