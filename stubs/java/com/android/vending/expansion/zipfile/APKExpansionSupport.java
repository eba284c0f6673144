// Stand-in for the Google Play APK Expansion Zip library (com.android.vending.expansion.zipfile),
// which is not served: opens the expansion files where Google Play puts them,
// <external storage>/Android/obb/<package>.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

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
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
        return new File(dir, name).getAbsolutePath();
    }
}
