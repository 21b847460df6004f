/*
 * Runs an embedded NanoHTTPD server that serves GET requests from a folder under the app's files
 * directory. The actions "start" (with a port), "stop" and "setUserDir" each call a helper that
 * returns an empty string on success or an error message, which execute turns into OK or ERROR.
 * Only one server exists at a time, held in the server field. setUserDir works only while that
 * server runs, and each request reads the folder anew.
 */
package com.lanterex.cordova.webserver;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Webserver extends CordovaPlugin {
  WServer server = null;

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
    // An empty result means success, and any other text becomes the ERROR message.
    String result = "";

    try {
      if (action.equals("start")) { result = start(data.getInt(0)); }
      else if (action.equals("stop")) { result = stop(); }
      else if (action.equals("setUserDir")) { result = setUserDir(data.getString(0)); }
      else result = "\"" + action + "\" is not a recognized action.";
    } catch (JSONException e) { result = e.getMessage(); }

    if(result.equals("")) {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
      return true;
    } else {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
      return false;
    }
  }

  private String start(Integer port) {
    if (server == null) {
      // The WServer constructor also starts listening, so a failed bind shows up here as "Failed
      // to start".
      try { server = new WServer(port == null ? 8080 : port); }
        catch (IOException ioe) { return "Failed to start"; }
      server.filesDir = cordova.getContext().getFilesDir();
      return "";
    } else return "Server is running";
  }

  private String stop() {
    if (server != null){
      server.stop();
      // Clearing the reference lets a later "start" create a new server.
      server = null;
      return "";
    } else return "Server is not running";
  }

  private String setUserDir(String path) {
    if (server != null){
      // Takes effect on the next request, since serve reads userDir each time.
      server.userDir = path;
      return "";
    } else return "Server is not running";
  }

  private static class WServer extends NanoHTTPD {
    public String userDir;
    public File filesDir;

    public WServer(Integer port) throws IOException {
      super(port);
      start();
    }

    /**
     * Looks up the MIME type from the file extension and returns null when it is unknown.
     */
    private String getMime(String path) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(path);
      return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }

    @Override
    public Response serve(IHTTPSession session) {
      if (session.getMethod().toString().equals("GET")) {
        try {
          String path = session.getUri();
          // E.g. "/maps/aura_loader_v1.html" is served as "/aura_loader_v1.html" from the user
          // folder.
          if (path.contains("/aura_loader_v1.html")) path = "/aura_loader_v1.html"; // Any URI containing the loader page is served from the loader page
          // userDir is joined by plain string concatenation, e.g. "site" and "/index.html" give
          // filesDir/site/index.html.
          File f = new File(filesDir, userDir + path);
          // Never serve files outside the app's files directory
          if (!f.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_HTML, "File not found");
          }
          if (f.exists()) {
            Uri uri = Uri.fromFile(f);
            String type = getMime(uri.toString());
            Response r = newFixedLengthResponse(Response.Status.OK, type, new FileInputStream(f), f.length());
            r.addHeader("Access-Control-Allow-Origin", "http://localhost");
            r.addHeader("Content-Length", "" + f.length());
            return r;
          } else {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_HTML, "File not found");
          }
        } catch (Exception e) {
          // Any exception during lookup or opening returns 500 with the exception message as the
          // body.
          return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML, e.getMessage());
        }
      }
      // Every method other than GET gets 400.
      return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_HTML, "Invalid method");
    }
  }
}
