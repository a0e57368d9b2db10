package com.cyvatix.plugins.obs;

/** The song being recorded, from its start until the recording is stopped. */
public class RecordingSession {

    public final String singerName;
    public final String songTitle;
    /** The file name, without extension, that the finished recording gets. */
    public final String desiredBaseName;
    public final long startedAtMs;

    public RecordingSession(String singerName, String songTitle, String desiredBaseName, long startedAtMs) {
        this.singerName = singerName;
        this.songTitle = songTitle;
        this.desiredBaseName = desiredBaseName;
        this.startedAtMs = startedAtMs;
    }
}
