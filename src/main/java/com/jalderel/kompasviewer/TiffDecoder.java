package com.jalderel.kompasviewer;

/**
 * Reads a TIFF picture in native code (the tiff library that Viewer loads). nativeTiffOpen gives
 * 0 when the file was read; the other calls then describe that picture.
 */
public class TiffDecoder {
    public static native int nativeTiffOpen(String path);

    /**
     * ARGB pixels, row by row.
     */
    public static native int[] nativeTiffGetBytes();

    public static native int nativeTiffGetWidth();

    public static native int nativeTiffGetHeight();
}
