package com.cyvatix.plugins.obs;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Builds per-song recording names that every file system, and OBS's filename formatting, take as they are. */
public class FilenameSanitizer {

    /**
     * Characters that Windows, macOS or Linux refuse in a file name, control characters, and '%',
     * which OBS's filename formatting would expand.
     */
    private static final String UNSAFE = "[<>:\"/\\\\|?*%\\x00-\\x1F]";

    /** "yyyy-MM-dd HH-mm-ss - Singer - Title" in local time, the date laid out as OBS's default formatting. */
    public static String buildTimestampedBaseName(long startedAtMs, String singerName, String songTitle) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(startedAtMs));
        return stamp + " - " + clean(singerName) + " - " + clean(songTitle);
    }

    private static String clean(String part) {
        return part.replaceAll(UNSAFE, "_").trim();
    }
}
