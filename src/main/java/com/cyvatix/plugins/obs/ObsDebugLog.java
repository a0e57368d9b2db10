package com.cyvatix.plugins.obs;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The manager's trace of what it asked OBS to do, on standard output. */
public class ObsDebugLog {

    public static void log(String line) {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [OBS] " + line);
    }
}
