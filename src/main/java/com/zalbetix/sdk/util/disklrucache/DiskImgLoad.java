/*
 * Enum singleton that owns the image cache directory for one open-close span. init creates the
 * directory once; close trims it and clears the field so the next init starts over.
 */
package com.zalbetix.sdk.util.disklrucache;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The SDK's image disk cache: a directory under the app's cache dir, opened while the SDK screen
 * is up and trimmed to MAX_SIZE (oldest files first) when it closes.
 */
public enum DiskImgLoad {
    DISK;

    private static final long MAX_SIZE = 10L * 1024 * 1024;
    private File cacheDir;

    public synchronized void initDiskCache(Context context) {
        if (cacheDir == null) {
            cacheDir = new File(context.getCacheDir(), "xy_img_cache");
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                // A failed mkdirs leaves the field null, so close does nothing and a later init
                // tries again.
                cacheDir = null;
            }
        }
    }

    public synchronized void closeDiskCache() {
        if (cacheDir == null) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            long size = 0;
            for (File f : files) {
                size += f.length();
                // Files are summed newest first. Once the total passes 10 MiB, that file and every
                // older one is deleted: sizes 6, 3, 2 and 1 MB give totals 6, 9, 11 and 12, so the
                // last two go.
                if (size > MAX_SIZE) {
                    f.delete();
                }
            }
        }
        cacheDir = null;
    }
}
