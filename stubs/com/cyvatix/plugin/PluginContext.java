// Stand-in for the karaoke host's plug-in API, which no registry serves: only what the OBS plug-in uses.
package com.cyvatix.plugin;

import java.io.File;
import java.util.logging.Logger;

/** What the host hands a plug-in at init. */
public interface PluginContext {
    Logger getLogger();
    File getPluginDataDir();
}
