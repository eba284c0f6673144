// Stand-in for the Google Play APK Expansion Zip library's ZipResourceFile (see
// APKExpansionSupport): the entries of one or more zip files.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps only each entry's zip name and entry name, whereas the library's entries also record
 * offsets and lengths for reading their data.
 */
public class ZipResourceFile {
    public static final class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;

        ZipEntryRO(String zipFileName, String fileName) {
            mZipFileName = zipFileName;
            mFileName = fileName;
        }
    }

    private final List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();

    void addPatchFile(String zipFileName) throws IOException {
        ZipFile zip = new ZipFile(zipFileName);
        try {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                entries.add(new ZipEntryRO(zipFileName, e.nextElement().getName()));
            }
        } finally {
            zip.close();
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.toArray(new ZipEntryRO[0]);
    }
}
