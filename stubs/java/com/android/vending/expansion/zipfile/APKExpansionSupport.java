// Stand-in for the Google Play APK Expansion Zip library (com.android.vending.expansion.zipfile),
// which is not served: opens the expansion files in the context's OBB folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile zip = new ZipResourceFile();
        zip.addPatchFile(obb(ctx, "main", mainVersion));
        if (patchVersion != 0) {
            zip.addPatchFile(obb(ctx, "patch", patchVersion));
        }
        return zip;
    }

    private static String obb(Context ctx, String kind, int version) {
        String name = kind + "." + version + "." + ctx.getPackageName() + ".obb";
        return new File(ctx.getObbDir(), name).getAbsolutePath();
    }
}
