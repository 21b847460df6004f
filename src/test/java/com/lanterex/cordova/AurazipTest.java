package com.lanterex.cordova;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AurazipTest {
  final CordovaApp app = new CordovaApp();
  File files;

  @Before
  public void start() throws Exception {
    app.start();
    files = app.activity.getFilesDir();
  }

  /** Writes an archive into the files dir from pairs of entry name and content; a name ending in / is a folder. */
  private void zip(String name, String... entries) throws IOException {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, name)))) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(UTF_8));
      }
    }
  }

  @Test
  public void unZipExtractsFoldersAndFilesUnderTheTarget() throws Exception {
    zip("maps.zip", "maps/", "", "maps/empty/", "", "maps/tiles/1.png", "\u0089PNG\u0000\u00ff", "maps/index.html", "<h1>");
    assertEquals("OK \"OK\"\n", app.step("Aurazip unZip [[\"maps.zip\",\"out\"]]"));
    assertEquals("\u0089PNG\u0000\u00ff", app.read("out/maps/tiles/1.png"));
    assertEquals("<h1>", app.read("out/maps/index.html"));
    assertTrue(new File(files, "out/maps/empty").isDirectory());
  }

  @Test
  public void unZipRefusesAMissingArchiveAnEntryOutsideTheTargetAndUnknownActions() throws Exception {
    assertTrue(app.step("Aurazip unZip [[\"none.zip\",\"out\"]]").startsWith("ERROR \"File does not exist"));
    zip("evil.zip", "../evil.txt", "x");
    assertTrue(app.step("Aurazip unZip [[\"evil.zip\",\"out\"]]").startsWith("ERROR \"Invalid zip entry"));
    assertFalse(new File(files, "evil.txt").exists());
    assertEquals("ERROR \"invalid command\"\n", app.step("Aurazip zip []"));
  }
}
