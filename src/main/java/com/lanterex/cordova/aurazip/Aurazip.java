/*
 * Extracts a zip archive from the app's files directory into a folder under that same directory
 * when JavaScript calls the "unZip" action. The archive path and the target folder both come from
 * the first argument array, and each entry is written under the target folder only if its
 * canonical path stays inside it. The result goes back through the callback: OK with no payload on
 * success, or ERROR with a message.
 */
package com.lanterex.cordova.aurazip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class extracts zip archives stored in the app's files directory
 */
public class Aurazip extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
    String zipFilePath = "";
    String path = "";
    File baseDir = cordova.getContext().getFilesDir();

    if (action.equals("unZip")) {

        try {
            // Expects data shaped like [["maps.zip", "maps"]], which extracts filesDir/maps.zip
            // into filesDir/maps.
            JSONArray pathsInfo = data.getJSONArray(0);
            zipFilePath = pathsInfo.getString(0);
            path = pathsInfo.getString(1);
        } catch (JSONException e) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
          return false;
        }

        File zip = new File(baseDir,zipFilePath);
        if (!zip.exists()) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "File does not exist, invalid archive path: " + zip.getAbsolutePath()));
          return false;
        }

        File unzipLocationDir = new File(baseDir, path);
        if (!unzipLocationDir.exists()) {
          // If the folder can't be created, the first write later throws FileNotFoundException,
          // which the IOException catch reports.
          unzipLocationDir.mkdirs();
        }
        // One 1024-byte buffer is reused for every entry.
        byte[] buffer = new byte[1024];
        try {
          // read the zip file from private storage
          FileInputStream fis = new FileInputStream(zip);
          ZipInputStream zis = new ZipInputStream(fis);

          ZipEntry ze = zis.getNextEntry();

          //write
          while (ze != null) {
            String outPath = ze.getName();
            File outputFile = new File(unzipLocationDir, outPath);
            // Refuse entries that would be written outside the target directory
            if (!outputFile.getCanonicalPath().startsWith(unzipLocationDir.getCanonicalPath() + File.separator)) {
              throw new IOException("Invalid zip entry: " + outPath);
            }
            // Creates parent folders even when the archive has no directory entry for them or
            // lists it after its files.
            new File(outputFile.getParent()).mkdirs();
            if (ze.isDirectory()) {
              outputFile.mkdirs();
            } else {
              FileOutputStream fout = new FileOutputStream(outputFile);
              int len;
              // read returns -1 at the end of the current entry, so this loop copies only that
              // entry's bytes.
              while ((len = zis.read(buffer)) > 0) {
                fout.write(buffer, 0, len);
              }

              fout.close();
            }
            zis.closeEntry();
            ze = zis.getNextEntry();
          }

          zis.closeEntry();
          zis.close();
          fis.close();

        } catch(IOException e) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
          return false;
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

        return true;
    }

    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "invalid command"));

    return false;
  }
}
