package system;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for Android's system download service, which Robolectric lacks: its DownloadManager only
 * records requests. finish() does the service's work for each pending request: an HTTP GET of its URI
 * with its headers, the body written to its destination, its status set, and, when announce is set,
 * ACTION_DOWNLOAD_COMPLETE broadcast with its id.
 */
public final class DownloadService {

  public static void finish(Context context, boolean announce) {
    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    List<Long> pending = new ArrayList<>();
    try (Cursor c = dm.query(new DownloadManager.Query())) {
      while (c.moveToNext()) {
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
          pending.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
      }
    }
    for (long id : pending) {
      ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(id));
      request.setStatus(download(request) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
      if (announce) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
      }
    }
  }

  private static boolean download(ShadowDownloadManager.ShadowRequest request) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
      for (Pair<String, String> header : request.getRequestHeaders()) {
        connection.setRequestProperty(header.first, header.second);
      }
      if (connection.getResponseCode() >= 400) return false;
      try (InputStream in = connection.getInputStream()) {
        Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
