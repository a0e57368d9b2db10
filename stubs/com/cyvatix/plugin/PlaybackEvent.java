// Stand-in for the karaoke host's plug-in API, which no registry serves: only what the OBS plug-in uses.
package com.cyvatix.plugin;

/** The song that the host has started. */
public class PlaybackEvent {
    private final String singerName;
    private final String songTitle;

    public PlaybackEvent(String singerName, String songTitle) {
        this.singerName = singerName;
        this.songTitle = songTitle;
    }

    public String getSingerName() { return singerName; }
    public String getSongTitle()  { return songTitle; }
}
