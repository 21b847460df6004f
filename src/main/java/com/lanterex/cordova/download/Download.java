/*
 * Downloads a list of files with the Android DownloadManager and copies each into the app's files
 * directory. "getFiles" takes data shaped like [[token, [{fullPath, url}, ...]]]. Each request
 * sends the token as a Bearer header and is saved under a flattened name in the external downloads
 * folder, and its description carries the final internal path. A completion receiver copies each
 * finished file to that path and removes the download. The worker thread and the receiver share
 * count, errors and total, unregister the receiver once count plus errors reaches total, and
 * report progress to the page as a 'mapCount' event.
 */
package com.lanterex.cordova.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class Download extends CordovaPlugin {
  /**
   * Bearer token added to every enqueued request.
   */
  private String token;
  private Context context;
  private JSONArray reqsInfo;
  DownloadManager dm;
  BroadcastReceiver br;
  /**
   * Downloads resolved as successful, including files that were already present.
   */
  Integer count;
  Integer errors;
  /**
   * Number of requested entries; the receiver is unregistered when count plus errors equals it.
   */
  Integer total;

  @Override
  public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) {
    if (action.equals("getFiles")) {
      // Counters are reset on every call, so the 'mapCount' events reflect only the current batch.
      count = 0;
      errors = 0;
      total = 0;
      try {
        JSONArray info = data.getJSONArray(0);
        token = info.getString(0);
        reqsInfo = info.getJSONArray(1);
        total = reqsInfo.length();
      } catch (Exception e) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
          return false;
      }
      context = cordova.getContext();
      dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

      // The work runs on the thread pool, so OK is returned at once and progress arrives only
      // through 'mapCount' events.
      cordova.getThreadPool().execute(() -> {
          br = new BroadcastReceiver() {
            @Override
            public synchronized void onReceive(Context context, Intent intent) {
              // A missing extra gives -1, which matches no row, so moveToFirst is false and
              // nothing is counted.
              long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
              DownloadManager.Query query = new DownloadManager.Query();
              query.setFilterById(downloadId);
              Cursor c = dm.query(query);
              final int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
              if (c.moveToFirst()) {
                if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                  String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                  // The description holds the internal target path set in sendRequest.
                  String newPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                  moveFile(Uri.parse(filePath).getPath(), newPath);
                  dm.remove(downloadId);
                  count++;
                  sendJS(); // To update UI count
                  // E.g. with total 3, two successes and one failure make 3 and unregister; other
                  // statuses, such as pending, change nothing.
                  if(total.equals(errors + count)) context.unregisterReceiver(br);
                } else if (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
                  errors++;
                  dm.remove(downloadId);
                  sendJS();
                  if(total.equals(errors + count)) context.unregisterReceiver(br);
                }
              }
              c.close();
            }
          };
          // With an empty list, no receiver is registered; finished downloads from earlier batches
          // are only copied, not counted.
          if(total == 0) {
              // Nothing requested: only move downloads that already finished
              processRemainingSuccessfulDownloads();
          } else {
              // Some files must be downloaded
              context.registerReceiver(br, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
              for(int i = 0; i < total; i++) {
                synchronized (br) { // the receiver counts on the main thread
                  try {
                    JSONObject object = reqsInfo.getJSONObject(i);
                    String fullPath = object.getString("fullPath");
                    String url = object.getString("url");
                    sendRequest(fullPath, url);
                  } catch(Exception e) {
                    errors++;
                    if(total.equals(errors + count)) context.unregisterReceiver(br);
                  }
                }
              }
          }
          // Sends the counts once more after the loop, covering entries that were resolved without
          // a download.
          sendJS();
      } );
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        return true;
    }
    callbackContext.error("\"" + action + "\" is not a recognized action.");
    return false;
  }

  /**
   * Has three outcomes: a target file that already exists counts as a success; a staged copy in
   * the downloads folder is copied and counted; otherwise a request is enqueued and the receiver
   * counts it later.
   */
  private void sendRequest(String fullPath, String url) {
    File filesDir = context.getFilesDir();
    File entireFile = new File(filesDir, File.separator + fullPath);
    // A path that resolves outside the files directory counts as an error and is never requested.
    if (!isInsideDir(filesDir, entireFile)) {
      errors++;
      if(total.equals(errors + count)) context.unregisterReceiver(br);
      return;
    }
    if (!entireFile.exists()) {
      File parent = new File(entireFile.getParent());
      if (!parent.exists()) parent.mkdirs();
      // Flattens the path, e.g. "maps/a/b.png" gives "auDownload_maps_a_b.png";
      // processRemainingSuccessfulDownloads finds the file by this prefix.
      String[] fileTemplatePath = fullPath.split("/");
      String fileTemplateName = TextUtils.join("_", fileTemplatePath);
      String fileName = "auDownload_" + fileTemplateName;
      File dest = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
      if (!dest.exists()) {
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        r.addRequestHeader("Authorization", "Bearer " + token);
        r.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        r.setDescription(entireFile.toString());
        r.setMimeType(".png");
        r.setTitle("Lanterex");
        dm.enqueue(r);
      } else {
        moveFile(dest.getPath(), entireFile.getPath());
        count++;
        if(total.equals(errors + count)) context.unregisterReceiver(br);
      }
  } else {
        count++;
        if(total.equals(errors + count)) context.unregisterReceiver(br);
  }
}

  /**
   * Compares canonical paths with a trailing separator; an IOException is treated as outside.
   */
  private static boolean isInsideDir(File baseDir, File file) {
    try {
      return file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  final void sendJS() {
    cordova.getActivity().runOnUiThread(() -> {
      // count and errors are read when the UI thread runs this, not when sendJS is called.
      final String js = String.format("javascript:window.dispatchEvent(new CustomEvent('mapCount', {detail: {count: %d, errors: %d}}))", count, errors);
      webView.loadUrl(js);
    });
  }

  private void processRemainingSuccessfulDownloads() {
        // Scans every successful download but acts only on those whose local URI carries the
        // auDownload_ prefix.
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        try (Cursor cursor = dm.query(query)) {
        if (cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if(filePath.contains("auDownload_")) {
                    String newPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    moveFile(Uri.parse(filePath).getPath(), newPath);
                    // Removing the download through DownloadManager happens only after the copy.
                    dm.remove(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            } while (cursor.moveToNext());
        }
        }
  }

  /**
   * Copies the bytes with a channel transfer and doesn't delete the source. Exceptions are caught
   * and dropped, so callers count the file as done either way.
   */
  final void moveFile(String path, String newPath) {
      try (FileInputStream in = new FileInputStream(path);
      FileOutputStream out = new FileOutputStream(newPath)) {
          in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
      } catch (Exception e) { }
  }
}
