/*
 * Extracts a zip from the app assets into the app's files directory, keeping the entry paths and
 * overwriting existing files.
 */
package util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * assets 内の zip をアプリの files フォルダに展開する
 */
public class ZipUtil {
    private final Context context;

    public ZipUtil(Context context) {
        this.context = context;
    }

    public boolean unzip(String assetPath) {
        File dir = context.getFilesDir();
        // One 8 KB buffer is reused for all entries.
        byte[] buffer = new byte[8192];
        try (InputStream in = context.getAssets().open(assetPath);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates missing parent folders, since a zip need not list directory entries
                // before the files in them.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry only.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // Any read or write error returns false; entries written before it stay on disk.
            return false;
        }
    }
}
