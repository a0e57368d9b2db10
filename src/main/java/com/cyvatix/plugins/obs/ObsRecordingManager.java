/*
 * Records one OBS file per song through a websocket client. Song start stops any leftover session,
 * connects, picks a unique base name and sets it as the OBS filename formatting before starting
 * the recording, then switches scenes and writes the lower-third text. Song end or force stop
 * stops the recording, writes the default formatting back, and hands the output path and session
 * to the finalizer; stop scenes and lower-third clearing follow. activeSession is the only state
 * the calls share, and every public method is synchronized on the manager, so start, end, force
 * stop and shutdown never interleave.
 */
package com.cyvatix.plugins.obs;

import java.io.File;
import java.io.IOException;

public class ObsRecordingManager {

    private final ObsRecordingConfig config;
    private final ObsWebSocketClient obsClient;
    /**
     * The client and finalizer are built once in the constructor, and the finalizer works through
     * this same client.
     */
    private final RecordingFileFinalizer fileFinalizer;

    /**
     * Written back after every stop and on shutdown (when enabled) so the per-song name does not
     * stay set in OBS once the song is over.
     */
    private static final String OBS_FACTORY_DEFAULT_FILENAME_FORMATTING =
            "%CCYY-%MM-%DD %hh-%mm-%ss";

    /**
     * Set by a song start and cleared by song end, force stop or shutdown. It is set before
     * startRecord, so if that call throws, the session remains and the next song start runs
     * forceStopRecording on it.
     */
    private RecordingSession activeSession;

    public ObsRecordingManager(ObsRecordingConfig config) {
        this.config = config;
        this.obsClient = new ObsWebSocketClient(config);
        this.fileFinalizer = new RecordingFileFinalizer(config, obsClient);
    }

    /**
     * Returns silently when disabled or when either name is null. An IOException from connecting
     * or starting the recording reaches the caller.
     */
    public synchronized void onSongPlaybackStarted(String singerName, String songTitle) throws IOException {
        if (!config.enabled) {
            return;
        }

        if (singerName == null || songTitle == null) {
            return;
        }

        ObsDebugLog.log("Song start received from QUP: " + singerName + " - " + songTitle);

        // The one timestamp feeds both the base name and the session, so the two agree.
        long startedAtMs = System.currentTimeMillis();
        String desiredBaseName = FilenameSanitizer.buildTimestampedBaseName(startedAtMs, singerName, songTitle);

        // A session still active means its song end was missed. Its recording is stopped and
        // finalized under its own names before the new song starts.
        if (this.activeSession != null) {
            this.forceStopRecording();
        }

        this.obsClient.ensureConnected();
        ObsDebugLog.log("Connected to OBS");

        // The finalizer's result replaces the timestamped name, and the session and OBS formatting
        // both use the replaced value.
        desiredBaseName = this.fileFinalizer.ensureUniqueBaseName(desiredBaseName);

        this.activeSession = new RecordingSession(
                singerName,
                songTitle,
                desiredBaseName,
                startedAtMs
        );

        // Formatting is set before startRecord so the new file takes the per-song name. A failure
        // here is only printed, so recording still starts under whatever formatting OBS already
        // had.
        this.prepareFilenameFormattingForSession(this.activeSession);
        this.obsClient.startRecord();
        ObsDebugLog.log("OBS recording started");

        // The intro wait inside runs on the caller's thread while the manager lock is held, so a
        // song end or force stop waits until the singing scene is set.
        this.handleStartScenes();
        this.updateLowerThirdForActiveSession();
    }

    /**
     * Returns the finalized file, or null when disabled or no session is active. If stopRecord
     * throws, the finally still drops the session, but scenes and the lower third are left as they
     * are.
     */
    public synchronized File onSongPlaybackEnded() throws IOException {
        if (!config.enabled) {
            return null;
        }

        if (this.activeSession == null) {
            return null;
        }

        ObsDebugLog.log("Song stop received from QUP");

        try {
            String outputPath = this.obsClient.stopRecord();
            ObsDebugLog.log("OBS recording stopped");
            // Restored before finalizing, so a finalizer failure cannot leave the per-song name
            // set in OBS.
            this.restoreFactoryDefaultFilenameFormatting();

            File finalFile = this.fileFinalizer.finalizeRecording(
                    outputPath,
                    this.activeSession
            );

            ObsDebugLog.log("Finalized recording file: " + (finalFile == null ? "null" : finalFile.getAbsolutePath()));

            this.handleStopScenes();
            this.clearLowerThird();
            return finalFile;
        } finally {
            this.activeSession = null;
        }
    }

