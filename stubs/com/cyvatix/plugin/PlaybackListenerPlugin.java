// Stand-in for the karaoke host's plug-in API, which no registry serves: only what the OBS plug-in uses.
package com.cyvatix.plugin;

import javax.swing.JPanel;

/** A plug-in that the host loads and tells when a song starts and ends. */
public interface PlaybackListenerPlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();

    void init(PluginContext ctx);
    void shutdown();

    void onSongStarted(PlaybackEvent event);
    void onSongEnded();

    JPanel getConfigPanel();
    void onConfigPanelClosed();
}
