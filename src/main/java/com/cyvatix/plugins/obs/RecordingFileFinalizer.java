package com.cyvatix.plugins.obs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Gives each song a file name of its own and, once OBS has finished a recording, moves it to that
 * name in the output folder, remuxed to MP4 when the config asks for it.
 */
public class RecordingFileFinalizer {

    /** How long OBS may take to finish a file after StopRecord, and how often its size is read. */
    private static final long FINISH_TIMEOUT_MS = 30000;
    private static final long POLL_MS = 500;

    private final ObsRecordingConfig config;
    private final ObsWebSocketClient obsClient;

    public RecordingFileFinalizer(ObsRecordingConfig config, ObsWebSocketClient obsClient) {
        this.config = config;
        this.obsClient = obsClient;
    }

    /** The base name itself when no recording stands under it, else the first free "base (N)". */
    public String ensureUniqueBaseName(String baseName) throws IOException {
        File dir = recordingDirectory();
        if (dir == null) {
            return baseName;
        }
        String name = baseName;
        for (int n = 2; new File(dir, name + config.extension).exists()
                || (config.autoRemuxToMp4 && new File(dir, name + ".mp4").exists()); n++) {
            name = baseName + " (" + n + ")";
        }
        return name;
    }

    /** Returns the final file, or null for a null or blank path. */
    public File finalizeRecording(String outputPath, RecordingSession session) throws IOException {
        if (outputPath == null || outputPath.trim().isEmpty()) {
            return null;
        }
        File recorded = new File(outputPath).getAbsoluteFile();
        waitUntilFinished(recorded);

        String name = recorded.getName();
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        File dir = hasText(config.recordingsDirectory) ? new File(config.recordingsDirectory.trim()) : recorded.getParentFile();
        dir.mkdirs();
        File target = new File(dir, session.desiredBaseName + ext).getAbsoluteFile();
        if (!target.equals(recorded)) {
            Files.move(recorded.toPath(), target.toPath());
            ObsDebugLog.log("Moved recording to: " + target);
        }

        if (!config.autoRemuxToMp4 || ext.equalsIgnoreCase(".mp4")) {
            return target;
        }
        File mp4 = new File(dir, session.desiredBaseName + ".mp4");
        try {
            Process ffmpeg = new ProcessBuilder(config.ffmpegPath, "-y", "-i", target.getPath(), "-c", "copy", mp4.getPath())
                    .redirectErrorStream(true).start();
            String output = new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exit = ffmpeg.waitFor();
            if (exit != 0) {
                ObsDebugLog.log("Remux to MP4 failed (ffmpeg exit " + exit + "): " + output.substring(output.lastIndexOf('\n') + 1));
                return target;
            }
        } catch (IOException e) {
            ObsDebugLog.log("Remux to MP4 failed: " + e.getMessage());
            return target;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ObsDebugLog.log("Remux to MP4 interrupted");
            return target;
        }
        if (!config.keepOriginalAfterRemux) {
            Files.delete(target.toPath());
        }
        return mp4;
    }

    /** config.recordingsDirectory when set, else OBS's own when auto-detecting, else null. */
    private File recordingDirectory() throws IOException {
        if (hasText(config.recordingsDirectory)) {
            return new File(config.recordingsDirectory.trim());
        }
        return config.autoDetectRecordDirectory ? new File(obsClient.getRecordDirectory()) : null;
    }

    /** OBS answers StopRecord while still writing: waits until the file exists and its size holds still. */
    private void waitUntilFinished(File file) throws IOException {
        long deadline = System.currentTimeMillis() + FINISH_TIMEOUT_MS;
        long lastSize = -1;
        while (true) {
            long size = file.exists() ? file.length() : -1;
            if (size > 0 && size == lastSize) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                if (size >= 0) {
                    return;
                }
                throw new IOException("OBS's recording did not appear: " + file);
            }
            lastSize = size;
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for " + file);
            }
        }
    }

    private static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