    /**
     * Connects on its own because it can run with no session active. A blank idle name does
     * nothing, and every error is only printed.
     */
    public synchronized void switchToIdleScene() {
        if (!config.enabled || !config.sceneControlEnabled) {
            return;
        }

        ObsDebugLog.log("Switching OBS to idle scene");

        try {
            if (config.idleSceneName != null && config.idleSceneName.trim().length() > 0) {
                this.obsClient.ensureConnected();
                this.obsClient.setCurrentProgramScene(config.idleSceneName.trim());
                ObsDebugLog.log("Switched OBS to idle scene: " + config.idleSceneName.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs with or without a session. It returns null when there is no session or OBS returns no
     * output path.
     */
    public synchronized File forceStopRecording() throws IOException {
        if (!config.enabled) {
            return null;
        }

        RecordingSession session = this.activeSession;
        ObsDebugLog.log("Force stop requested from QUP");

        try {
            this.obsClient.ensureConnected();

            String outputPath = null;
            try {
                outputPath = this.obsClient.stopRecord();
                ObsDebugLog.log("OBS recording stopped by force-stop path");
            } catch (IOException e) {
                // Only "nothing is recording" replies are swallowed. For example, "Recording Not
                // Active" lowercases to "recording not active" and matches, leaving outputPath
                // null. A null message or any other text is rethrown.
                String msg = e.getMessage();
                if (msg == null) {
                    throw e;
                }
                msg = msg.toLowerCase();
                if (msg.indexOf("not running") < 0
                        && msg.indexOf("output not active") < 0
                        && msg.indexOf("recording not active") < 0) {
                    throw e;
                }
            }

            // Runs whether the stop succeeded or OBS reported nothing running.
            this.restoreFactoryDefaultFilenameFormatting();

            // With no session, a recording started elsewhere is still stopped, but not renamed or
            // finalized.
            if (session == null || outputPath == null || outputPath.trim().length() <= 0) {
                return null;
            }

            File finalFile = this.fileFinalizer.finalizeRecording(outputPath, session);
            ObsDebugLog.log("Finalized recording file: " + (finalFile == null ? "null" : finalFile.getAbsolutePath()));
            return finalFile;
        } finally {
            // Stop scenes, lower-third clearing and the session reset run even when connecting,
            // stopping or finalizing throws.
            this.handleStopScenes();
            this.clearLowerThird();
            this.activeSession = null;
        }
    }

    public synchronized boolean isRecordingActive() {
        return this.activeSession != null;
    }

    public synchronized void shutdown() {
        try {
            ObsDebugLog.log("Shutting down OBS recording manager");
            // A failure here is only printed, so the disconnect below still happens. A disabled
            // manager leaves OBS alone.
            if (config.enabled) this.restoreFactoryDefaultFilenameFormatting();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.obsClient.disconnect();
        this.activeSession = null;
    }

    /**
     * Does not connect by itself; it relies on the ensureConnected done earlier in the song start.
     */
    private void prepareFilenameFormattingForSession(RecordingSession session) {
        if (session == null) {
            return;
        }

        try {
            this.obsClient.setFilenameFormatting(session.desiredBaseName);
            ObsDebugLog.log("Set OBS FilenameFormatting to: " + session.desiredBaseName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects on its own because shutdown and the force-stop path can reach it without a prior
     * connect.
     */
    private void restoreFactoryDefaultFilenameFormatting() {
        try {
            this.obsClient.ensureConnected();
            this.obsClient.setFilenameFormatting(OBS_FACTORY_DEFAULT_FILENAME_FORMATTING);
            ObsDebugLog.log("Restored OBS FilenameFormatting to factory default: " + OBS_FACTORY_DEFAULT_FILENAME_FORMATTING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The intro and singing switches share one try, so a failed intro switch also skips the
     * singing scene. With introSceneDurationMs 3000, the singing scene follows about three seconds
     * later. An interrupt ends the wait early, keeps the interrupt flag, and still switches.
     */
    private void handleStartScenes() {
        if (!config.sceneControlEnabled) {
            return;
        }

        try {
            if (config.introSceneName != null && config.introSceneName.trim().length() > 0) {
                this.obsClient.setCurrentProgramScene(config.introSceneName.trim());
                ObsDebugLog.log("Switched OBS to intro scene: " + config.introSceneName.trim());

                if (config.introSceneDurationMs > 0) {
                    try {
                        Thread.sleep(config.introSceneDurationMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            if (config.singingSceneName != null && config.singingSceneName.trim().length() > 0) {
                this.obsClient.setCurrentProgramScene(config.singingSceneName.trim());
                ObsDebugLog.log("Switched OBS to singing scene: " + config.singingSceneName.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The applause scene wins when it is named; the idle scene is used only when it is not. The
     * two are never both set.
     */
    private void handleStopScenes() {
        if (!config.sceneControlEnabled) {
            return;
        }

        try {
            if (config.applauseSceneName != null && config.applauseSceneName.trim().length() > 0) {
                this.obsClient.setCurrentProgramScene(config.applauseSceneName.trim());
                ObsDebugLog.log("Switched OBS to applause scene: " + config.applauseSceneName.trim());
            } else if (config.idleSceneName != null && config.idleSceneName.trim().length() > 0) {
                this.obsClient.setCurrentProgramScene(config.idleSceneName.trim());
                ObsDebugLog.log("Switched OBS to idle scene: " + config.idleSceneName.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is singer and title on two lines, for example "Ann\nYesterday".
     */
    private void updateLowerThirdForActiveSession() {
        if (!config.lowerThirdEnabled) {
            return;
        }

        if (this.activeSession == null) {
            return;
        }

        try {
            if (config.lowerThirdSourceName != null && config.lowerThirdSourceName.trim().length() > 0) {
                this.obsClient.setInputText(
                        config.lowerThirdSourceName.trim(),
                        this.activeSession.singerName + "\n" + this.activeSession.songTitle
                );
                ObsDebugLog.log("Updated lower-third source: " + config.lowerThirdSourceName.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both the lower-third flag and the clear flag. A blank source name does nothing.
     */
    private void clearLowerThird() {
        if (!config.lowerThirdEnabled || !config.clearLowerThirdOnStop) {
            return;
        }

        try {
            if (config.lowerThirdSourceName != null && config.lowerThirdSourceName.trim().length() > 0) {
                this.obsClient.setInputText(config.lowerThirdSourceName.trim(), "");
                ObsDebugLog.log("Cleared lower-third source: " + config.lowerThirdSourceName.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
