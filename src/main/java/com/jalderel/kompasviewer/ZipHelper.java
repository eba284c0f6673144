/*
 * Copies a single entry out of a zip archive into a folder, keeping the entry's relative path
 * under that folder.
 */
package com.jalderel.kompasviewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipHelper {

    /**
     * Writes the entry entryName of the zip at zipPath to outDir/entryName, making its folders.
     * A missing entry writes nothing.
     */
    public static void unzip(String zipPath, String entryName, File outDir) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return;
            }
            // The entry name may contain folders, so the output mirrors it; e.g. "doc/a.xml" lands
            // in outDir/doc/a.xml.
            File outFile = new File(outDir, entryName);
            File dir = outFile.getParentFile();
            if (dir.exists() == false) {
                dir.mkdirs();
            }
            InputStream in = zip.getInputStream(entry);
            OutputStream out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at the end of the entry.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } finally {
            // Runs on the early return for a missing entry and on any IOException from the copy.
            zip.close();
        }
    }
}
