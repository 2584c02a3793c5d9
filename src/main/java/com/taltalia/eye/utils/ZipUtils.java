/*
 * Packs one file into a new zip archive by streaming its bytes through an 8 KB buffer.
 */
package com.taltalia.eye.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Writes a zip at zipPath holding the one file at srcPath, under its file name.
     */
    public static void zipFile(String srcPath, String zipPath) throws IOException {
        File src = new File(srcPath);
        // Both streams close when the block exits, even on error, and any IOException reaches the
        // caller; an existing file at zipPath is overwritten.
        try (InputStream in = new FileInputStream(src);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // The entry carries only the file name, with no directory path.
            out.putNextEntry(new ZipEntry(src.getName()));
            byte[] buffer = new byte[8192];
            int count;
            // The last read may fill only part of the buffer, so only count bytes are written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.closeEntry();
        }
    }
}
