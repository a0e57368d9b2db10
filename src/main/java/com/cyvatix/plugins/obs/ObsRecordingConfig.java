package com.cyvatix.plugins.obs;

/**
 * The plug-in's settings. ObsRecordingPlugin loads them from and saves them to obs.properties, and
 * the same object is shared by the manager, its client and its file finalizer.
 */
public class ObsRecordingConfig {

    public boolean enabled = false;

    public String host = "127.0.0.1";
    public int port = 4455;
    public String password = "";
    public String websocketPath = "/";

    /** Where finished recordings go. Empty leaves them where OBS wrote them. */
    public String recordingsDirectory = "";
    public String extension = ".mkv";
    public boolean autoDetectRecordDirectory = true;
    public boolean autoRemuxToMp4 = false;
    public boolean keepOriginalAfterRemux = false;
    public String ffmpegPath = "ffmpeg";

    public boolean sceneControlEnabled = false;
    public String introSceneName = "";
    public int introSceneDurationMs = 0;
    public String singingSceneName = "";
    public String applauseSceneName = "";
    public String idleSceneName = "";

    public boolean lowerThirdEnabled = false;
    public String lowerThirdSourceName = "";
    public boolean clearLowerThirdOnStop = true;
}
