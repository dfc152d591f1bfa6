package app.convert;

import app.ResourceLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts zip archives found under the storage path.
 */
public abstract class ZipExtractor {

  /**
   * Splits on '/' and creates the intermediate directories. Entry "a/b/c.txt" under parent gives
   * parent/a/b/c.txt.
   */
  public static File resolveFile(String parentPath, String entryName) {
    String[] pieces = entryName.split("/");
    File file = new File(parentPath);
    if (pieces.length > 1) {
      for (int i = 0; i < pieces.length - 1; i++) file = new File(file, pieces[i]);
    }
    if (!file.exists()) file.mkdirs();

    return new File(file, pieces[pieces.length - 1]);
  }

  public static void unzip(String source, String targetPath) throws IOException {
    // source and targetPath are appended to the storage path exactly as given.
    File sourceFile = new File(ResourceLoader.getStoragePath() + source);
    File targetDir = new File(ResourceLoader.getStoragePath() + targetPath);

    // mkdir creates only the last level, so the target's parent must already exist.
    if (!targetDir.exists()) targetDir.mkdir();

    ZipFile zipFile = new ZipFile(sourceFile);

    Enumeration entries = zipFile.entries();

    final int BUFFER = 1024;

    byte[] data = new byte[BUFFER];
    int count = 0;

    // The trailing separator keeps a sibling such as "out2" from passing as inside "out".
    String targetRoot = targetDir.getCanonicalPath() + File.separator;

    while (entries.hasMoreElements()) {
      ZipEntry entry = (ZipEntry) entries.nextElement();

      // Entries that would be written outside the target directory are skipped
      if (!new File(targetDir, entry.getName()).getCanonicalPath().startsWith(targetRoot)) continue;

      File file = resolveFile(targetDir.getAbsolutePath(), entry.getName());
      // An existing file at this path is overwritten.
      BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file));

      BufferedInputStream input = new BufferedInputStream(zipFile.getInputStream(entry));

      while ((count = input.read(data, 0, BUFFER)) != -1) dest.write(data, 0, count);

      input.close();
      dest.close();
    }

    zipFile.close();
  }
}
